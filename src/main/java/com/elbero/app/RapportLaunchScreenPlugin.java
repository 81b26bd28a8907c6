/*
 * Saves the app language chosen from the web layer in private shared preferences and builds
 * Contexts localized to it, and lets the web layer hide the native launch overlay. Only "zh-CN"
 * and "en-US" are accepted when saving. When a Context is built, any stored value other than
 * "zh-CN" falls back to en-US. A new choice affects only contexts wrapped after it is saved.
 */
package com.elbero.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.LocaleList;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

@CapacitorPlugin(name = "RapportLaunchScreen")
public final class RapportLaunchScreenPlugin extends Plugin {
  private static final String PREFERENCES_NAME = "rapport_native_preferences";
  private static final String PREFERRED_LANGUAGE_KEY = "preferred_language";

  /**
   * Returns a new context whose configuration copies the base one with only the locale replaced.
   * The base context itself is not changed.
   */
  static Context wrapWithPreferredLanguage(final Context baseContext) {
    final SharedPreferences preferences =
        baseContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    final String language = preferences.getString(PREFERRED_LANGUAGE_KEY, "en-US");
    // A missing value or any value other than "zh-CN" maps to en-US.
    final Locale locale = Locale.forLanguageTag("zh-CN".equals(language) ? "zh-CN" : "en-US");
    final Configuration configuration = new Configuration(baseContext.getResources().getConfiguration());
    configuration.setLocale(locale);
    configuration.setLocales(new LocaleList(locale));
    return baseContext.createConfigurationContext(configuration);
  }

  @PluginMethod
  public void setLanguage(final PluginCall call) {
    final String language = call.getString("language", "");
    if (!"zh-CN".equals(language) && !"en-US".equals(language)) {
      call.reject("Unsupported app language");
      return;
    }
    // apply writes asynchronously, so the call resolves without waiting for the disk write.
    getContext()
        .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString(PREFERRED_LANGUAGE_KEY, language)
        .apply();
    call.resolve();
  }

  @PluginMethod
  public void hide(final PluginCall call) {
    // Outside MainActivity nothing is hidden, but the call still resolves.
    if (getActivity() instanceof MainActivity) {
      ((MainActivity) getActivity()).hideBrandLaunchOverlay();
    }
    call.resolve();
  }
}
