/*
 * Application entry that, on creation, publishes itself and one new billing client through static
 * getters, opens the preferences, then starts onboarding.
 */
package app;

import android.app.Application;

import app.internal.InAppBilling;
import app.ui.OnboardingActivity;

import settings.PreferenceStore;

public class App extends Application {
    private static App instance;
    private static InAppBilling billing;

    public static App getInstance() {
        return instance;
    }

    public static InAppBilling getBilling() {
        return billing;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        billing = new InAppBilling();
        // Runs before onboarding starts, so later PreferenceStore reads find prefs already set.
        PreferenceStore.init(this);
        OnboardingActivity.start(this);
    }
}
