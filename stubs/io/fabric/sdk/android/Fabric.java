/* Stand-in for Fabric (not served here): starting its kits is written to the log. */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Object... kits) {
        Log.i("Fabric", "started " + kits.length + " kit(s)");
    }
}
