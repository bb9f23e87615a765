package com.jwkj.state;

/** Whether a camera list is in the foreground. */
public class ActivityState {

    private static boolean active;

    public static void setActive(boolean isActive) {
        active = isActive;
    }
}
