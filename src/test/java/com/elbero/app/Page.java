package com.elbero.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity and talks to its bridge the way the web page does. */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private int nextCallbackId;

    Page() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    WebView webView() {
        return activity.getBridge().getWebView();
    }

    /** Posts {callbackId, pluginId, methodName, options} to the bridge and returns the callbackId. */
    String send(String pluginId, String methodName, JSONObject options) {
        String callbackId = String.valueOf(++nextCallbackId);
        try {
            JSONObject message = new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options);
            MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
            handler.postMessage(message.toString());
        } catch (JSONException error) {
            throw new AssertionError(error);
        }
        return callbackId;
    }

    /** Waits for the JavaScript that the bridge evaluates with the result of that call. */
    JSONObject result(String callbackId) {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView()).getLastEvaluatedJavascript();
            if (script != null && script.startsWith("window.Capacitor.fromNative(")) {
                try {
                    JSONObject result = new JSONObject(script.substring(28, script.length() - 1));
                    if (callbackId.equals(result.getString("callbackId"))) return result;
                } catch (JSONException error) {
                    throw new AssertionError(error);
                }
            }
            SystemClock.sleep(10);
        }
        throw new AssertionError("No result for call " + callbackId);
    }

    JSONObject call(String pluginId, String methodName, JSONObject options) {
        return result(send(pluginId, methodName, options));
    }

    /** The resolved data of a call that must succeed. */
    JSONObject resolved(String pluginId, String methodName, JSONObject options) throws JSONException {
        JSONObject result = call(pluginId, methodName, options);
        if (!result.getBoolean("success")) throw new AssertionError(result.toString());
        return result.has("data") ? result.getJSONObject("data") : new JSONObject();
    }
}
