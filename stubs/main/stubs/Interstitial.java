/*
 * Stand-in for the interstitial ad network, which is not rebuilt here: it shows no ad and reaches
 * no network. It only logs the call and counts it.
 */
package stubs;

import android.content.Context;
import android.util.Log;

public final class Interstitial {

    public static int shown;

    public static void show(Context context) {
        shown++;
        Log.i("Interstitial", "stand-in: no ad shown for " + context.getPackageName());
    }
}
