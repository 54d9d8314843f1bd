/*
 * Turns connect and disconnect requests into tasks on SinkService's single background thread, so
 * the blocking Bluetooth connect never runs on the main looper that delivered the request. A
 * connect opens an RFCOMM socket to the given address, stores it in the shared ConnectionDetails,
 * then calls onConnect, which broadcasts status 2 to every client. A disconnect closes the stored
 * socket and leaves the reply to the subclass's onDisconnect. Both run on the same thread, so a
 * disconnect queued after a connect sees whatever socket that connect stored.
 */
package fi.valvotix.sensors;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * A sink that drives a sensor over a Bluetooth serial link. Message 100 connects to the device
 * under "address", message 101 disconnects; clients hear the link's status as message 102.
 */
public abstract class SensorSinkService extends SinkService {

	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final ConnectionDetails connection = new ConnectionDetails();

	public ConnectionDetails getConnection() {
		return connection;
	}

	@Override
	protected void onReceivedMessage(Message msg, String clientId, final long msgId) {
		switch (msg.what) {
		case 100:
			final String address = msg.getData().getString("address");
			addTask(new Callable<Void>() {

				@Override
				public Void call() throws IOException, InterruptedException {
					Log.d(TAG, "connect " + address);
					BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
									.createRfcommSocketToServiceRecord(SERIAL_PORT);
					// connect blocks until the link is up. If it throws, the task ends here: no
					// socket is stored, onConnect isn't called and clients hear no status, because
					// addTask only logs the exception.
					socket.connect();
					// This is stored before onConnect, so code that polls getSocket, such as
					// SinkClient.connect, can reach the socket once the link is open.
					connection.socket = socket;
					onConnect(msgId);
					return null;
				}
			});
			break;
		case 101:
			addTask(new Callable<Void>() {

				@Override
				public Void call() throws IOException {
					Log.d(TAG, "disconnect");
					// The field is null until a connect has succeeded.
					if (connection.socket != null) {
						connection.socket.close();
					}
					onDisconnect(msgId);
					return null;
				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * Called on the task thread once the link is open.
	 */
	protected void onConnect(long replyToMsgId) throws IOException, InterruptedException {
		broadcastConnectionStatus(2, replyToMsgId);
	}

	/**
	 * Called on the task thread once the link is closed.
	 */
	protected abstract void onDisconnect(long replyToMsgId);

	/**
	 * Records the status and sends it to every known client as message 102, with the request's
	 * id under "reply msg id".
	 */
	protected void broadcastConnectionStatus(int status, long replyToMsgId) {
		// The status is recorded before any client is told, so a client that calls getStatus after
		// hearing 102 sees the new value.
		connection.status = status;
		ArrayList<String> ids;
		// The ids are copied under the lock and sent outside it, because the main looper may add
		// clients while this loop runs, and send takes the same lock for each client.
		synchronized (clients) {
			ids = new ArrayList<String>(clients.keySet());
		}
		for (String clientId : ids) {
			Bundle data = new Bundle();
			data.putLong("reply msg id", replyToMsgId);
			// A fresh Message is built for each client, because a Message can be sent only once;
			// arg1 carries the status. It is sent as non-persistent, so a client that is
			// unreachable now never gets it.
			Message msg = Message.obtain(null, 102, status, 0);
			msg.setData(data);
			send(clientId, false, msg);
		}
	}
}
