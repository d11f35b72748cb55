/*
 * Maps a whole-degree heading to one of eight compass labels by rounding it to the nearest
 * multiple of 45.
 */
package app.telescope;

/**
 * The eight compass points, each owning the 45° around it.
 */
public abstract class CompassDirections {

    private static final String[] POINTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    /** The point for a heading in degrees: 338..359 and 0..22 give N, 23..67 NE, and so on. */
    public static String fromDegrees(int degrees) {
        // The % 8 wraps the rounded 8 back to 0, so 359 (7.98 rounds to 8) gives N; 200 gives
        // 4.44, which rounds to S.
        return POINTS[(int) Math.round(degrees / 45.0) % 8];
    }
}
