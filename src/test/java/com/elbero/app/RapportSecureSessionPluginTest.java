/*
 * Checks the RapportSecureSession plugin, which keeps refresh tokens per service realm as AES-GCM
 * ciphertext in a private SharedPreferences file. It covers realm and token-length validation and
 * refusal of ciphertext moved to another realm's entry. It also covers reading and removing the
 * older single-entry format, the default realm and update-info answers, and which update links
 * open in a browser. The key comes from the AndroidKeyStore provider set up by the test
 * application, so the test can fetch it and write ciphertext of its own.
 */
package com.elbero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RapportSecureSessionPluginTest {
    private static final String PLUGIN = "RapportSecureSession";
    private final Page page = new Page();

    private SharedPreferences store() {
        return page.activity.getSharedPreferences("example.vendorapp.app.secure-session.ciphertext", Context.MODE_PRIVATE);
    }

    private static JSONObject realm(String serviceRealm) throws Exception {
        return new JSONObject().put("serviceRealm", serviceRealm);
    }

    private String errorCode(String method, JSONObject options) throws Exception {
        return Page.errorCode(page.call(PLUGIN, method, options));
    }

    @Test
    public void savesReadsAndRemovesTokenPerRealm() throws Exception {
        page.resolved(PLUGIN, "set", realm("global").put("token", "global-refresh-token"));
        page.resolved(PLUGIN, "set", realm("mainland_cn").put("token", "cn-refresh-token"));
        assertEquals("global-refresh-token", page.resolved(PLUGIN, "get", realm("global")).getString("token"));
        assertEquals("cn-refresh-token", page.resolved(PLUGIN, "get", realm("mainland_cn")).getString("token"));

        String stored = store().getString("refresh-token:global", "");
        // The stored form is v1:<iv>:<ciphertext>, both Base64, and the plain token must not
        // appear in it.
        assertTrue(stored, stored.matches("v1:[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+"));
        assertFalse(stored.contains("global-refresh-token"));

        page.resolved(PLUGIN, "remove", realm("global"));
        // After remove, get resolves with a null token rather than rejecting, and the other
        // realm's entry is untouched.
        assertTrue(page.resolved(PLUGIN, "get", realm("global")).isNull("token"));
        assertEquals("cn-refresh-token", page.resolved(PLUGIN, "get", realm("mainland_cn")).getString("token"));
    }

    @Test
    public void rejectsBadRealmsTokensAndUnreadableValues() throws Exception {
        // Unknown realms and a missing serviceRealm share one code. Tokens must hold 1 to 4096
        // characters: empty and 4097 are rejected, while 4096 is saved.
        assertEquals("SERVICE_REALM_INVALID", errorCode("set", realm("europe").put("token", "t")));
        assertEquals("SERVICE_REALM_INVALID", errorCode("get", new JSONObject()));
        assertEquals("SECURE_SESSION_INVALID", errorCode("set", realm("global").put("token", "")));
        assertEquals("SECURE_SESSION_INVALID", errorCode("set", realm("global").put("token", "x".repeat(4097))));
        page.resolved(PLUGIN, "set", realm("global").put("token", "x".repeat(4096)));

        String copied = store().getString("refresh-token:global", null);
        // The global ciphertext is copied under the mainland_cn entry: right key, wrong entry
        // name. Reading it fails, and the failed read leaves the stored value in place.
        store().edit().putString("refresh-token:mainland_cn", copied).commit();
        assertEquals("SECURE_SESSION_READ_FAILED", errorCode("get", realm("mainland_cn")));
        assertEquals(copied, store().getString("refresh-token:mainland_cn", null));
    }

    @Test
    public void readsAndRemovesLegacyEntry() throws Exception {
        assertTrue(page.resolved(PLUGIN, "getLegacy", new JSONObject()).isNull("token"));

        // An earlier version stored the token under "refresh-token", with the same key and format.
        page.resolved(PLUGIN, "set", realm("global").put("token", "creates-the-key"));
        // The earlier set made the plugin generate its keystore key, so it can be fetched here by
        // alias.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key key = keyStore.getKey("example.vendorapp.app.secure-session.aes", null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // The entry name is the AAD, and the cipher's own IV is stored ahead of the ciphertext, as
        // the v1 format expects; getLegacy reading it back shows the plugin decrypts the same way.
        cipher.updateAAD("refresh-token".getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = cipher.doFinal("legacy-token".getBytes(StandardCharsets.UTF_8));
        store().edit().putString("refresh-token", "v1:" + Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
            + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP)).commit();

        assertEquals("legacy-token", page.resolved(PLUGIN, "getLegacy", new JSONObject()).getString("token"));
        page.resolved(PLUGIN, "removeLegacy", new JSONObject());
        // removeLegacy deletes only the legacy entry, and the realm entry written above stays.
        assertFalse(store().contains("refresh-token"));
        assertTrue(store().contains("refresh-token:global"));
    }

    @Test
    public void answersDefaultRealmAndClientUpdateInfo() throws Exception {
        JSONObject realm = page.resolved(PLUGIN, "getDefaultServiceRealm", new JSONObject());
        assertEquals("global", realm.getString("serviceRealm"));
        assertEquals("rapport", realm.getString("brandKey"));
        JSONObject info = page.resolved(PLUGIN, "getClientUpdateInfo", new JSONObject());
        assertEquals("website", info.getString("distributionChannel"));
        assertEquals("global", info.getString("releaseRealm"));
        assertTrue(info.isNull("countryCode"));
    }

    @Test
    public void opensAcceptedUpdateLinkInBrowser() throws Exception {
        String url = "https://vendor-global.example/download/android";
        // The accepted link resolves with opened true and starts an ACTION_VIEW intent in the
        // browsable category.
        JSONObject result = page.resolved(PLUGIN, "openExternalUrl", new JSONObject().put("url", url));
        assertTrue(result.getBoolean("opened"));
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void refusesEveryOtherKindOfUpdateLink() throws Exception {
        // Each URL differs from the accepted one in one way: plain http, an explicit port, user
        // info, a fragment, a longer host, another path, or another host with a query.
        for (String url : new String[] {
            "http://vendor-global.example/download/android",
            "https://vendor-global.example:8443/download/android",
            "https://user@vendor-global.example/download/android",
            "https://vendor-global.example/download/android#top",
            "https://vendor-global.example.evil.example/download/android",
            "https://vendor-global.example/download/ios",
            "https://testflight.apple.com/?join=abc",
        }) {
            assertEquals(url, "UPDATE_URL_INVALID", errorCode("openExternalUrl", new JSONObject().put("url", url)));
        }
        // None of the refused links started an activity.
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }
}
