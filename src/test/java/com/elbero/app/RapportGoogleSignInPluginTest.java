/*
 * Checks the RapportGoogleSignIn plugin against a device account given through the
 * device.googleAccount system property. It covers availability and a sign-in whose ID token names
 * that account and the build's server client ID. It also covers failure with no account, the
 * in-progress and cancel rules, and signing in again after sign-out. The property is cleared after
 * each test, so the next test starts with no account.
 */
package com.elbero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RapportGoogleSignInPluginTest {
    private static final String PLUGIN = "RapportGoogleSignIn";
    private static final String ACCOUNT = "ada@example.com";
    private final Page page = new Page();

    @After
    public void signOutOfDevice() {
        System.clearProperty("device.googleAccount");
    }

    private String errorCode(String callbackId) throws Exception {
        return Page.errorCode(page.result(callbackId));
    }

    private void assertTokenFor(JSONObject result) throws Exception {
        // The token has dot-separated parts; the second is URL-safe Base64 JSON whose sub and aud
        // claims are checked.
        String payload = result.getString("idToken").split("\\.")[1];
        JSONObject claims = new JSONObject(new String(Base64.decode(payload, Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals(ACCOUNT, claims.getString("sub"));
        assertEquals(BuildConfig.GOOGLE_SERVER_CLIENT_ID, claims.getString("aud"));
    }

    @Test
    public void isAvailableInGlobalRealm() throws Exception {
        assertTrue(page.resolved(PLUGIN, "isAvailable", new JSONObject()).getBoolean("available"));
    }

    @Test
    public void signsInWithTheDeviceAccount() throws Exception {
        System.setProperty("device.googleAccount", ACCOUNT);
        assertTokenFor(page.resolved(PLUGIN, "signIn", new JSONObject()));
    }

    @Test
    public void failsWithoutAnAccount() throws Exception {
        assertEquals("GOOGLE_SIGN_IN_FAILED", errorCode(page.send(PLUGIN, "signIn", new JSONObject())));
    }

    @Test
    public void rejectsSecondSignInWhilePendingAndCancelsOnSignOut() throws Exception {
        System.setProperty("device.googleAccount", ACCOUNT);
        // The device answers on the main looper, which runs only once the results are awaited.
        String pending = page.send(PLUGIN, "signIn", new JSONObject());
        // The second sign-in is sent while the first still waits on the main looper, so it is
        // rejected as in progress. signOut then cancels the pending call and itself succeeds.
        String second = page.send(PLUGIN, "signIn", new JSONObject());
        String signOut = page.send(PLUGIN, "signOut", new JSONObject());
        assertEquals("GOOGLE_SIGN_IN_IN_PROGRESS", errorCode(second));
        assertEquals("GOOGLE_SIGN_IN_CANCELLED", errorCode(pending));
        assertTrue(page.result(signOut).getBoolean("success"));
    }

    @Test
    public void signOutClearsStateAndAllowsNewSignIn() throws Exception {
        System.setProperty("device.googleAccount", ACCOUNT);
        page.resolved(PLUGIN, "signIn", new JSONObject());
        page.resolved(PLUGIN, "signOut", new JSONObject());
        // After sign-out, no leftover pending or signed-in state blocks a new sign-in, and it
        // yields a valid token again.
        assertTokenFor(page.resolved(PLUGIN, "signIn", new JSONObject()));
    }
}
