package fi.valvotix.fora;

import android.util.Log;

import fi.valvotix.sensors.bluetooth.PersistentBluetoothConnectivityThread;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Runs queued commands one at a time over the messenger set through setForaMessenger.
 */
public abstract class CommandedConnectivityThread extends PersistentBluetoothConnectivityThread {

	private ForaMessenger foraMessenger;

	// lock for realising the functionality on command queue
	// shared lock in other words
	// and to avoid deadlock this lock of course released
	// before command is executed
	Object monitor = new Object();

	ArrayList<Command> commandQueue = new ArrayList<Command>();

	public CommandedConnectivityThread(int sensorPeriodMillis,
					int waitShortly,
					int waitLong) {
		super(sensorPeriodMillis, waitShortly, waitLong);
	}

	/**
	 * Runs at most one command per call. With an empty queue it waits for addCommand's notify and
	 * returns without running anything, so the caller can check for termination first.
	 */
	protected void read() throws IOException, InterruptedException {
		Command cmd;
		synchronized (monitor) {
			if (commandQueue.size() == 0) {
				Log.v(TAG, "waiting ");
				// wait for new command
				monitor.wait();
				
				// and exit to avoid starvations
				// and check if we should terminate
				return;
			}
			cmd = commandQueue.remove(0);
		}

		byte[] msg = cmd.process();
		Log.d(TAG, "first command: " + Command.getStringMessage(msg));
		// Same exchange as Command.call(): send, hand the reply to process(), stop on null.
		while (true) {
			byte[] response = foraMessenger.send(msg);
			Log.d(TAG, "response: " + Command.getStringMessage(response));

			msg = cmd.process(response);

			Log.d(TAG, "next command: " + (msg != null ? Command.getStringMessage(msg) : null));
			if (msg == null) {
				break;
			}
		}
	}

	public Object getMonitor() {
		return monitor;
	}

	/**
	 * The notify happens under the monitor, so a thread waiting in read() wakes and returns.
	 */
	public void addCommand(Command cmd) {
		synchronized (monitor) {
			commandQueue.add(cmd);
			monitor.notify();
		}
	}

	public ForaMessenger getForaMessenger() {
		return foraMessenger;
	}

	public void setForaMessenger(ForaMessenger foraMessenger) {
		this.foraMessenger = foraMessenger;
	}
}
