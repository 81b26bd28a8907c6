package com.elbero.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Starts MainActivity and talks to its bridge the way the web page does. */
final class Page {
    private static final String RESULT_PREFIX = "window.Capacitor.fromNative(";
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private int nextCallbackId;

    WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Posts {callbackId, pluginId, methodName, options} to the bridge and returns the callbackId. */
    String send(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++nextCallbackId);
        JSONObject message = new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options);
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // The plugin thread runs calls in order, so once this runs there, the call has run.
        CountDownLatch dispatched = new CountDownLatch(1);
        activity.getBridge().execute(dispatched::countDown);
        if (!dispatched.await(20, TimeUnit.SECONDS)) throw new AssertionError("Plugin thread is stuck");
        return callbackId;
    }

    /**
     * Runs the main looper's due tasks one at a time until the bridge evaluates the JavaScript that
     * carries the result of that call.
     */
    JSONObject result(String callbackId) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            while (!main.isIdle()) {
                main.runOneTask();
                String script = shadowOf(webView()).getLastEvaluatedJavascript();
                if (script != null && script.startsWith(RESULT_PREFIX)) {
                    JSONObject result = new JSONObject(script.substring(RESULT_PREFIX.length(), script.length() - 1));
                    if (callbackId.equals(result.getString("callbackId"))) return result;
                }
            }
            Thread.sleep(10); // real time, for the plugin's own threads
        }
        throw new AssertionError("No result for call " + callbackId);
    }

    JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return result(send(pluginId, methodName, options));
    }

    /** The resolved data of a call that must succeed. */
    JSONObject resolved(String pluginId, String methodName, JSONObject options) throws Exception {
        JSONObject result = call(pluginId, methodName, options);
        if (!result.getBoolean("success")) throw new AssertionError(result.toString());
        return result.has("data") ? result.getJSONObject("data") : new JSONObject();
    }

    /** The error code of a call that must be rejected. */
    static String errorCode(JSONObject result) throws Exception {
        if (result.getBoolean("success")) throw new AssertionError(result.toString());
        return result.getJSONObject("error").getString("code");
    }
}
