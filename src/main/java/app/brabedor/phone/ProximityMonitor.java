/*
 * Watches the device's proximity sensor and reports each reading to a listener as a near or far
 * flag. start obtains the sensor manager, registers for the default proximity sensor and picks a
 * threshold from the sensor's maximum range. onSensorChanged then compares each reading to that
 * threshold, and stop unregisters.
 */
package app.brabedor.phone;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

class ProximityMonitor implements SensorEventListener
{
	private ProximityListener listener;
	private float threshold;

	/**
	 * Static, so it is fetched once and shared by every instance.
	 */
	private static SensorManager sensorManager;
	private Sensor proximitySensor;

	public interface ProximityListener
	{
		void onProximityChanged(boolean isNear);
	}

	boolean start(Context context, ProximityListener proximityListener)
	{
		// A second start while registered returns true but keeps the earlier listener.
		if(proximitySensor != null)
			return true;
		if(sensorManager == null && (sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE)) == null)
			return false;
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		if(!sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL)) {
			// Clearing the sensor lets a later start retry registration.
			proximitySensor = null;
			return false;
		}

		float maxValue = proximitySensor.getMaximumRange();
		Logger.fda57(30, 5, "Proximity: maximumRange="+maxValue);
		// sensors with a large range report distances, others report near as 0
		threshold = maxValue >= 100 ? 3 : 0;
		listener = proximityListener;
		return true;
	}

	void stop()
	{
		if(proximitySensor != null) {
			sensorManager.unregisterListener(this, proximitySensor);
			proximitySensor = null;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		boolean nearValue;
		float value = event.values[0];
		Logger.fda57(30, 5, "Proximity: value="+value+" threshold="+threshold);
		// A sensor with range 5 gets threshold 0, so only a reading of 0 counts as near, while one
		// with range 100 treats a reading of 2 as near.
		nearValue = (value <= threshold);
		if(listener != null)
			listener.onProximityChanged(nearValue);
	}
}
