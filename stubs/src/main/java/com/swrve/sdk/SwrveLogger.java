// Stand-in for the Swrve analytics SDK (com.swrve.sdk): only the members the game calls.
package com.swrve.sdk;

public class SwrveLogger {
    private static volatile boolean active = true;

    public static void setActive(boolean isActive) {
        active = isActive;
    }

    static boolean isActive() {
        return active;
    }
}
