// Stand-in for the Firebase Timestamp (not served here): a point in time, in seconds and
// nanoseconds, that can be stored in the local document store.
package com.google.firebase;

import java.io.Serializable;

public class Timestamp implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final long seconds;
    private final int nanoseconds;

    private Timestamp(long seconds, int nanoseconds)
    {
        this.seconds = seconds;
        this.nanoseconds = nanoseconds;
    }

    /** The device clock's current time. */
    public static Timestamp now()
    {
        long millis = System.currentTimeMillis();
        return new Timestamp(Math.floorDiv(millis, 1000L), (int) Math.floorMod(millis, 1000L) * 1000000);
    }
}
