/*
 * Holds a process-wide flag that MainActivity sets true in onResume and false in onPause;
 * ButterMessagingService reads it to decide whether to store messages and show notifications.
 */
package com.brarelia.pos;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Foreground signal for {@link ButterMessagingService}.
 */
public final class AppForegroundState {

    private static final AtomicBoolean IS_FOREGROUND = new AtomicBoolean(false);

    private AppForegroundState() {}

    public static void setForeground(boolean value) {
        IS_FOREGROUND.set(value);
    }

    public static boolean isForeground() {
        return IS_FOREGROUND.get();
    }
}
