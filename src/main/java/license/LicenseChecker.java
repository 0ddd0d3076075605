/*
 * Reads the purchases that App's billing client last loaded and returns one owned id, optionally
 * logging it.
 */
package license;

import app.App;

import debug.DebugLog;

import java.util.Set;

public final class LicenseChecker {
    /** The id of an owned product, null when none is owned or the purchases are not loaded. */
    public static String getLicense(boolean log) {
        Set<String> purchases = App.getBilling().getPurchases();
        // With several owned ids, which one comes back depends on the set's iteration order.
        String license = purchases == null || purchases.isEmpty() ? null : purchases.iterator().next();
        if (log) {
            DebugLog.log("WG_InAppBilling", "license: " + license);
        }
        return license;
    }
}
