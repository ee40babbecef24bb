// Stand-in for the support library's ContextCompat: hands on to the platform Context.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(Context context, Intent intent) {
        // No startService fallback below 26.
        context.startForegroundService(intent);
    }
}
