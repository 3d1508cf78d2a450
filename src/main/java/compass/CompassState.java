/*
 * Holds the display, the rotation-vector sensor and the latest readings that a CompassListener
 * works from.
 */
package compass;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.WindowManager;

/** The compass's sensors and its latest readings. */
public final class CompassState {
  public final Display display;
  /**
   * Null when the device has no rotation-vector sensor, as in the test that installs only an
   * accelerometer.
   */
  public final Sensor rotationVectorSensor;
  public int accuracy;
  public float[] rotationVector;
  public float[] gravity;
  public float[] geomagnetic;
  /**
   * Sized for four rotation-vector components.
   */
  public final float[] rotationVectorBuffer = new float[4];
  /**
   * Sized for a 3x3 rotation matrix.
   */
  public final float[] rotationMatrix = new float[9];
  public long nextUpdateTime;

  public CompassState(Context context) {
    this.display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    this.rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
  }
}
