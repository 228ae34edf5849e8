/*
 * Tracks Bluetooth headset-profile devices and whether headset audio is connected, and reports
 * changes to PhoneApplication. start asks the adapter for the headset proxy. Once the proxy
 * connects, one receiver is registered for connection-state and audio-state broadcasts, and the
 * device list is seeded from the proxy. Broadcasts then keep the list, deduplicated by address,
 * and the active device name current, calling onBluetoothDevicesChanged or
 * onBluetoothAudioStateChanged. On API 34 and later, a Bluetooth telecom call endpoint also counts
 * as a connected device.
 */
package app.brabedor.phone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telecom.CallEndpoint;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BluetoothHeadsetTracker
{
	private BluetoothHeadset headset;
	private List connectedDevices;
	private boolean audioConnected;
	private String connectedDeviceName;
	private String telecomEndpointName;
	private PhoneApplication app = null;


	/**
	 * Removes only the first entry whose address matches. With no list or a null address, nothing
	 * changes.
	 */
	private void removeDevice (BluetoothDevice device)
	{
		if (connectedDevices == null)
			return;

		String address = device.getAddress ();
		if (address == null)
			return;

		Iterator it = connectedDevices.iterator ();
		while (it.hasNext ()) {
			if (address.equals (((BluetoothDevice)it.next ()).getAddress ())) {
				it.remove ();
				break;
			}
		}
	}


	/**
	 * Creates the list on first use and ignores a device whose address is null or already listed.
	 */
	private void addDevice (BluetoothDevice newDevice)
	{
		if (connectedDevices == null)
			connectedDevices = new ArrayList ();

		String address = newDevice.getAddress ();
		if (address == null)
			return;

		Iterator it = connectedDevices.iterator ();
		while (it.hasNext ()) {
			if (address.equals (((BluetoothDevice)it.next ()).getAddress ()))
				return;
		}

		connectedDevices.add (newDevice);
	}


	static boolean isBluetoothEnabled ()
	{
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter ();
		return ((btAdapter != null) && btAdapter.isEnabled ());
	}


	/**
	 * Any exception from getName, as well as a null name, yields defaultName.
	 */
	private static String deviceName (BluetoothDevice device, String defaultName)
	{
		String s = null;
		try {
			s = device.getName ();
		}
		catch (Exception ex) {
		}
		return ((s != null) ? s : defaultName);
	}


	void updateTelecomEndpoints (List endpoints)
	{
		// Below API 34 the previous endpoint name is kept. Otherwise it is reset and then set to
		// the first Bluetooth endpoint's name, staying null when there is none.
		if (Build.VERSION.SDK_INT < 34)
			return;

		telecomEndpointName = null;
		for (Iterator it = endpoints.iterator (); it.hasNext (); ) {
			CallEndpoint ep = (CallEndpoint) it.next ();
			if ((ep == null) || (ep.getEndpointType () != CallEndpoint.TYPE_BLUETOOTH))
				continue;
			telecomEndpointName = ep.getEndpointName ().toString ();
			break;
		}
	}


	boolean hasConnectedDevice ()
	{
		// Counts as connected when a headset is listed or telecom reported a Bluetooth endpoint.
		return (((connectedDevices != null) && (!connectedDevices.isEmpty ())) ||
			(telecomEndpointName != null));
	}


	String getActiveDeviceName ()
	{
		// The name from the latest audio-connected broadcast wins over the telecom endpoint name.
		if (connectedDeviceName != null)
			return (connectedDeviceName);
		return (telecomEndpointName);
	}


	private final BroadcastReceiver receiver = new BroadcastReceiver () {
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();

			if (action.equals (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
				int state = intent.getIntExtra (BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
				BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra (BluetoothDevice.EXTRA_DEVICE);
				// Only the fully connected and disconnected audio states are handled; intermediate
				// states return without notifying the app.
				if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
					connectedDeviceName = deviceName (device, null);
					Log.v ("BluetoothManager", "Audio Connected (" + ((connectedDeviceName != null) ? connectedDeviceName : "Unknown device") + ")");
					audioConnected = true;
				}
				else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
					Log.v ("BluetoothManager", "Audio Disconnected (" + deviceName (device, "Unknown device") + ")");
					audioConnected = false;
					connectedDeviceName = null;
				}
				else
					return;

				app.onBluetoothAudioStateChanged (audioConnected);
				return;
			}

			if (action.equals (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
				int state = intent.getIntExtra (BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
				BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra (BluetoothDevice.EXTRA_DEVICE);
				// Connecting and disconnecting states fall to the final return, so the app is told
				// only about completed changes.
				if (state == BluetoothHeadset.STATE_CONNECTED) {
					Log.v ("BluetoothManager", "Device Connected (name=" + deviceName (device, "Unknown device") + " addr=" + device.getAddress () + ")");
					addDevice (device);
				}
				else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
					Log.v ("BluetoothManager", "Device Disconnected (name=" + deviceName (device, "Unknown device") + " addr=" + device.getAddress () + ")");
					removeDevice (device);
				}
				else
					return;

				app.onBluetoothDevicesChanged ();
			}
		}
	};


	void start (PhoneApplication _app)
	{
		app = _app;
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter ();

		BluetoothProfile.ServiceListener btListener = new BluetoothProfile.ServiceListener() {
			@Override
			public void onServiceConnected (int profile, BluetoothProfile proxy) {
				if (profile != BluetoothProfile.HEADSET)
					return;

				headset = (BluetoothHeadset) proxy;
				app.registerReceiver (receiver, new IntentFilter (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
				IntentFilter ff = new IntentFilter (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
				// Maximum priority puts this registration ahead of lower-priority receivers of the
				// same broadcast.
				ff.setPriority (Integer.MAX_VALUE);
				app.registerReceiver (receiver, ff);
				try {
					// Replaces any list built so far with the devices the proxy reports as
					// connected. A failure while querying or logging is ignored.
					connectedDevices = headset.getDevicesMatchingConnectionStates (new int[] { BluetoothProfile.STATE_CONNECTED });
					for (Iterator it = connectedDevices.iterator (); it.hasNext (); )
						Log.v ("BluetoothManager", "Connected device " + ((BluetoothDevice)it.next ()).getName ());
				}
				catch (Exception ex) {
				}
				app.onBluetoothDevicesChanged ();
			}

			@Override
			public void onServiceDisconnected (int profile) {
				if (profile != BluetoothProfile.HEADSET)
					return;

				headset = null;
				try {
					// Unregistering once drops both filters registered for the receiver. The
					// exception for a receiver that is not registered is ignored.
					app.unregisterReceiver (receiver);
				}
				catch (IllegalArgumentException ex) {
				}
				if (connectedDevices != null)
					connectedDevices.clear ();
				audioConnected = false;
				app.onBluetoothDevicesChanged ();
			}
		};
		// Without an adapter no proxy is requested, so no listener callbacks or broadcasts ever
		// arrive.
		if (btAdapter != null)
			btAdapter.getProfileProxy (app, btListener, BluetoothProfile.HEADSET);
	}
}
