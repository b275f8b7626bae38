/*
 * One shared timer on the main looper: startCountdown arms it, stopCountdown disarms it, and on
 * expiry the flag is set and the current listener is called. A restart removes the pending run
 * first, so only one run is ever queued. The flag stays true until the next start, because
 * stopCountdown doesn't reset it.
 */
package com.calverex.sdk.matter.util;

import android.os.Handler;
import android.os.Looper;

/**
 * One countdown for the pairing attempt under way; the listener is told once, on the main looper.
 */
public enum CountdownUtil {
    INSTANCE;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean timeout;
    private volatile CountdownListener countdownListener;
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Set before the listener runs, so isTimeout already reads true inside onTimeout.
            timeout = true;
            CountdownListener listener = countdownListener;
            if (listener != null) {
                listener.onTimeout();
            }
        }
    };

    public void startCountdown(long ms) {
        handler.removeCallbacks(timeoutRunnable);
        // Reset on every start, so a timeout from an earlier attempt doesn't carry over.
        timeout = false;
        handler.postDelayed(timeoutRunnable, ms);
    }

    public void stopCountdown() {
        handler.removeCallbacks(timeoutRunnable);
    }

    public boolean isTimeout() {
        return timeout;
    }

    public void setCountdownListener(CountdownListener countdownListener) {
        this.countdownListener = countdownListener;
    }

    public interface CountdownListener {
        void onTimeout();
    }
}
