package j$.util;

import java.util.TimeZone;

/**
 * Stand-in for Android's library-desugaring runtime class of this name: hands on to
 * java.util.TimeZone.
 */
public final class DesugarTimeZone {

    public static TimeZone getTimeZone(String id) {
        return TimeZone.getTimeZone(id);
    }
}
