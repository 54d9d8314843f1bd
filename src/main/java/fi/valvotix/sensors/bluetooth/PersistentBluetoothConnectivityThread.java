/*
 * Runs a subclass's connect and read in a retry loop. An IOException from connect waits waitLong
 * and tries again. An IOException from read waits waitShortly and goes back to connect. The inner
 * read loop ends only by an exception. An InterruptedException from any sleep, connect or read
 * leaves both loops and ends run.
 */
package fi.valvotix.sensors.bluetooth;

import android.util.Log;

import java.io.IOException;

/**
 * Keeps a link to a sensor: connects, then reads again and again, sensorPeriodMillis apart. After
 * a failed read it waits waitShortly and connects again; after a failed connect it waits waitLong
 * and tries again. An interrupt ends the thread.
 */
public abstract class PersistentBluetoothConnectivityThread extends Thread {

	protected final String TAG = getClass().getSimpleName();

	private final int sensorPeriodMillis;

	private final int waitShortly;

	private final int waitLong;

	public PersistentBluetoothConnectivityThread(int sensorPeriodMillis, int waitShortly, int waitLong) {
		this.sensorPeriodMillis = sensorPeriodMillis;
		this.waitShortly = waitShortly;
		this.waitLong = waitLong;
	}

	/**
	 * Opens the link.
	 */
	protected abstract void connect() throws IOException, InterruptedException;

	/**
	 * One exchange over the link.
	 */
	protected abstract void read() throws IOException, InterruptedException;

	@Override
	public void run() {
		try {
			while (true) {
				try {
					connect();
				}
				catch (IOException e) {
					Log.w(TAG, "connect failed", e);
					// continue skips the read loop, which needs an open link.
					Thread.sleep(waitLong);
					continue;
				}
				try {
					while (true) {
						read();
						// The wait comes after each read, so the first read follows connect at
						// once.
						Thread.sleep(sensorPeriodMillis);
					}
				}
				catch (IOException e) {
					Log.w(TAG, "read failed", e);
					Thread.sleep(waitShortly);
				}
			}
		}
		catch (InterruptedException e) {
			Log.d(TAG, "interrupted");
		}
	}
}
