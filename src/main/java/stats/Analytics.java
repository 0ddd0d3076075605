/*
 * Records onboarding and paywall events as info-level lines under one tag; the tests read them
 * back through ShadowLog to check which events fired and in what order.
 */
package stats;

import android.util.Log;

/** No analytics service is had here: each event is a line in the Android log. */
public final class Analytics {
    private static final String TAG = "Analytics";

    public static void onboardingCompleted() {
        Log.i(TAG, "onboarding_completed");
    }

    public static void onboardingSkipped() {
        Log.i(TAG, "onboarding_skipped");
    }

    public static void paywallShown() {
        Log.i(TAG, "paywall_shown");
    }

    public static void billingUnavailable(String error) {
        Log.i(TAG, "billing_unavailable: " + error);
    }

    public static void checkLicenseClicked() {
        Log.i(TAG, "check_license_clicked");
    }
}
