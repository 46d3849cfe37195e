/*
 * Working replacement for com.badoo.mobile.util.WeakHandler (badoo's "android-weak-handler"
 * library, not served here). Written from JalsaVan's call sites only: new WeakHandler(),
 * postDelayed(Runnable, long), removeCallbacksAndMessages(Object).
 *
 * A memory-safe handler on the main looper: the message queue holds the posted Runnable only
 * through a WeakReference, while this WeakHandler (a field of the screen) keeps the strong
 * reference. So a pending delayed Runnable does not keep a finished screen alive, and as long
 * as the screen (and with it this handler) lives, the Runnable runs as with android.os.Handler.
 */
package com.badoo.mobile.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.IdentityHashMap;
import java.util.Map;

public class WeakHandler {

    /** Runnables posted and not yet run or removed (with how many times): the only strong references to them. */
    private final Map<Runnable, Integer> pending = new IdentityHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public WeakHandler() {
    }

    public final boolean postDelayed(Runnable r, long delayMillis) {
        if (r == null) throw new NullPointerException("Runnable r can't be null");
        synchronized (pending) {
            Integer n = pending.get(r);
            pending.put(r, n == null ? 1 : n + 1);
        }
        return handler.postDelayed(new WeakRunnable(this, r), delayMillis);
    }

    /** As android.os.Handler: a null token removes every pending callback and message. */
    public final void removeCallbacksAndMessages(Object token) {
        handler.removeCallbacksAndMessages(token);
        if (token == null) {
            synchronized (pending) {
                pending.clear();
            }
        }
    }

    private boolean takePending(Runnable r) {
        synchronized (pending) {
            Integer n = pending.get(r);
            if (n == null) return false;
            if (n <= 1) pending.remove(r); else pending.put(r, n - 1);
            return true;
        }
    }

    /** What the message queue holds: weak references to the Runnable and to its WeakHandler. */
    private static final class WeakRunnable implements Runnable {
        private final WeakReference<WeakHandler> owner;
        private final WeakReference<Runnable> delegate;

        WeakRunnable(WeakHandler owner, Runnable delegate) {
            this.owner = new WeakReference<>(owner);
            this.delegate = new WeakReference<>(delegate);
        }

        @Override
        public void run() {
            WeakHandler h = owner.get();
            Runnable r = delegate.get();
            if (h == null || r == null) return;
            // run only if it is still pending (not removed in the meantime)
            if (h.takePending(r)) r.run();
        }
    }
}
