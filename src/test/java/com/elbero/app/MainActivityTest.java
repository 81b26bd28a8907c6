/*
 * Drives MainActivity under Robolectric through the Page helper and checks what the web page
 * relies on at start-up. It covers the four Rapport plugins on the Capacitor bridge, an
 * edge-to-edge window, and safe-area insets pushed into the WebView as CSS-pixel variables. It
 * also covers the launch overlay with its hide and timeout paths, and the stored app language.
 * Each test builds its own Page and so its own activity, and timing tests move the main looper's
 * clock by hand.
 */
package com.elbero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithPluginsBridgeAndEdgeToEdgeWindow() {
        Page page = new Page();
        for (String plugin : new String[] {
            "RapportGoogleSignIn", "RapportSecureSession", "RapportLaunchScreen", "RapportImagePreparation"
        }) {
            // The plugin name is the failure message, so a failing run names the missing plugin.
            assertNotNull(plugin, page.activity.getBridge().getPlugin(plugin));
        }
        assertNotNull(page.webView());
        // The window does not fit system windows, and both bars are transparent with no enforced
        // contrast scrim, so content draws under them and the page must pad itself from the
        // injected insets.
        assertFalse(page.activity.getWindow().decorFitsSystemWindows());
        assertEquals(Color.TRANSPARENT, page.activity.getWindow().getStatusBarColor());
        assertEquals(Color.TRANSPARENT, page.activity.getWindow().getNavigationBarColor());
        assertFalse(page.activity.getWindow().isNavigationBarContrastEnforced());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void injectsSafeAreaInsetsInCssPixels() {
        Page page = new Page();
        WebView webView = page.webView();
        View decor = page.activity.getWindow().getDecorView();
        // At xxhdpi the density is 3, so 72 and 144 device pixels must come out as 24px and 48px;
        // this checks that insets are divided by density before injection.
        Insets bars = Insets.of(0, 72, 0, 144);
        ViewCompat.dispatchApplyWindowInsets(decor, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), bars).build());
        // Only the last evaluated script is read, so the top and bottom variables must arrive
        // together in one script.
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("'--safe-area-inset-top','24px'"));
        assertTrue(script, script.contains("'--native-safe-bottom','48px'"));

        // With the IME visible at a 900px bottom inset, --safe-area-inset-bottom drops to 0px
        // while the top values stay at 24px.
        ViewCompat.dispatchApplyWindowInsets(decor, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), bars)
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900))
            .setVisible(WindowInsetsCompat.Type.ime(), true).build());
        script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("'--safe-area-inset-bottom','0px'"));
        assertTrue(script, script.contains("'--native-safe-top','24px'"));
    }

    @Test
    public void requestsInsetsAgainOnPageCommit() {
        Page page = new Page();
        WebView webView = page.webView();
        // The marker becomes the last script first, so the check passes only if the page-commit
        // handler evaluates a fresh insets script afterwards.
        webView.evaluateJavascript("marker", null);
        shadowOf(webView).getWebViewClient().onPageCommitVisible(webView, "https://localhost/");
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("--native-safe-top"));
    }

    @Test
    public void launchOverlayCoversContentUntilHidden() throws Exception {
        Page page = new Page();
        ViewGroup content = page.activity.findViewById(android.R.id.content);
        // The overlay is the last child of the content view, so it draws above the page.
        View overlay = content.getChildAt(content.getChildCount() - 1);
        assertEquals(2, content.getChildCount());
        assertEquals(page.activity.getColor(R.color.launch_background), ((ColorDrawable) overlay.getBackground()).getColor());

        page.resolved("RapportLaunchScreen", "hide", new JSONObject());
        // Removal needs 200ms of looper time after hide. The second hide still resolves and leaves
        // one child, so hiding twice is harmless.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, content.getChildCount());
        page.resolved("RapportLaunchScreen", "hide", new JSONObject());
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void launchOverlayGoesAfterSixSeconds() {
        Page page = new Page();
        ViewGroup content = page.activity.findViewById(android.R.id.content);
        // The overlay is still there at 5900ms and gone by 6200ms, so the timeout falls in that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5900));
        assertEquals(2, content.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void storesAppLanguageForTheNextActivity() throws Exception {
        Page page = new Page();
        page.resolved("RapportLaunchScreen", "setLanguage", new JSONObject().put("language", "zh-CN"));
        assertEquals("zh-CN", new Page().activity.getResources().getConfiguration().getLocales().get(0).toLanguageTag());

        page.resolved("RapportLaunchScreen", "setLanguage", new JSONObject().put("language", "en-US"));
        assertEquals("en-US", new Page().activity.getResources().getConfiguration().getLocales().get(0).toLanguageTag());

        // call is used rather than resolved, which would throw on a rejection; fr-FR is not a
        // supported language.
        JSONObject rejected = page.call("RapportLaunchScreen", "setLanguage", new JSONObject().put("language", "fr-FR"));
        assertFalse(rejected.getBoolean("success"));
        assertEquals("Unsupported app language", rejected.getJSONObject("error").getString("message"));
    }
}
