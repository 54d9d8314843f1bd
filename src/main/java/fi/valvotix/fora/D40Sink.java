/*
 * Android sink service for a Fora D40 meter. onConnect opens a ForaMessenger on the Bluetooth
 * socket and schedules a task that queues the same PingCommand every 5000 ms; onDisconnect cancels
 * it. Incoming 120 and 122 messages become NumberOfRecordsCommand and D40ReadRecords tasks, and
 * every message then goes to the base service. D40ReadRecords turns record frames into blood
 * pressure, pulse or glucose observations, which returnObservations sends in a 123 message.
 */
package fi.valvotix.fora;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import fi.valvotix.sensors.ConnectionDetails;
import fi.valvotix.sensors.Observation;
import fi.valvotix.sensors.SensorSinkService;
import fi.valvotix.sensors.TypeFilter;
import fi.valvotix.sensors.util.LittleEndian;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class D40Sink extends SensorSinkService implements SinkWithObservations {

	public class D40ReadRecords extends ReadRecords {

		/**
		 * Flags set by setTypeFilter; each decides whether its observation type is added.
		 */
		private boolean bloodPressure;

		private boolean pulse;

		private boolean glucose;

		public D40ReadRecords(SinkWithObservations sink, ForaMessenger foraMessenger,
						String clientId, long msgId, int start, int end) {
			super(sink, foraMessenger, clientId, msgId, start, end);
			this.replyToId = msgId;
		}

		public void setTypeFilter(boolean bloodPressure, boolean pulse, boolean glucose) {
			this.bloodPressure = bloodPressure;
			this.pulse = pulse;
			this.glucose = glucose;
		}

		protected void addObservations(long timestamp, int type, byte[] response) {
			// Type 1 frames carry systolic in the DATA_0 byte, diastolic in DATA_2 and pulse in
			// DATA_3; any other type is read as glucose.
			if (type == 1) // blood pressure record
			{
				int _sys_blood_pressure = LittleEndian.readUnsignedByte(DATA_0_BYTE, response);
				int _dia_blood_pressure = LittleEndian.readUnsignedByte(DATA_2_BYTE, response);
				int _pulse = LittleEndian.readUnsignedByte(DATA_3_BYTE, response);

				addObservations(timestamp, _sys_blood_pressure, _dia_blood_pressure, _pulse);
			}
			else {
				int bloodGlucoseNoteByte = LittleEndian.readUnsignedByte(DATA_3_BYTE, response);
				// Only the low two bits of the DATA_3 byte are kept as the glucose note, so 0x06
				// gives 2.
				int bloodGlucoseNote = bloodGlucoseNoteByte & 0x03;

				int bloodGlucose = LittleEndian.readUnsignedWord(DATA_0_BYTE, response);

				addObservations(timestamp, bloodGlucose, bloodGlucoseNote);
			}
		}

		// should unify with strategy pattern?
		public void addObservations(long time, int systolic, int diastolic, int pulse) {
			if (bloodPressure) {
				// Blood pressure is observation type 3, stored as two little-endian ints with
				// systolic at offset 0 and diastolic at offset 4.
				byte[] buffer = new byte[8];
				LittleEndian.writeInt(systolic, buffer, 0);
				LittleEndian.writeInt(diastolic, buffer, 4);
				observations.add(new Observation(3L, time, buffer));
			}
			if (this.pulse) {
				// Pulse is type 2, with the value in the first four bytes.
				byte[] buffer = new byte[8];
				LittleEndian.writeInt(pulse, buffer, 0);
				observations.add(new Observation(2L, time, buffer));
			}
		}

		public void addObservations(long time, int level, int type) {
			if (!glucose) {
				return;
			}

			// Glucose is type 1, with the level at offset 0 and the note at offset 4.
			byte[] buffer = new byte[8];
			LittleEndian.writeInt(level, buffer, 0);
			LittleEndian.writeInt(type, buffer, 4);

			observations.add(new Observation(1L, time, buffer));
		}
	}

	public static final String ACTION = D40Sink.class.getName();

	/**
	 * Interval for NumberOfRecords command
	 * 
	 * Should be lightweight
	 */
	public static final int SENSOR_PING_PERIODS = 5000;

	Handler timerHandler = null;

	private ForaMessenger foraMessenger;

	private Timer timer;

	private PingCommand pingCommand = null;

	public String getDriverAction() {
		return ACTION;
	}

	@Override
	public void onConnect(long replyToMsgId) throws IOException, InterruptedException {

		Log.d(TAG, "onConnect");
		ConnectionDetails conn = getConnection();
		foraMessenger = new ForaMessenger(conn.getSocket().getInputStream(), conn.getSocket()
						.getOutputStream());
		// Every timer tick reuses this single PingCommand, which resets its own step after each
		// run.
		pingCommand = new PingCommand(this, foraMessenger);
		super.onConnect(replyToMsgId);

		timer = new Timer();
		TimerTask pingTask = new TimerTask() {

			@Override
			public void run() {
				addTask(pingCommand);
			}
		};
		// The first ping comes after 5000 ms, then one every 5000 ms until onDisconnect cancels
		// the timer.
		timer.schedule(pingTask, SENSOR_PING_PERIODS, SENSOR_PING_PERIODS);
	}

	protected void onDisconnect(long replyToMsgId) {

		Log.d(TAG, "Disconnect");
		if (timer != null) {
			timer.cancel();
		}

		// Clearing the messenger makes later 120 and 122 requests fail the check in
		// onReceivedMessage.
		foraMessenger = null;
		broadcastConnectionStatus(3, replyToMsgId);
	}

	@Override
	protected void onReceivedMessage(Message msg, String clientId, long msgId) {
		Log.d(TAG, "onReceivedMessage " + msg.what);

		int status = getConnection().getStatus();
		switch (msg.what) {

		case 120:
			// command vs. query
			// shouldn't happen
			if (status != 2 || foraMessenger == null) {
				// Requests are accepted only while the connection status is 2 and a messenger
				// exists; otherwise this throws.
				throw new RuntimeException("shouldn't happen: " + status);
			}

			NumberOfRecordsCommand command =
					new NumberOfRecordsCommand(this, foraMessenger, clientId, msgId);
			command.setPrefix(TAG + "+");
			this.addTask(command);
			break;
		case 122:
			// command vs. query
			// shouldn't happen
			if (status != 2 || foraMessenger == null) {
				throw new RuntimeException("shouldn't happen: " + status);
			}

			D40ReadRecords cmd =
							new D40ReadRecords(this, foraMessenger, clientId, msgId, msg.arg1,
											msg.arg2);
			// record and set type type filters
			TypeFilter filter = (TypeFilter) msg.getData().get("data types");
			// Maps the requested type ids onto the read command's flags: 3 for blood pressure, 1
			// for glucose and 2 for pulse.
			boolean bloodPressure = filter.has(3L);
			boolean glucose = filter.has(1L);
			boolean pulse = filter.has(2L);
			cmd.setTypeFilter(bloodPressure, pulse, glucose);
			cmd.setPrefix(TAG + "+");
			this.addTask(cmd);
			break;

		default:
			break;
		}

		// Every message, whether handled here or not, also goes to the base service.
		super.onReceivedMessage(msg, clientId, msgId);
	}

	@Override
	public void returnObservations(String clientId, long replyToId,
					ArrayList<Observation> observations) {
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("observations", observations);
		// The request's id goes under "reply msg id" so the reply can be matched to its request;
		// D40CachedSink relies on this key.
		bundle.putLong("reply msg id", replyToId);

		Message msg = Message.obtain(null, 123);
		msg.what = 123;
		msg.setData(bundle);

		send(clientId, true, msg);
	}
}
