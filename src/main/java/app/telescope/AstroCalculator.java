/*
 * Computes sun and moon azimuths in two steps: the constructor turns the UTC date and time into a
 * day count and fractional hours, then compute() derives each body's ecliptic position from
 * orbital elements that grow linearly with that count. It hands each position to azimuth(), which
 * rotates it into the local horizon with a sidereal time shared by both bodies. orbit() solves
 * Kepler's equation for the sun and the moon alike. The Body fields read 0 until compute() has
 * run.
 */
package app.telescope;

/**
 * Sun and moon azimuths for a UTC date and time and a place on Earth, from low-precision orbital
 * elements of the date with the moon's main perturbations (about a degree for the sun, two for
 * the moon). Angles in and out are in radians; azimuths run clockwise from true north, 0..2π.
 */
public class AstroCalculator {

    /**
     * Result holder, written only by compute().
     */
    public static class Body {
        public double azimuth;
    }

    public final Body sun = new Body();
    public final Body moon = new Body();

    /**
     * Fractional days since the epoch used by every element formula below.
     */
    private final double days;
    private final double hours;
    private final double longitude;
    private final double latitude;

    /** month is 1..12; longitude is east-positive and latitude north-positive. */
    public AstroCalculator(int year, int month, int day, int hour, int minute, int second,
                           double longitude, double latitude) {
        // Days since 2000 Jan 0.0 UT.
        int dayNumber = 367 * year - 7 * (year + (month + 9) / 12) / 4 + 275 * month / 9 + day - 730530;
        // Whole seconds only; 12:30:36 gives 12 + 0.5 + 0.01 = 12.51 hours.
        this.hours = hour + minute / 60.0 + second / 3600.0;
        // The integer divisions in the day number absorb month lengths and leap years: 2000 Jan 1
        // gives 734000 - 3500 + 30 + 1 - 730530 = 1, and 12:00 UT then makes days 1.5.
        this.days = dayNumber + hours / 24.0;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public void compute() {
        double d = days;
        // Angles below stay in degrees and are never reduced to 0..360; sin, cos and atan2 accept
        // the large values that a large d produces.
        double obliquity = Math.toRadians(23.4393 - 3.563E-7 * d);

        // The sun: the Earth's orbit seen from the Earth.
        double sunPerihelion = 282.9404 + 4.70935E-5 * d;
        double sunAnomaly = 356.0470 + 0.9856002585 * d;
        // Index 0 is the true anomaly in degrees; adding the perihelion longitude gives the sun's
        // ecliptic longitude.
        double[] sunOrbit = orbit(sunAnomaly, 0.016709 - 1.151E-9 * d, 1.0);
        double sunLongitude = Math.toRadians(sunOrbit[0] + sunPerihelion);
        // Sidereal time at Greenwich from the sun's mean longitude, in degrees.
        double siderealTime = sunAnomaly + sunPerihelion + 180.0 + hours * 15.0;
        // At 12:00 UT the 180° and 15°-per-hour terms add up to 360°, so the sidereal time equals
        // the sun's mean longitude. The sun lies on the ecliptic, so its latitude is 0.
        sun.azimuth = azimuth(sunLongitude, 0, obliquity, siderealTime);

        // The moon: its orbit around the Earth, then the largest perturbations by the sun.
        double node = 125.1228 - 0.0529538083 * d;
        // The node's rate is negative and the perigee's positive; both are in degrees on the same
        // d.
        double perigee = 318.0634 + 0.1643573223 * d;
        double anomaly = 115.3654 + 13.0649929509 * d;
        double[] moonOrbit = orbit(anomaly, 0.054900, 60.2666);
        // True anomaly plus the perigee argument is the angle from the ascending node along the
        // orbit.
        double argument = Math.toRadians(moonOrbit[0] + perigee);
        double n = Math.toRadians(node);
        double inclination = Math.toRadians(5.1454);
        // Unit vector of the moon in ecliptic coordinates, with the orbit plane tilted by the
        // inclination about the node line. Only the direction is needed, so distance is left out.
        double x = Math.cos(n) * Math.cos(argument) - Math.sin(n) * Math.sin(argument) * Math.cos(inclination);
        double y = Math.sin(n) * Math.cos(argument) + Math.cos(n) * Math.sin(argument) * Math.cos(inclination);
        double z = Math.sin(argument) * Math.sin(inclination);
        // Converted back to degrees so that the perturbation terms, which are in degrees, can be
        // added directly.
        double moonLongitude = Math.toDegrees(Math.atan2(y, x));
        double moonLatitude = Math.toDegrees(Math.atan2(z, Math.hypot(x, y)));

        double ms = Math.toRadians(sunAnomaly);
        double mm = Math.toRadians(anomaly);
        // Mean longitude is node + perigee + anomaly. Elongation subtracts the sun's mean
        // longitude, and f is measured from the node; both go to radians for the sine terms.
        double meanLongitude = node + perigee + anomaly;
        double elongation = Math.toRadians(meanLongitude - sunAnomaly - sunPerihelion);
        double f = Math.toRadians(meanLongitude - node);
        // Longitude corrections in degrees; their amplitudes sum to 2.466°, which bounds the whole
        // correction.
        moonLongitude += -1.274 * Math.sin(mm - 2 * elongation) + 0.658 * Math.sin(2 * elongation)
                - 0.186 * Math.sin(ms) - 0.059 * Math.sin(2 * mm - 2 * elongation)
                - 0.057 * Math.sin(mm - 2 * elongation + ms) + 0.053 * Math.sin(mm + 2 * elongation)
                + 0.046 * Math.sin(2 * elongation - ms) + 0.041 * Math.sin(mm - ms)
                - 0.035 * Math.sin(elongation) - 0.031 * Math.sin(mm + ms)
                - 0.015 * Math.sin(2 * f - 2 * elongation) + 0.011 * Math.sin(mm - 4 * elongation);
        // Latitude corrections; their amplitudes sum to 0.324°.
        moonLatitude += -0.173 * Math.sin(f - 2 * elongation) - 0.055 * Math.sin(mm - f - 2 * elongation)
                - 0.046 * Math.sin(mm + f - 2 * elongation) + 0.033 * Math.sin(f + 2 * elongation)
                + 0.017 * Math.sin(2 * mm + f);
        moon.azimuth = azimuth(Math.toRadians(moonLongitude), Math.toRadians(moonLatitude),
                obliquity, siderealTime);
    }

    /**
     * Solves Kepler's equation for a mean anomaly in degrees; gives the true anomaly in degrees
     * and the distance in units of the semi-major axis times a.
     */
    private static double[] orbit(double meanAnomaly, double e, double a) {
        double m = Math.toRadians(meanAnomaly);
        // Starting guess for the eccentric anomaly. With M = 0 the guess is 0, the loop keeps it
        // at 0, and the result is perihelion: true anomaly 0 and distance a(1 - e).
        double eccentric = m + e * Math.sin(m) * (1 + e * Math.cos(m));
        // A fixed five Newton steps on E - e sin E = M, so the cost does not depend on the input.
        for (int i = 0; i < 5; i++) {
            eccentric -= (eccentric - e * Math.sin(eccentric) - m) / (1 - e * Math.cos(eccentric));
        }
        // Position in the orbit plane with perihelion on +x; a scales both coordinates, so the
        // angle does not depend on it.
        double x = a * (Math.cos(eccentric) - e);
        double y = a * Math.sqrt(1 - e * e) * Math.sin(eccentric);
        // atan2 keeps the true anomaly in -180..180 degrees.
        return new double[]{Math.toDegrees(Math.atan2(y, x)), Math.hypot(x, y)};
    }

    /**
     * Ecliptic longitude and latitude to the azimuth seen from this place, clockwise from north.
     */
    private double azimuth(double eclipticLongitude, double eclipticLatitude, double obliquity,
                           double siderealTime) {
        double x = Math.cos(eclipticLongitude) * Math.cos(eclipticLatitude);
        double y = Math.sin(eclipticLongitude) * Math.cos(eclipticLatitude);
        double z = Math.sin(eclipticLatitude);
        // Rotates about x, the equinox direction, by the obliquity to turn ecliptic into
        // equatorial coordinates; x is unchanged.
        double ye = y * Math.cos(obliquity) - z * Math.sin(obliquity);
        double ze = y * Math.sin(obliquity) + z * Math.cos(obliquity);
        double rightAscension = Math.atan2(ye, x);
        double declination = Math.atan2(ze, Math.hypot(x, ye));
        // Greenwich sidereal time plus east longitude gives local sidereal time; the hour angle
        // grows as the body moves west past the meridian.
        double hourAngle = Math.toRadians(siderealTime) + longitude - rightAscension;
        // Positive toward the south. On the meridian, where the hour angle is 0, this equals
        // sin(latitude - declination).
        double north = Math.cos(hourAngle) * Math.cos(declination) * Math.sin(latitude)
                - Math.sin(declination) * Math.cos(latitude);
        // Positive while the body is west of the meridian.
        double west = Math.sin(hourAngle) * Math.cos(declination);
        // atan2 measures from south through west in -π..π, and adding π restarts it at north
        // through east. A body due south gives 0 + π = π; a body due east gives -π/2 + π = π/2.
        double result = Math.atan2(west, north) + Math.PI;
        // When atan2 returns exactly π the sum is 2π, which the remainder maps to 0, so the range
        // stays 0 up to but not including 2π.
        return result % (2 * Math.PI);
    }
}
