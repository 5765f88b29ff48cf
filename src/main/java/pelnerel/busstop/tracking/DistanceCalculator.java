/*
 * Computes the great-circle distance between two latitude/longitude points, given in degrees, with
 * the haversine formula and returns it in metres.
 */
package pelnerel.busstop.tracking;

public class DistanceCalculator {
    //Earth Radius in KM
    private static final int R = 6371;

    /**
     * The result is R in kilometres times the central angle, multiplied by 1000 to give metres.
     * For example, two points 0.001 degrees of latitude apart come out at about 111.2 m.
     */
    static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
        double distanceInKm;

        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double lat1InRadian = Math.toRadians(lat1);
        double lat2InRadian = Math.toRadians(lat2);

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(lat1InRadian) * Math.cos(lat2InRadian);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        distanceInKm = R * c;
        return distanceInKm * 1000;
    }
}
