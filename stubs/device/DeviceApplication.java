// Stand-in for what a phone brings before the app starts: an installed WebView package (Robolectric
// has none) and the AndroidKeyStore provider. robolectric.properties names it as the application of
// every Robolectric run.
package device;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowWebView;

public class DeviceApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        AndroidKeyStoreProvider.install();
    }
}
