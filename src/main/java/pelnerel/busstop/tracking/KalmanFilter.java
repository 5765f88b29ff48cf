/*
 * Smooths a stream of fixes with a one-dimensional Kalman filter in which latitude and longitude
 * share one variance. The variance grows with elapsed time and speed, and shrinks with each
 * measurement.
 */
package pelnerel.busstop.tracking;

public class KalmanFilter {
    private double estimatedLat, estimatedLng;
    /**
     * A value of -1 marks an empty filter, so the first update just copies the fix. Until then
     * getAccuracy returns NaN.
     */
    private float variance = -1;

    /**
     * Counts consecutive outliers; the count is kept here but read and reset by TrackerService.
     */
    int outlierCount = 0;
    private long lastTimestamp;

    KalmanFilter(float speed) {

    }

    void update(double lat, double lng, float accuracy, long timestamp, float speed) {
        if (accuracy < 1) {
            accuracy = 1;
        }
        if (variance < 0) {
            lastTimestamp = timestamp;
            estimatedLat = lat;
            estimatedLng = lng;
            variance = accuracy * accuracy;
        } else {
            long timeChange = timestamp - lastTimestamp;
            if (timeChange > 0) {
                variance += (timeChange * speed * speed) / 1000;
                lastTimestamp = timestamp;
            }
            // For example, variance 100 and accuracy 10 give a gain of 0.5. The estimate then
            // moves halfway to the fix and the variance drops to 50.
            float gain = variance / (variance + accuracy * accuracy);
            estimatedLat += gain * (lat - estimatedLat);
            estimatedLng += gain * (lng - estimatedLng);
            variance = (1 - gain) * variance;
        }
    }
    float getAccuracy() {
        return (float) Math.sqrt(variance);
    }
    double getLatitude() {
        return estimatedLat;
    }
    double getLongitude() {
        return estimatedLng;
    }
}
