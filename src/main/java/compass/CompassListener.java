/*
 * Turns Android sensor events into a compass heading that is handed to an OrientationCallback. The
 * readings, the accuracy, the throttle time and the scratch arrays all live in the shared
 * CompassState, so this listener keeps no state of its own. Rotation-vector events are used as
 * they are; accelerometer and magnetometer events are low-pass filtered and used only while
 * state.rotationVectorSensor is null. Each stored reading calls updateOrientation, which
 * throttles, builds a rotation matrix, remaps it for the screen rotation and the device tilt, and
 * emits the heading in degrees with an accuracy figure.
 */
package compass;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import channel.OrientationCallback;

public final class CompassListener implements SensorEventListener {
  /**
   * updateOrientation reads display and rotationMatrix without null checks, and readValues may use
   * rotationVectorBuffer, so these must be set before events arrive.
   */
  public final CompassState state;
  public final OrientationCallback callback;

  public CompassListener(CompassState state, OrientationCallback callback) {
    this.state = state;
    this.callback = callback;
  }

  @Override
  public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    // Only the latest accuracy is kept; onSensorChanged logs it when unreliable and
    // updateOrientation turns it into the third output value.
    if (state.accuracy != accuracy) {
      state.accuracy = accuracy;
    }
  }

  @Override
  public final void onSensorChanged(SensorEvent event) {
    // Unreliable readings are still processed; the only effect is a debug log line.
    if (state.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
      Log.d("FlutterCompass", "Compass sensor is unreliable, device calibration is needed.");
    }

    // A rotation vector already fuses the sensors, so it is stored without filtering.
    if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
      state.rotationVector = readValues(event);
      updateOrientation();
    } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && state.rotationVectorSensor == null) {
      // Apply low-pass filter
      float[] filteredValues = readValues(event).clone();
      // The first sample is stored unfiltered, as a copy, since the platform reuses the event's
      // array. Later samples are blended into the stored array in place.
      float[] previous = state.gravity;
      if (previous != null) {
        for (int i = 0; i < filteredValues.length; i++) {
          float last = previous[i];
          // Exponential smoothing: each component moves 45% of the way toward the new sample, e.g.
          // last 10 and sample 20 give (20 - 10) * 0.45 + 10 = 14.5.
          previous[i] = (filteredValues[i] - last) * 0.45F + last;
        }
        filteredValues = previous;
      }
      state.gravity = filteredValues;
      updateOrientation();
    } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && state.rotationVectorSensor == null) {
      // Same copy-then-smooth rule as the accelerometer branch, applied to state.geomagnetic.
      float[] filteredValues = readValues(event).clone();
      float[] previous = state.geomagnetic;
      if (previous != null) {
        for (int i = 0; i < filteredValues.length; i++) {
          float last = previous[i];
          previous[i] = (filteredValues[i] - last) * 0.45F + last;
        }
        filteredValues = previous;
      }
      state.geomagnetic = filteredValues;

      updateOrientation();
    }
  }

  /**
   * Arrays of up to four entries are returned as event.values itself, so callers that keep them
   * must copy them. Longer arrays are cut to their first four values in the shared
   * rotationVectorBuffer, which must hold at least four floats and is overwritten by the next long
   * event.
   */
  public final float[] readValues(SensorEvent event) {
    float[] values = event.values;
    if (values.length > 4) {
      float[] truncatedRotationVector = state.rotationVectorBuffer;
      System.arraycopy(values, 0, truncatedRotationVector, 0, 4);
      return truncatedRotationVector;
    }
    return values;
  }

  public final void updateOrientation() {
    long now = SystemClock.elapsedRealtime();
    float[] rotationMatrix = state.rotationMatrix;
    // Throttle: after an emit at 1000 ms elapsed time, events before 1032 ms return here, so at
    // most one heading goes out per 32 ms. Skipped events have still updated the stored readings.
    if (now < state.nextUpdateTime) {
      return;
    }
    // Without a rotation vector, a heading needs both an accelerometer and a magnetometer reading.
    if (state.rotationVector == null && (state.gravity == null || state.geomagnetic == null)) {
      return;
    }
    // When both sources hold data, the rotation vector wins.
    if (state.rotationVector != null) {
      SensorManager.getRotationMatrixFromVector(rotationMatrix, state.rotationVector);
    } else {
      SensorManager.getRotationMatrix(rotationMatrix, null, state.gravity, state.geomagnetic);
    }
    // Chooses the axis pair for remapCoordinateSystem from the screen rotation, so the heading is
    // measured against the top of the screen as it is displayed rather than the device's natural
    // top.
    int rotation = state.display.getRotation();
    int worldAxisForDeviceAxisX;
    int worldAxisForDeviceAxisY;
    switch (rotation) {
      case Surface.ROTATION_90:
        worldAxisForDeviceAxisX = SensorManager.AXIS_Y;
        worldAxisForDeviceAxisY = SensorManager.AXIS_MINUS_X;
        break;
      case Surface.ROTATION_180:
        worldAxisForDeviceAxisX = SensorManager.AXIS_MINUS_X;
        worldAxisForDeviceAxisY = SensorManager.AXIS_MINUS_Y;
        break;
      case Surface.ROTATION_270:
        worldAxisForDeviceAxisX = SensorManager.AXIS_MINUS_Y;
        worldAxisForDeviceAxisY = SensorManager.AXIS_X;
        break;
      case Surface.ROTATION_0:
      default:
        worldAxisForDeviceAxisX = SensorManager.AXIS_X;
        worldAxisForDeviceAxisY = SensorManager.AXIS_Y;
        break;
    }
    // Holds nine entries, so state.rotationMatrix must also be 3x3, because remapCoordinateSystem
    // needs input and output of equal size.
    float[] adjustedRotationMatrix = new float[9];
    SensorManager.remapCoordinateSystem(
        rotationMatrix, worldAxisForDeviceAxisX, worldAxisForDeviceAxisY, adjustedRotationMatrix);

    float[] orientation = new float[3];
    SensorManager.getOrientation(adjustedRotationMatrix, orientation);
    // orientation[1] is pitch and orientation[2] is roll, both in radians.
    double pitch = orientation[1];

    // Remap again when the device is tilted far forward, far backward or turned over.
    if (pitch < -Math.PI / 4) {
      // Below -45° of pitch (-π/4), the device Z axis takes the place of Y in the pair; for
      // example, ROTATION_0 uses X and Z.
      switch (state.display.getRotation()) {
        case Surface.ROTATION_90:
          worldAxisForDeviceAxisX = SensorManager.AXIS_Z;
          worldAxisForDeviceAxisY = SensorManager.AXIS_MINUS_X;
          break;
        case Surface.ROTATION_180:
          {
            worldAxisForDeviceAxisX = SensorManager.AXIS_MINUS_X;
            worldAxisForDeviceAxisY = SensorManager.AXIS_MINUS_Z;
            break;
          }
        case Surface.ROTATION_270:
          worldAxisForDeviceAxisX = SensorManager.AXIS_MINUS_Z;
          worldAxisForDeviceAxisY = SensorManager.AXIS_X;
          break;
        case Surface.ROTATION_0:
        default:
          worldAxisForDeviceAxisX = SensorManager.AXIS_X;
          worldAxisForDeviceAxisY = SensorManager.AXIS_Z;
          break;
      }
    } else if (pitch > Math.PI / 4) {
      // Above +45° of pitch, the negated Z axis takes the place of Y; ROTATION_0 uses X and
      // MINUS_Z.
      switch (state.display.getRotation()) {
        case Surface.ROTATION_90:
          worldAxisForDeviceAxisX = SensorManager.AXIS_MINUS_Z;
          worldAxisForDeviceAxisY = SensorManager.AXIS_MINUS_X;
          break;
        case Surface.ROTATION_180:
          {
            worldAxisForDeviceAxisX = SensorManager.AXIS_MINUS_X;
            worldAxisForDeviceAxisY = SensorManager.AXIS_Z;
            break;
          }
        case Surface.ROTATION_270:
          worldAxisForDeviceAxisX = SensorManager.AXIS_Z;
          worldAxisForDeviceAxisY = SensorManager.AXIS_X;
          break;
        case Surface.ROTATION_0:
        default:
          worldAxisForDeviceAxisX = SensorManager.AXIS_X;
          worldAxisForDeviceAxisY = SensorManager.AXIS_MINUS_Z;
          break;
      }
    } else if (Math.abs(orientation[2]) > Math.PI / 2) {
      // A roll beyond ±90° (±π/2) flips the Y choice instead; ROTATION_0 uses X and MINUS_Y.
      switch (state.display.getRotation()) {
        case Surface.ROTATION_90:
          worldAxisForDeviceAxisX = SensorManager.AXIS_MINUS_Y;
          worldAxisForDeviceAxisY = SensorManager.AXIS_MINUS_X;
          break;
        case Surface.ROTATION_180:
          {
            worldAxisForDeviceAxisX = SensorManager.AXIS_MINUS_X;
            worldAxisForDeviceAxisY = SensorManager.AXIS_Y;
            break;
          }
        case Surface.ROTATION_270:
          worldAxisForDeviceAxisX = SensorManager.AXIS_Y;
          worldAxisForDeviceAxisY = SensorManager.AXIS_X;
          break;
        case Surface.ROTATION_0:
        default:
          worldAxisForDeviceAxisX = SensorManager.AXIS_X;
          worldAxisForDeviceAxisY = SensorManager.AXIS_MINUS_Y;
          break;
      }
    }

    // When no tilt branch matched, this repeats the first remap with the same axes and yields the
    // same angles.
    SensorManager.remapCoordinateSystem(
        rotationMatrix,
        worldAxisForDeviceAxisX,
        worldAxisForDeviceAxisY,
        adjustedRotationMatrix);
    SensorManager.getOrientation(adjustedRotationMatrix, orientation);

    // Converts the azimuth from radians to degrees, in -180..180, so π/2 becomes 90.0. Index 1 is
    // never set and stays 0.0.
    double[] orientationValues = {Math.toDegrees(orientation[0]), 0.0, 0.0};
    // Index 2 carries an accuracy figure: 15, 30 or 45 for high, medium or low accuracy, and -1
    // for anything else, including unreliable.
    if (state.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
      orientationValues[2] = 15.0;
    } else if (state.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
      orientationValues[2] = 30;
    } else if (state.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
      orientationValues[2] = 45;
    } else {
      orientationValues[2] = -1;
    }

    callback.onOrientation(orientationValues);
    // Set only after an emit, so the early returns above never push the throttle forward.
    state.nextUpdateTime = now + 32;
  }
}
