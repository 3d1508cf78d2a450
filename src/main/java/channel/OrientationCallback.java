package channel;

/** Receives [heading, 0, accuracy] from the compass. */
public interface OrientationCallback {
    void onOrientation(double[] values);
}
