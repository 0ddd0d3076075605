/*
 * Static wrapper over one private SharedPreferences file named settings, holding the license flags
 * and a privacy-policy URL with a built-in default. init must run before any getter or setter,
 * since prefs is null until then.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceStore {
    public static final String LICENSE_ACTIVE = "license_active";
    private static final String DEFAULT_PRIVACY_POLICY_URL = "https://example.com/privacy";
    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static String getPrivacyPolicyUrl() {
        return prefs.getString("privacy_policy_url", DEFAULT_PRIVACY_POLICY_URL);
    }

    public static void setLicenseActive(boolean active) {
        setBoolean(LICENSE_ACTIVE, active);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        // apply saves to disk in the background, while getBoolean sees the new value at once.
        prefs.edit().putBoolean(key, value).apply();
    }
}
