/*
 * Sleeps without a checked exception; an interruption ends the sleep early.
 */
package com.util;

public class ThreadUtils {

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
