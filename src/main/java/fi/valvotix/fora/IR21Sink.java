/*
 * Android sink service for a Fora IR21 thermometer. onConnect wraps the Bluetooth socket in a
 * ForaIR21Messenger, runs its handshake and only then broadcasts status 2. Incoming 120 and 122
 * messages are queued as NumberOfRecordsCommand and IR21ReadRecords tasks, and every message then
 * goes on to the base service. IR21ReadRecords turns each record into temperature and ambient
 * observations, which returnObservations sends back in a 123 message.
 */
package fi.valvotix.fora;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import fi.valvotix.sensors.ConnectionDetails;
import fi.valvotix.sensors.Observation;
import fi.valvotix.sensors.SensorSinkService;
import fi.valvotix.sensors.TypeFilter;
import fi.valvotix.sensors.util.LittleEndian;

import java.io.IOException;
import java.util.ArrayList;

public class IR21Sink extends SensorSinkService implements SinkWithObservations {

	public class IR21ReadRecords extends ReadRecords {

		private boolean temperature;

		private boolean ambient;

		public IR21ReadRecords(SinkWithObservations sink, ForaMessenger foraMessenger,
						String clientId, long msgId, int start, int end) {
			super(sink, foraMessenger, clientId, msgId, start, end);
		}

		public void setTypesFilter(boolean temperature, boolean ambient) {
			this.temperature = temperature;
			this.ambient = ambient;
		}

		protected void addObservations(long timestamp, int type, byte[] response) {
			// Both words are tenths, so a raw 365 becomes 36.5. The type argument is not used, so
			// every record yields both readings before filtering.
			float temperature = LittleEndian.readUnsignedWord(DATA_0_BYTE, response) / 10.0f;
			float ambient = LittleEndian.readUnsignedWord(DATA_2_BYTE, response) / 10.0f;

			// Temperature is observation type 5 and ambient is type 6, each stored as a
			// little-endian float at offset 0 of an 8-byte buffer.
			if (this.temperature) {
				byte[] buffer = new byte[8];
				LittleEndian.writeFloat(temperature, buffer, 0);
				observations.add(new Observation(5L, timestamp, buffer));
			}

			if (this.ambient) {
				byte[] buffer = new byte[8];
				LittleEndian.writeFloat(ambient, buffer, 0);
				observations.add(new Observation(6L, timestamp, buffer));
			}
		}
	}

	public static final String ACTION = IR21Sink.class.getName();

	private ForaIR21Messenger foraMessenger;

	public String getDriverAction() {
		return ACTION;
	}

	@Override
	protected void onConnect(long replyToMsgId) throws IOException, InterruptedException {
		Log.d(TAG, "Connect");
		ConnectionDetails conn = getConnection();
		BluetoothSocket socket = conn.getSocket();

		// Initialize the inputstream and outputstream
		foraMessenger =
						new ForaIR21Messenger(TAG, socket.getInputStream(), socket.getOutputStream());
		foraMessenger.establishCommunication();

		// Broadcast only after the handshake returns; if the handshake throws, no status is sent
		// here.
		broadcastConnectionStatus(2, replyToMsgId);
	}

	protected void onDisconnect(long replyToMsgId) {
		Log.d(TAG, "Disconnect");
		broadcastConnectionStatus(3, replyToMsgId);
	}

	@Override
	protected void onReceivedMessage(Message msg, String clientId, long msgId) {
		Log.d(TAG, "onReceivedMessage " + clientId);

		Bundle b = msg.getData();
		switch (msg.what) {
		// Unlike D40Sink, requests here are queued without checking the connection status or the
		// messenger.
		case 120:
			// add new task
			this.addTask(new NumberOfRecordsCommand(this, foraMessenger, clientId, msgId));
			break;
		case 122:
			IR21ReadRecords cmd =
							new IR21ReadRecords(this, foraMessenger, clientId, msgId, msg.arg1,
											msg.arg2);
			// record and set type type filters
			TypeFilter filter = (TypeFilter) b.get("data types");
			// Maps requested type ids 5 and 6 onto the command's temperature and ambient flags.
			boolean searchForTemperature = filter.has(5L);
			boolean searchForAmbient = filter.has(6L);
			cmd.setTypesFilter(searchForTemperature, searchForAmbient);
			this.addTask(cmd);
			break;
		default:
			break;
		}

		super.onReceivedMessage(msg, clientId, msgId);
	}

	@Override
	public void returnObservations(String clientId, long replyToId,
					ArrayList<Observation> observations) {

		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("observations", observations);
		bundle.putLong("reply msg id", replyToId);

		Message msg = Message.obtain(null, 123);
		msg.what = 123;
		msg.setData(bundle);

		send(clientId, true, msg);
	}
}
