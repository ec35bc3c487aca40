package im.crisp.client.internal.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

public final class ThreadUtils {

    /**
     * Posts the action to the main looper.
     */
    public static void runOnMainThread(@NonNull Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
