/*
 * Maps geographic positions to integer tile coordinates and measures ground distance. project
 * clamps its input; toUtm then has setZone choose the zone, band, central meridian and offsets,
 * and computeForward fills in easting and northing. The six affine fields map those values to tile
 * x and y. The fields start at zero and are set only by a successful calibrate, so calibrate must
 * run with three control points before project. distance is static and does not depend on
 * calibration.
 */
package zenvofen;

/**
 * Turns WGS84 latitude and longitude into UTM, then into tile coordinates through an affine
 * transform set by calibrate. It uses its own series versions of exp, ln, atan and pow.
 */
public final class UtmProjector {

    /**
     * Read by project: tile x = offsetX + scaleX·easting + skewX·northing, and tile y = offsetY +
     * skewY·easting + scaleY·northing. All start at 0, so calling project before calibrate yields
     * (0, 0).
     */
    double skewY;
    double scaleY;

    double skewX;
    double scaleX;

    double offsetX;
    double offsetY;

    public static double pi = 3.141592653589;

    /**
     * Never yields infinity or NaN from a zero divisor: a nonzero a over zero gives 0, and 0/0
     * gives 1.
     */
    private static double divide(double a, double b) {
        if (b != 0) return a / b;
        else if (a == 0) return 1;
        else return 0;
    }

    /**
     * Uses asin(x) = atan(x / √(1 − x²)). The ends ±1 return ±π/2 directly because the denominator
     * is zero there, and input outside [−1, 1] gives NaN.
     */
    private static double asin(double x) {
        if (x < -1 || (x > 1)) return Double.NaN;
        else if (x == -1) return -1.5707963267948966;
        else if (x == 1) return 1.5707963267948966;
        else return atan(x / Math.sqrt(1 - x * x));

    }

    /**
     * Folds the input into [0, 1] with atan(−x) = −atan(x) and atan(x) = π/2 − atan(1/x), then
     * reduces and approximates it.
     */
    private static double atan(double x) {
        boolean negative = false;
        boolean inverted = false;
        int i;
        double n;
        final double p0 = 0.55913709;
        final double p1 = 0.60310579;
        final double q0 = 1.4087812;

        if (x < 0) {
            x = -x;
            negative = true;
        }

        if (x > 1) {
            x = 1 / x;
            inverted = true;
        }

        // reduce the argument by steps of pi/6 until it is below pi/12
        i = 0;
        while (x > 0.2617993877991494) {
            // Uses tan(t − π/6) = (x·√3 − 1)/(x + √3), so each pass lowers the angle by π/6, and i
            // counts the passes.
            x = (x * 1.7320508075688772 - 1) * (1 / (x + 1.7320508075688772));
            i++;
        }

        n = x * x;
        // A fixed rational approximation, applied only to the reduced argument.
        x = x * (p0 / (n + q0) + p1 - n * 0.05160454);

        // Adds back π/6 for each reduction, then undoes the folds in reverse order.
        while (i > 0) {
            x = x + 0.5235987755982988;
            i--;
        }

        if (inverted) x = 1.5707963267948966 - x;
        if (negative) x = -x;

        return x;
    }

    /**
     * Sums the Taylor series 1 + x + x²/2! + … up to x⁴⁸/48!. A negative argument is summed as
     * positive and then inverted, which keeps every term positive; exp(−2) is computed as
     * 1/exp(2).
     */
    private static double exp(double x) {
        int I;
        boolean negative;
        double sum;
        double z;

        if (x == 0) return 1;

        sum = 1.0;
        negative = false;
        I = 2;

        if (x < 0) {
            negative = true;
            x = -x;
        }

        z = x / 1.0;

        while (I < 50) {
            sum += z;
            z = z * x / I;
            I++;
        }

        if (negative) sum = 1 / sum;

        return sum;
    }

    /**
     * Bases 0 and 1 return at once, before the power is looked at. An integral power uses repeated
     * multiplication, with the reciprocal for negative powers: pow(2, −3) multiplies to 8 and
     * returns 0.125. Other powers use exp(power·ln base), and a negative base then gives NaN;
     * distance calls it with power 1.5.
     */
    private static double pow(double base, double power) {
        double z;
        long k;
        long l;
        boolean negative;
        if (base == 0) return 0;
        else if (base == 1) return 1;
        if (power == 0) return 1;
        else if (power == 1) return base;

        k = (long) Math.floor(power);

        if (power == k) {
            z = base;
            negative = false;
            l = 1;
            if (power < 0) negative = true;
            while (l < (negative ? -k : k)) {
                z *= base;
                l++;
            }
            if (negative) z = 1 / z;
        } else {
            if (base > 0) {
                return exp(power * ln(base));
            } else return Double.NaN;
        }

        return z;
    }

    /**
     * Doubles x until it passes 1, then halves it back into (0.5, 1], so exp is the net number of
     * doublings. For 0.25, that gives x = 1 and exp = 2, so the series adds 0 and the last loop
     * subtracts 2·ln 2.
     */
    private static double lnSeries(double x) {
        if (!(x > 0)) return Double.NaN;

        double result = 0;
        int exp = 0;

        while ((x > 0) && (x <= 1)) {
            x *= 2;
            exp++;
        }

        x = (x / 2);
        exp--;

        // With z = (x − 1)/(x + 1), ln x = 2(z + z³/3 + z⁵/5 + …). Here z lies in (−1/3, 0], and
        // the loop sums the 25 odd terms up to z⁴⁹/49.
        x = (x - 1) / (x + 1);

        double y = x;
        x = x * x;

        for (int i = 1; i < 50; i += 2) {
            result += y / i;
            y = y * x;
        }

        result = result * 2;

        for (int j = 0; j < exp; j++)
            result += -0.6931471805599453;

        return result;
    }

    /**
     * For x above 1, uses ln x = −ln(1/x), so lnSeries only sees values in (0, 1).
     */
    private static double ln(double x) {
        if (x > 0) {
            if (x == 1) return 0;
            else if (x > 1) return (-lnSeries(1 / x));
            else return lnSeries(x);
        } else return Double.NaN;
    }

    private static double toRadians(double a) {
        return (a * (pi / 180.0));
    }

    /**
     * Ellipsoidal distance in metres, since a is in metres. delta is the central angle from the
     * haversine formula, scaled by the radius of curvature in the direction alpha. Equal points
     * return 0 first, because sin(delta) would then be 0 as the divisor in alpha's argument.
     */
    public static double distance(double latitude1, double longitude1, double latitude2, double longitude2) {

        if (latitude1 == latitude2 && longitude1 == longitude2) return (0);

        final double a = 6378137;

        final double eSquared = 0.006705621329494961;

        double deltaLon = longitude1 - longitude2;
        double deltaLat = latitude1 - latitude2;
        double aveLat = (latitude1 + latitude2) / 2;
        double aveLatRad = toRadians(aveLat);
        double sinAveLatRad = Math.sin(aveLatRad);

        // M is the meridian radius of curvature, a(1 − e²)/(1 − e² sin²φ)^1.5, at the mean
        // latitude.
        double raiz = sinAveLatRad * sinAveLatRad;
        raiz *= eSquared;
        raiz = 1 - raiz;
        raiz = pow(raiz, 1.5);
        double M = divide(a * (1 - eSquared), raiz);

        // N is the prime-vertical radius of curvature, a/√(1 − e² sin²φ), at the same latitude.
        raiz = sinAveLatRad * sinAveLatRad;
        raiz *= eSquared;
        raiz = 1 - raiz;
        double N = divide(a, Math.sqrt(raiz));

        // hav(delta) = sin²(Δφ/2) + cosφ1·cosφ2·sin²(Δλ/2), so delta = 2·asin(√fr).
        double fi = Math.sin(toRadians(deltaLat) / 2.0);
        double fj = Math.cos(toRadians(latitude1)) * Math.cos(toRadians(latitude2));
        double lam = Math.sin(toRadians(deltaLon) / 2.0);
        double fr = fi * fi + fj * (lam * lam);
        raiz = Math.sqrt(fr);

        double delta = 2 * asin(raiz);

        // By the spherical sine rule, sin(alpha) = cosφ2·sinΔλ / sin(delta).
        fi = Math.cos(toRadians(latitude2)) * Math.sin(toRadians(deltaLon));
        lam = Math.sin(delta);
        double alpha = asin(fi / lam);

        // M·N/(M sin²α + N cos²α) is the radius along alpha; multiplied by delta in radians, it
        // gives an arc length.
        return (divide(M * N, M * (Math.sin(alpha) * Math.sin(alpha)) + N * (Math.cos(alpha) * Math.cos(alpha))) * delta);
    }

    /**
     * Returns false for latitudes outside [−80, 84) and leaves utmPoint untouched.
     */
    public final boolean toUtm(double latitude, double longitude, UtmPoint utmPoint) {
        if (!setZone(latitude, longitude, utmPoint)) {
            return false;
        }

        // UTM measures northing from the equator, so the arc in computeForward starts at latitude
        // 0.
        utmPoint.originLatitude = 0;

        double a = 6378137.0;
        // b is the WGS84 semi-minor axis.
        double b = a - (a / 298.257223563);

        computeForward(latitude, longitude, utmPoint, a, b);

        return true;
    }

    /**
     * Fills the zone, band, central meridian and fixed UTM offsets. Only latitude can make it
     * fail.
     */
    private static boolean setZone(double latitude, double longitude, UtmPoint utmPoint) {
        final double lowerLatitude = -80;
        final double upperLatitude = 84;

        if (latitude >= upperLatitude || latitude < lowerLatitude) return false;

        boolean longNegative = longitude < 0;
        boolean latNegative = latitude < 0;

        // Degrees are truncated toward zero before the division, so 37.6 and −73.9 become 37 and
        // 73.
        int longInt = Math.abs((int) longitude);
        int latInt = Math.abs((int) latitude);

        int zone;
        double meridian;

        // In the east, 37.6 gives zone 31 + 6 = 37 and meridian 39. In the west, −73.9 gives zone
        // 30 − 12 = 18 and meridian −75, the centre of that 6-degree zone.
        if (!longNegative) {
            zone = 31 + longInt / 6;
            meridian = longInt / 6 * 6 + 3;
        } else {
            zone = 30 - longInt / 6;
            meridian = -(longInt / 6 * 6 + 3);
        }

        char latBand;
        if (!latNegative) {
            // Bands are 8 degrees each, but X spans 72 to 84. For example, 55.7 gives 'T', then 'U'
            // after skipping O, 81.0 gives 'X', and -33.9 gives 'I', then 'H'.
            latBand = (char) ('N' + latInt / 8);
            // there is no band O
            if (latBand > 'N') latBand++;
            if (latBand > 'X') latBand = 'X';
        } else {
            latBand = (char) ('M' - latInt / 8);
            // there is no band I
            if (latBand <= 'I') latBand--;
        }

        // south-western Norway
        if (latitude >= 56 && latitude < 64 && longitude >= 3 && longitude < 12) {
            zone = 32;
            latBand = 'V';
            meridian = 9;
        }

        // Svalbard
        if (latBand == 'X' && longitude >= 0 && longitude < 42) {
            if (longitude < 9) {
                zone = 31;
                meridian = 3;
            } else if (longitude < 21) {
                zone = 33;
                meridian = 15;
            } else if (longitude < 33) {
                zone = 35;
                meridian = 27;
            } else {
                zone = 37;
                meridian = 39;
            }
        }

        // Southern latitudes get a false northing of 10,000,000 m.
        double falseNorthing;
        if (!latNegative)
        {
            falseNorthing = 0;
        }
        else
        {
            falseNorthing = 10000000;
        }

        // Every zone uses a false easting of 500,000 m and a central scale of 0.9996.
        double falseEasting = 500000;
        double scaleFactor = 0.9996;

        utmPoint.zone = zone;
        utmPoint.band = latBand;
        utmPoint.centralMeridian = meridian;
        utmPoint.falseEasting = falseEasting;
        utmPoint.falseNorthing = falseNorthing;
        utmPoint.scaleFactor = scaleFactor;

        return true;
    }

    /**
     * Writes into m1 a copy of m2 with column n replaced by v, and returns m1. All nine cells are
     * written, so calibrate can reuse one matrix for all six solves.
     */
    private static double[][] replaceColumn(double[][] m1, double[][] m2, double[] v, int n) {

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if (n == i) {
                    m1[j][i] = v[j];
                } else {
                    m1[j][i] = m2[j][i];
                }
            }
        }
        return m1;
    }

    /**
     * Cofactor expansion along the first row of a 3×3 matrix.
     */
    private static double determinant(double[][] m) {
        double det = (
                m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1]) -
                        m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0]) +
                        m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0])
        );

        return det;
    }

    /**
     * Solves for the six affine coefficients from three control points. Only indexes 0 to 2 of
     * each array are read, so each array needs at least three entries.
     */
    public final boolean calibrate(long[] xLogicalCoordinates, long[] yLogicalCoordinates, double[] eastings, double[] northings) {
        double det;

        double[][] colReplace = new double[3][3];

        // Cramer's rule on rows of [1, x, y]
        double[][] x = new double[3][3];
        double[] xr = new double[3];
        double[] yr = new double[3];

        for (int i = 0; i < 3; i++) {
            xr[i] = xLogicalCoordinates[i];
            yr[i] = yLogicalCoordinates[i];

            x[i][0] = 1;
            x[i][1] = (eastings[i]);
            x[i][2] = (northings[i]);
        }

        det = determinant(x);
        // A zero determinant means the three points lie on one line in easting and northing. It
        // returns false and keeps the earlier coefficients.
        if (det == 0) {
            return false;
        }

        // Replacing column k with the x targets gives coefficient k by Cramer's rule: the offset,
        // then the easting factor, then the northing factor.
        colReplace = replaceColumn(colReplace, x, xr, 0);
        offsetX = determinant(colReplace) / det;
        colReplace = replaceColumn(colReplace, x, xr, 1);
        scaleX = determinant(colReplace) / det;
        colReplace = replaceColumn(colReplace, x, xr, 2);
        skewX = determinant(colReplace) / det;

        // The y solve reuses the same matrix and det. Column 1 pairs with easting, so it yields
        // skewY.
        colReplace = replaceColumn(colReplace, x, yr, 0);
        offsetY = determinant(colReplace) / det;
        colReplace = replaceColumn(colReplace, x, yr, 1);
        skewY = determinant(colReplace) / det;
        colReplace = replaceColumn(colReplace, x, yr, 2);
        scaleY = determinant(colReplace) / det;

        return true;
    }

    /**
     * Takes longitude first. Returns null when toUtm rejects the latitude, which after clamping
     * still covers any latitude of 84 or more, or below −80.
     */
    public final TilePoint project(double longitude, double latitude) {
        if (latitude >  89.999999) latitude = 89.999999;
        if (latitude < -89.999999) latitude = -89.999999;
        if (longitude >  179.999999) longitude =  179.999999;
        if (longitude < -179.999999) longitude = -179.999999;

        UtmPoint point = new UtmPoint();

        if (!toUtm(latitude, longitude, point)) return null;

        TilePoint tilePoint = new TilePoint();
        // The int cast truncates toward zero before the value widens to long.
        tilePoint.x = (int) (offsetX + scaleX * point.easting + skewX * point.northing);
        tilePoint.y = (int) (offsetY + skewY * point.easting + scaleY * point.northing);

        return tilePoint;
    }

    /**
     * Transverse Mercator series. Here b is the semi-minor axis, p is the offset from the central
     * meridian in radians, and ml is the scaled meridian arc plus the false northing.
     */
    private void computeForward(double latitude, double longitude, UtmPoint utmPoint, double a, double b) {
        double falseNorthing = utmPoint.falseNorthing;
        double falseEasting = utmPoint.falseEasting;

        double originLat = utmPoint.originLatitude;
        double cenMeridian = utmPoint.centralMeridian;
        double scaleFactor = utmPoint.scaleFactor;

        originLat = toRadians(originLat);
        cenMeridian = toRadians(cenMeridian);

        double latitudeRad = toRadians(latitude);
        double longitudeRad = toRadians(longitude);

        double p = longitudeRad - cenMeridian;
        double pCubed = p * p * p;
        double sinLat = Math.sin(latitudeRad);
        double cosLat = Math.cos(latitudeRad);
        double tanLatitude = sinLat / cosLat;
        double tanSquared = tanLatitude * tanLatitude;
        double cosCubed = cosLat * cosLat * cosLat;
        // e² and the third flattening n are derived from a and b.
        double eSquared = (a * a - b * b) / (a * a);
        double n = (a - b) / (a + b);
        double sinTerm = 1 - eSquared * sinLat * sinLat;
        // nu and rho are the prime-vertical and meridian radii of curvature, both already
        // multiplied by the scale factor; eta2 = nu/rho − 1.
        double nu = a * scaleFactor * (1 / Math.sqrt(sinTerm));
        double rho = a * scaleFactor * (1 - eSquared) * (1 / Math.sqrt(sinTerm * sinTerm * sinTerm));
        double eta2 = nu / rho - 1;

        // A four-term series in n, measured from originLat.
        double ml = b * scaleFactor * ((1 + n + 1.25 * n * n + 1.25 * n * n * n) * (latitudeRad - originLat) -
                (3 * n + 3 * n * n + 2.625 * n * n * n) * (Math.sin(latitudeRad - originLat) *
                        Math.cos(latitudeRad + originLat)) + (1.875 * n * n + 1.875 * n * n * n) *
                        Math.sin(2 * (latitudeRad - originLat)) * Math.cos(2 * (latitudeRad + originLat)) -
                1.4583333333333333 * n * n * n * Math.sin(3 * (latitudeRad - originLat)) * Math.cos(3 * (latitudeRad + originLat))) + falseNorthing;

        // II, III and IIIA multiply p², p⁴ and p⁶ in the northing. IV, V and VI multiply p, p³ and
        // p⁵ in the easting.
        double II = nu / 2 * sinLat * cosLat;
        double III = nu / 24 * sinLat * cosCubed * (5 - tanSquared + 9 * eta2);
        double IIIA = nu / 720 * sinLat * cosCubed * cosLat * cosLat * (61 - 58 * tanSquared + tanSquared * tanSquared);
        double IV = nu * cosLat;
        double V = nu / 6 * (cosCubed * (nu / rho - tanSquared));
        double VI = nu / 120 * (cosCubed * cosLat * cosLat * (5 - 18 * tanSquared + (tanSquared * tanSquared + 14 * eta2) - 58 * tanSquared * eta2));

        // pCubed·pCubed is p⁶, and pCubed·p·p is p⁵.
        double northing = ml + II * p * p + III * pCubed * p + IIIA * pCubed * pCubed;
        double easting = falseEasting + IV * p + V * pCubed + VI * pCubed * p * p;

        utmPoint.northing = northing;
        utmPoint.easting = easting;

    }

}
