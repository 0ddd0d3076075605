/*
 * Fetches the offered products and the owned purchases from the store. connect runs on the
 * caller's thread, fills the month, annual and lifetime slots, records success or the error, then
 * signals the handler so the UI can read the getters. loadItems fetches purchases on a new thread
 * and updates the license flags in PreferenceStore.
 */
package app.internal;

import android.app.Activity;
import android.os.Handler;

import license.LicenseChecker;
import logging.ErrorLog;
import playstore.PlayStore;
import settings.PreferenceStore;

import java.io.IOException;
import java.util.Properties;
import java.util.Set;

/** The app's billing client: the offers and the owned purchases, from the store. */
public class InAppBilling {

    public static class MySkuDetails {
        public final String sku;
        public final String price;

        MySkuDetails(String sku, String price) {
            this.sku = sku;
            this.price = price;
        }
    }

    private boolean available;
    private String error;
    private MySkuDetails monthSku;
    private MySkuDetails yearSku;
    private MySkuDetails lifetimeSku;
    private volatile boolean loading;
    private volatile Set<String> purchases;

    public void connect(Handler handler) {
        try {
            Properties products = PlayStore.queryProducts();
            for (String sku : products.stringPropertyNames()) {
                MySkuDetails details = new MySkuDetails(sku, products.getProperty(sku));
                // The first matching test wins: an id holding both month and annual fills
                // monthSku, an id matching none is dropped, and a later id with the same word
                // replaces the earlier one.
                if (details.sku.contains("month")) {
                    monthSku = details;
                } else if (details.sku.contains("annual")) {
                    yearSku = details;
                } else if (details.sku.contains("lifetime")) {
                    lifetimeSku = details;
                }
            }
            available = true;
        } catch (IOException e) {
            available = false;
            error = e.getMessage();
        }
        // Sent on both outcomes, so the handler must read isAvailable to tell them apart.
        handler.sendEmptyMessage(0);
    }

    public boolean isAvailable() {
        return available;
    }

    public String getError() {
        return error;
    }

    public boolean hasMonthSku() {
        return monthSku != null;
    }

    public MySkuDetails getMonthSku() {
        return monthSku;
    }

    public boolean hasYearSku() {
        return yearSku != null;
    }

    public MySkuDetails getYearSku() {
        return yearSku;
    }

    public boolean hasLifetimeSku() {
        return lifetimeSku != null;
    }

    public MySkuDetails getLifetimeSku() {
        return lifetimeSku;
    }

    public boolean launchPurchase(Activity activity, MySkuDetails skuDetails) {
        return PlayStore.launchPurchaseFlow(skuDetails.sku);
    }

    /** Loads the owned purchases off the caller's thread, unless useCache and they are loaded. */
    public void loadItems(boolean useCache) {
        // A null set means never loaded or every load failed, so useCache still starts a thread
        // then, as it does for a second call while the first load runs.
        if (useCache && purchases != null) {
            return;
        }
        loading = true;
        new Thread(() -> {
            try {
                purchases = PlayStore.queryPurchases();
                // getLicense reads App.getBilling().getPurchases(), so it sees the set just stored
                // only when this object is App's client.
                if (LicenseChecker.getLicense(false) != null) {
                    PreferenceStore.setLicenseActive(true);
                    PreferenceStore.setBoolean("subs_expired", false);
                } else if (PreferenceStore.getBoolean(PreferenceStore.LICENSE_ACTIVE, false)) {
                    PreferenceStore.setBoolean("subs_expired", true);
                }
            } catch (IOException e) {
                // On failure purchases keep their earlier value and no flag changes.
                ErrorLog.log("purchases not loaded: " + e.getMessage());
            }
            loading = false;
        }).start();
    }

    public boolean isLoading() {
        return loading;
    }

    /** Null until loaded. */
    public Set<String> getPurchases() {
        return purchases;
    }
}
