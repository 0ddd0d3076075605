/*
 * Writes a message at error level under the ErrorLog tag.
 */
package logging;

import android.util.Log;

public final class ErrorLog {
    public static void log(String message) {
        Log.e("ErrorLog", message);
    }
}
