/*
 * Each route shows one string resource as a long toast, with the Application from
 * App.getInstance() as context, so App.onCreate must have run first.
 */
package app.ui;

import android.widget.Toast;

import app.App;
import app.webguard.R;

/** With no other screen in this app, each route tells the user the outcome of the check. */
public final class SubscriptionRouter {
    public static void onSubscriptionActive() {
        show(R.string.subscription_active);
    }

    public static void onSubscriptionExpired() {
        show(R.string.subscription_expired);
    }

    public static void onNoSubscription() {
        show(R.string.no_subscription);
    }

    private static void show(int message) {
        Toast.makeText(App.getInstance(), message, Toast.LENGTH_LONG).show();
    }
}
