/*
 * Hosts the app's web view full-screen behind transparent system bars and keeps the page's CSS
 * safe-area variables in step with the window insets. onCreate registers the app's plugins, then
 * installs one insets listener on the bridge web view and, on Android 12 and later, covers the
 * content with a brand overlay. Each inset pass turns pixel insets into CSS pixels and writes them
 * into the document by script. Resume, focus gain and every committed page ask for insets again,
 * so a freshly loaded document gets the values too. The overlay goes away when
 * hideBrandLaunchOverlay is called or after six seconds, whichever comes first.
 */
package com.elbero.app;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.Locale;

public class MainActivity extends BridgeActivity {
    /**
     * Holds the overlay only while it is showing; it is nulled at the start of hiding, so a second
     * hide request finds nothing to do.
     */
    private View brandLaunchOverlay;
    private WebView appWebView;
    /**
     * Guards against installing the insets listener and page listener more than once.
     */
    private boolean safeAreaListenerInstalled = false;

    @Override
    protected void attachBaseContext(Context base) {
        // Every resource lookup in the activity then goes through the context returned by the
        // launch-screen plugin.
        super.attachBaseContext(RapportLaunchScreenPlugin.wrapWithPreferredLanguage(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so they are known when the bridge is built
        // there.
        registerPlugin(RapportGoogleSignInPlugin.class);
        registerPlugin(RapportSecureSessionPlugin.class);
        registerPlugin(RapportLaunchScreenPlugin.class);
        registerPlugin(RapportImagePreparationPlugin.class);
        super.onCreate(savedInstanceState);
        // Needs the bridge web view, which exists only after super.onCreate.
        configureEdgeToEdgeWebView();
        showBrandLaunchOverlay();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Window flags and colours are applied again here and on focus gain, and fresh insets are
        // requested each time.
        applyEdgeToEdgeWindow();
        requestSafeAreaInsets();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyEdgeToEdgeWindow();
            requestSafeAreaInsets();
        }
    }

    private void showBrandLaunchOverlay() {
        // Below Android 12 no overlay is added, and a later hide call simply finds a null field.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }

        ViewGroup contentRoot = findViewById(android.R.id.content);
        brandLaunchOverlay = getLayoutInflater().inflate(R.layout.launch_screen, contentRoot, false);
        // Being clickable lets the overlay take touches, so they do not reach the web view
        // underneath.
        brandLaunchOverlay.setClickable(true);
        // Screen readers skip the overlay and everything inside it.
        brandLaunchOverlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        contentRoot.addView(
            brandLaunchOverlay,
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        );
        // Fallback timer: if nothing hides the overlay sooner, it is removed after 6000 ms;
        // calling hide early makes this call a no-op.
        brandLaunchOverlay.postDelayed(this::hideBrandLaunchOverlay, 6000L);
    }

    public void hideBrandLaunchOverlay() {
        // Posted to the UI thread so callers on any thread can trigger the hide.
        runOnUiThread(() -> {
            View overlay = brandLaunchOverlay;
            if (overlay == null) {
                return;
            }
            brandLaunchOverlay = null;

            overlay.animate()
                .alpha(0f)
                .setStartDelay(0)
                .setDuration(180)
                .withEndAction(() -> {
                    // Removes the view only if it is still attached when the 180 ms fade ends.
                    if (overlay.getParent() instanceof ViewGroup) {
                        ((ViewGroup) overlay.getParent()).removeView(overlay);
                    }
                })
                .start();
        });
    }

    private void applyEdgeToEdgeWindow() {
        Window window = getWindow();
        // Lets content draw under the status and navigation bars; the page then needs the injected
        // insets to avoid them.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 on, the system would otherwise draw a contrast scrim behind a
            // transparent navigation bar.
            window.setNavigationBarContrastEnforced(false);
        }
    }

    private void configureEdgeToEdgeWebView() {
        applyEdgeToEdgeWindow();
        // With no bridge or web view, setup is skipped and requestSafeAreaInsets stays a no-op.
        appWebView = getBridge() != null ? getBridge().getWebView() : null;
        if (appWebView == null || safeAreaListenerInstalled) {
            return;
        }

        safeAreaListenerInstalled = true;
        appWebView.setBackgroundColor(Color.TRANSPARENT);

        ViewCompat.setOnApplyWindowInsetsListener(appWebView, (webView, windowInsets) -> {
            // Padding is cleared so the page itself offsets content through the CSS variables,
            // rather than the view shrinking it.
            webView.setPadding(0, 0, 0, 0);
            Insets systemInsets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            // While the keyboard is showing, the bottom inset is sent as 0, so the page does not
            // add navigation-bar space above the keyboard.
            boolean keyboardOpen = windowInsets.isVisible(WindowInsetsCompat.Type.ime());
            injectSafeAreaInsets(
                appWebView,
                systemInsets.top,
                systemInsets.right,
                keyboardOpen ? 0 : systemInsets.bottom,
                systemInsets.left
            );
            // Returned unconsumed so child views still receive the insets.
            return windowInsets;
        });

        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // A newly committed page starts without the CSS properties, so insets are
                // requested again to write them into the new document.
                ViewCompat.requestApplyInsets(view);
            }
        });
        requestSafeAreaInsets();
    }

    private void requestSafeAreaInsets() {
        if (appWebView != null) {
            // Posted so the request runs on the view's thread after pending layout work.
            appWebView.post(() -> ViewCompat.requestApplyInsets(appWebView));
        }
    }

    private void injectSafeAreaInsets(WebView webView, int top, int right, int bottom, int left) {
        float density = getResources().getDisplayMetrics().density;
        // Pixels become CSS pixels; for example a 72 px top inset at density 2.75 gives 26.18,
        // rounded to 26.
        int t = Math.round(top / density);
        int r = Math.round(right / density);
        int b = Math.round(bottom / density);
        int l = Math.round(left / density);
        // Locale.US keeps the digits ASCII, and each of the four values fills two variable names.
        // Errors inside the page are caught and logged as a console warning.
        String script = String.format(
            Locale.US,
            "try{var root=document.documentElement;if(root){" +
                "root.setAttribute('data-native-insets','android');" +
                "root.style.setProperty('--native-safe-top','%dpx');" +
                "root.style.setProperty('--native-safe-right','%dpx');" +
                "root.style.setProperty('--native-safe-bottom','%dpx');" +
                "root.style.setProperty('--native-safe-left','%dpx');" +
                "root.style.setProperty('--safe-area-inset-top','%dpx');" +
                "root.style.setProperty('--safe-area-inset-right','%dpx');" +
                "root.style.setProperty('--safe-area-inset-bottom','%dpx');" +
                "root.style.setProperty('--safe-area-inset-left','%dpx');" +
                "}}catch(error){console.warn('[Native] Safe-area sync failed',error);}",
            t, r, b, l, t, r, b, l
        );
        // No result callback is passed, so the script's outcome is not checked.
        webView.evaluateJavascript(script, null);
    }
}
