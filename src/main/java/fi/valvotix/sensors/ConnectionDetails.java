/*
 * Holds the socket a sink opened and the status it last broadcast; both are volatile because a
 * background task writes them while other threads read them.
 */
package fi.valvotix.sensors;

import android.bluetooth.BluetoothSocket;

/**
 * A sink's Bluetooth link. Status 2 while connected, 3 after a disconnect, 0 before the first
 * connect.
 */
public class ConnectionDetails {

	volatile BluetoothSocket socket;

	volatile int status;

	public BluetoothSocket getSocket() {
		return socket;
	}

	public int getStatus() {
		return status;
	}
}
