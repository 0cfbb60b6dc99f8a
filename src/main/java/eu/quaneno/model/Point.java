/*
 * Points are held as normalised Web Mercator coordinates: x is 0..1 from longitude, and y is 0..1
 * from latitude, with north at smaller y. Static helpers convert between these and degrees and
 * measure distances. Pixel distance is plain Euclidean distance scaled by mapScale. Metre
 * distances use an equirectangular approximation on a sphere of radius 6378137 m, evaluated at the
 * mean latitude.
 */
package eu.quaneno.model;

import android.location.Location;

public abstract class Point {
    public static double getDiffY(double y) {
        // Equals 2π/cosh(π(2y−1)), the same value as getDiffX, because cosh is even.
        return 4 * Math.PI * Math.exp(Math.PI * (2 * y - 1)) / (1 + Math.exp(2 * Math.PI * (2 * y - 1)));
    }

    public static double getDiffX(double y) {
        // Also equals 2π/cosh(π−2πy), which is 2π at 0.5 and falls toward 0 near either edge.
        return 2 * Math.PI * Math.cos(Math.atan(0.5D * (Math.exp(Math.PI - (2.0 * Math.PI) * y) - Math.exp((2.0 * Math.PI) * y + -Math.PI))));
    }
    public static double latToY(double lat) {
        // Latitude 0 gives 0.5 and northern latitudes give values below 0.5; ±90 degrees has no
        // finite result.
        return (1D - Math.log(Math.tan(Math.toRadians(lat)) + 1D / Math.cos(Math.toRadians(lat))) / Math.PI) / 2D;
    }

    public static double lonToX(double lon) {
        // Maps −180 to 0, 0 to 0.5 and 180 to 1.
        return (lon + 180.0) / 360.0;
    }

    private static double xToLon(double x) {
        return (x * 360) - 180;
    }

    private static double yToLat(double y)
    {
        // The inverse of latToY: atan(sinh(π−2πy)) in degrees, so y 0.5 gives 0.
        return Math.atan(0.5D * (Math.exp(Math.PI - (2.0 * Math.PI) * y) - Math.exp((2.0 * Math.PI) * y + -Math.PI))) * (180.0 / Math.PI);
    }

    /**
     * A null point gives 0. mapScale converts one normalised unit into pixels.
     */
    public static double distancePixels(Point point0, Point point1, double mapScale) {
        if(point0 == null || point1 == null) {
            return 0;
        }

        double
                dx = point1.getX() - point0.getX(),
                dy = point1.getY() - point0.getY();
        return Math.sqrt(dy * dy + dx * dx) * mapScale;
    }

    /**
     * A null point gives 0; otherwise x is passed as the longitude coordinate and y as the
     * latitude coordinate.
     */
    public static double distanceMeters(Point point0, Point point1) {
        if(point0 == null || point1 == null) {
            return 0;
        }

        return Point.distanceMeters(
                point0.getX(), point0.getY(),
                point1.getX(), point1.getY());
    }

    private final double x, y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getLat() {
        return yToLat(this.y);
    }

    public double getLon() {
        return xToLon(this.x);
    }

    public double getX() { return this.x; }

    public double getY() { return this.y; }

    public static double distanceMeters(Location location1, Location location2) {
        double
                lon1 = Math.toRadians(location1.getLongitude()),
                lat1 = Math.toRadians(location1.getLatitude()),
                lon2 = Math.toRadians(location2.getLongitude()),
                lat2 = Math.toRadians(location2.getLatitude()),
                lat12 = 0.5D * (lat1 + lat2),
        // equirectangular coordinates of x and y
                x = (lon1 - lon2) * Math.cos(lat12),
                y = lat1 - lat2;
        return Math.sqrt(x * x + y * y) * 6378137D;
    }

    public static double distanceMeters(double mercatorLon1, double mercatorLat1, double mercatorLon2, double mercatorLat2) {
        double
                lat1 = Math.atan(0.5D * (Math.exp(Math.PI - (2.0 * Math.PI) * mercatorLat1) - Math.exp((2.0 * Math.PI) * mercatorLat1 + -Math.PI))),
                lat2 = Math.atan(0.5D * (Math.exp(Math.PI - (2.0 * Math.PI) * mercatorLat2) - Math.exp((2.0 * Math.PI) * mercatorLat2 + -Math.PI)));

        double
                lon1 = (mercatorLon1 * 2 -1) * Math.PI,
                lon2 = (mercatorLon2 * 2 - 1) * Math.PI;

        double
                lat12 = 0.5D * (lat1 + lat2),
        // equirectangular coordinates of x and y
                x = (lon1 - lon2) * Math.cos(lat12),
                y = lat1 - lat2;
        return Math.sqrt(x * x + y * y) * 6378137D;
    }

    // square of a distance in meters normalised by the earth radius
    public static double squareOfNormalisedDistance(double preciseEarthSphericalDistance) {
        // For example, 6378.137 m gives 0.001, which squares to 1e-6.
        double normalisedDistance = preciseEarthSphericalDistance/ 6378137D;
        return normalisedDistance * normalisedDistance;
    }

    public static double squareOfNormalisedDistanceApprox(double mercLon1, double mercLat1, double mercLon2, double mercLat2, double earthRadius_xAxis, double earthRadius_yAxis) {
        // The caller supplies per-axis scale factors; the squared sum is returned without a square
        // root.
        double
                dLon = (mercLon2 - mercLon1) * earthRadius_xAxis,
                dLat = (mercLat2 - mercLat1) * earthRadius_yAxis;

        return (dLon * dLon + dLat * dLat);
    }
}
