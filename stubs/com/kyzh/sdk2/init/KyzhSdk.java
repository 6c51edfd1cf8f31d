/*
 * Stand-in for the channel SDK (com.kyzh.sdk2), which no registry serves: see KyzhLib.
 */
package com.kyzh.sdk2.init;

import android.app.Application;
import android.util.Log;

public final class KyzhSdk {
    /**
     * The channel's start in the app's main process; the stand-in only records it.
     */
    public static void init(Application application) {
        Log.i("KyzhSdk", "init " + application.getPackageName());
    }
}
