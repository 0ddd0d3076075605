/*
 * Static helpers around an activity: a sleep that ignores interruption, posting to its UI thread,
 * showing a dialog only while it is not finishing, and dismissing a dialog with an optional
 * finish.
 */
package utils;

import android.app.Activity;
import android.app.Dialog;

public final class DialogUtils {
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public static void runOnUiThread(Activity activity, Runnable action) {
        activity.runOnUiThread(action);
    }

    public static void showDialog(Activity activity, Dialog dialog) {
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    public static void dismissDialog(Activity activity, Dialog dialog, boolean finish) {
        dialog.dismiss();
        if (finish) {
            activity.finish();
        }
    }
}
