package me.lanmezo.okhttp;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands callback results to the Android main thread.
 */
public class OkHttp {

    public static Handler getDelivery() {
        return new Handler(Looper.getMainLooper());
    }
}
