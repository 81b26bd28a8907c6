/*
 * Stores one refresh token per allowed service realm, plus one legacy token, in private
 * SharedPreferences, encrypted with an AES-GCM key held in the Android Keystore, and exposes this
 * to the Capacitor web layer. Each plugin method resolves or rejects its PluginCall exactly once:
 * set encrypts then commits, get and getLegacy go through read and decrypt, and the remove methods
 * delete the entry. The same key and preferences file serve every entry, and the entry name is
 * bound into each ciphertext as associated data. The remaining methods return fixed realm and
 * update metadata, and open an update link after it passes a host and path check.
 */
package com.elbero.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

@CapacitorPlugin(name = "RapportSecureSession")
public final class RapportSecureSessionPlugin extends Plugin {
  private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
  private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
  private static final String LEGACY_ACCOUNT = "refresh-token";
  private static final String ENTRY_PREFIX = "refresh-token:";
  private static final String VALUE_VERSION = "v1";
  private static final int GCM_TAG_BITS = 128;
  /**
   * Only these two realm strings are accepted; an entry is stored under ENTRY_PREFIX plus the
   * realm, so "global" becomes "refresh-token:global".
   */
  private static final Set<String> ALLOWED_REALMS = new HashSet<>(
    Arrays.asList("global", "mainland_cn")
  );

  private String keyAlias() {
    return "example.vendorapp.app.secure-session.aes";
  }

  private String preferencesName() {
    return "example.vendorapp.app.secure-session.ciphertext";
  }

  /**
   * Rejects the call itself on a missing or unknown realm and returns null, so callers must return
   * without resolving the call again.
   */
  private String realmFrom(PluginCall call) {
    String realm = call.getString("serviceRealm");
    if (realm == null || !ALLOWED_REALMS.contains(realm)) {
      call.reject("Service realm is invalid.", "SERVICE_REALM_INVALID");
      return null;
    }
    return realm;
  }

  /**
   * The key is created on first use and then found by alias on later calls, so every ciphertext in
   * the file depends on this one keystore entry.
   */
  private SecretKey getOrCreateKey() throws Exception {
    KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
    keyStore.load(null);
    SecretKey existing = (SecretKey) keyStore.getKey(keyAlias(), null);
    if (existing != null) return existing;

    KeyGenerator generator = KeyGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_AES,
      ANDROID_KEY_STORE
    );
    generator.init(
      new KeyGenParameterSpec.Builder(
        keyAlias(),
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .setRandomizedEncryptionRequired(true)
        .build()
    );
    return generator.generateKey();
  }

  private String encrypt(String account, String value) throws Exception {
    Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
    cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
    // The entry name is authenticated as associated data, so a ciphertext copied under another
    // entry name fails the tag check when decrypted.
    cipher.updateAAD(account.getBytes(StandardCharsets.UTF_8));
    byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
    // Stored as "v1:<IV>:<ciphertext>" in unwrapped Base64; the JCE GCM output already ends with
    // the 128-bit tag, so a 10-byte token yields 26 encrypted bytes.
    return (
      VALUE_VERSION +
      ":" +
      Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) +
      ":" +
      Base64.encodeToString(encrypted, Base64.NO_WRAP)
    );
  }

  private String decrypt(String account, String stored) throws Exception {
    // The -1 limit keeps trailing empty fields, so "v1:abc:" splits into three parts and reaches
    // the decode step instead of being cut to two.
    String[] parts = stored.split(":", -1);
    if (parts.length != 3 || !VALUE_VERSION.equals(parts[0])) {
      throw new IllegalArgumentException("Unsupported secure-session value");
    }
    byte[] iv = Base64.decode(parts[1], Base64.NO_WRAP);
    byte[] encrypted = Base64.decode(parts[2], Base64.NO_WRAP);
    Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
    cipher.init(
      Cipher.DECRYPT_MODE,
      getOrCreateKey(),
      new GCMParameterSpec(GCM_TAG_BITS, iv)
    );
    cipher.updateAAD(account.getBytes(StandardCharsets.UTF_8));
    // A wrong entry name, altered bytes or a replaced keystore key make doFinal throw, and read
    // turns that into a rejection.
    return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
  }

  private void read(String account, PluginCall call) {
    SharedPreferences preferences = getContext().getSharedPreferences(
      preferencesName(),
      Context.MODE_PRIVATE
    );
    String stored = preferences.getString(account, null);
    // A missing entry is not an error: the call resolves with token set to JSON null.
    if (stored == null) {
      JSObject result = new JSObject();
      result.put("token", JSONObject.NULL);
      call.resolve(result);
      return;
    }
    try {
      String token = decrypt(account, stored);
      // set never stores an empty token, so an empty plaintext is treated like a failed
      // decryption.
      if (token.isEmpty()) throw new IllegalArgumentException("Empty secure-session value");
      JSObject result = new JSObject();
      result.put("token", token);
      call.resolve(result);
    } catch (Exception error) {
      call.reject("Secure session could not be read.", "SECURE_SESSION_READ_FAILED");
    }
  }

  private void remove(String account, PluginCall call) {
    SharedPreferences preferences = getContext().getSharedPreferences(
      preferencesName(),
      Context.MODE_PRIVATE
    );
    // commit writes synchronously and returns whether the write succeeded, so the result is known
    // before the call is settled.
    if (preferences.edit().remove(account).commit()) {
      call.resolve();
      return;
    }
    call.reject("Secure session could not be removed.", "SECURE_SESSION_DELETE_FAILED");
  }

  @PluginMethod
  public void set(PluginCall call) {
    String serviceRealm = realmFrom(call);
    if (serviceRealm == null) return;
    String token = call.getString("token");
    // The length limit counts UTF-16 chars, not encrypted or Base64 bytes.
    if (token == null || token.isEmpty() || token.length() > 4096) {
      call.reject("Secure session token is invalid.", "SECURE_SESSION_INVALID");
      return;
    }
    String account = ENTRY_PREFIX + serviceRealm;
    try {
      // Encryption runs before the preferences are touched, so a keystore or cipher failure leaves
      // any earlier token for this realm in place.
      String encrypted = encrypt(account, token);
      SharedPreferences preferences = getContext().getSharedPreferences(
        preferencesName(),
        Context.MODE_PRIVATE
      );
      if (preferences.edit().putString(account, encrypted).commit()) call.resolve();
      else call.reject("Secure session could not be saved.", "SECURE_SESSION_WRITE_FAILED");
    } catch (Exception error) {
      call.reject("Secure session could not be saved.", "SECURE_SESSION_WRITE_FAILED");
    }
  }

  @PluginMethod
  public void get(PluginCall call) {
    String serviceRealm = realmFrom(call);
    if (serviceRealm != null) read(ENTRY_PREFIX + serviceRealm, call);
  }

  @PluginMethod
  public void remove(PluginCall call) {
    String serviceRealm = realmFrom(call);
    if (serviceRealm != null) remove(ENTRY_PREFIX + serviceRealm, call);
  }

  @PluginMethod
  public void getLegacy(PluginCall call) {
    // The legacy entry name has no colon and no realm suffix, so it never collides with a
    // per-realm entry.
    read(LEGACY_ACCOUNT, call);
  }

  @PluginMethod
  public void removeLegacy(PluginCall call) {
    remove(LEGACY_ACCOUNT, call);
  }

  /**
   * Returns fixed values; nothing is read from storage or from the call.
   */
  @PluginMethod
  public void getDefaultServiceRealm(PluginCall call) {
    JSObject result = new JSObject();
    result.put("serviceRealm", "global");
    result.put("brandKey", "rapport");
    call.resolve(result);
  }

  @PluginMethod
  public void getClientUpdateInfo(PluginCall call) {
    JSObject result = new JSObject();
    result.put("distributionChannel", "website");
    result.put("releaseRealm", "global");
    // The country code is always JSON null here, not an absent key.
    result.put("countryCode", JSONObject.NULL);
    call.resolve(result);
  }

  // Accepts only plain https URLs on known update hosts; anything else yields null.
  private Uri clientUpdateUrl(String value) {
    if (value == null || value.length() > 2048) return null;
    try {
      URI parsed = new URI(value);
      String host = parsed.getHost();
      boolean authorityIsExactlyHost =
        host != null && host.equalsIgnoreCase(parsed.getRawAuthority());
      if (
        !"https".equalsIgnoreCase(parsed.getScheme()) ||
        host == null ||
        parsed.getRawUserInfo() != null ||
        !authorityIsExactlyHost ||
        parsed.getPort() != -1 ||
        parsed.getRawFragment() != null
      ) {
        return null;
      }
      String normalizedHost = host.toLowerCase(Locale.ROOT);
      String path = parsed.getPath();
      switch (normalizedHost) {
        // For these hosts only the path is checked, so a query string is still allowed.
        case "vendor-global.example":
        case "vendor-mainland.example":
          // The Uri is built from the original string, so host letter case and the query are kept
          // as given.
          return "/download/android".equals(path) || "/download/android/".equals(path)
            ? Uri.parse(value)
            : null;
        case "testflight.apple.com":
          return ("".equals(path) || "/".equals(path)) && parsed.getRawQuery() == null
            ? Uri.parse(value)
            : null;
        case "apps.apple.com":
        case "itunes.apple.com":
          // Any path and query are accepted for these store hosts.
          return Uri.parse(value);
        default:
          return null;
      }
    } catch (Exception error) {
      return null;
    }
  }

  @PluginMethod
  public void openExternalUrl(PluginCall call) {
    // Validation happens on the calling thread, so a bad URL is rejected before any UI work is
    // queued.
    Uri destination = clientUpdateUrl(call.getString("url"));
    if (destination == null) {
      call.reject("Update destination is invalid.", "UPDATE_URL_INVALID");
      return;
    }

    // The activity is started on the UI thread, and the call is settled from inside the runnable,
    // so the web promise settles only after the launch attempt.
    getActivity().runOnUiThread(
      () -> {
        try {
          Intent intent = new Intent(Intent.ACTION_VIEW, destination);
          // BROWSABLE limits the match to activities that accept links opened from a browser
          // context.
          intent.addCategory(Intent.CATEGORY_BROWSABLE);
          getActivity().startActivity(intent);
          JSObject result = new JSObject();
          result.put("opened", true);
          call.resolve(result);
        } catch (ActivityNotFoundException | SecurityException error) {
          call.reject("Update destination could not be opened.", "UPDATE_OPEN_FAILED");
        }
      }
    );
  }
}
