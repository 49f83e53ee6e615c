// Stand-in for the Torvivio SDK, an outside SDK that no registry serves: it logs its set-up and
// keeps what it was given.
package com.xsj.torvivio;

import android.app.Activity;
import android.util.Log;

public class Torvivio {
    private static Activity activity;
    private static String appKey;

    public static void initWithMonoNativeHandle(Activity activity, String appKey) {
        Torvivio.activity = activity;
        Torvivio.appKey = appKey;
        Log.i("Torvivio", "set up for " + activity.getPackageName() + " with app key " + appKey);
    }
}
