package fi.valvotix.fora;

import android.util.Log;

import fi.valvotix.sensors.Observation;
import fi.valvotix.sensors.util.LittleEndian;

import java.util.ArrayList;

/**
 * Command that reads a range of records from a device and then informs a sink.
 */
abstract class ReadRecords extends Command {
	private static final int CMD_READ_TIME_AND_TYPE = 0x25;
	private static final int CMD_READ_RECORD = 0x26;

	protected long replyToId;
	private SinkWithObservations sink;
	protected ArrayList<Observation> observations = new ArrayList<Observation>();
	private String clientId;
	private long timestamp;
	private int index;
	private int type;
	private int end;

	/**
	 * Creates a new ReadRecords command that will read all the records from
	 * start to end inclusive. Records start from 0.
	 * 
	 * @param sink
	 *            To be informed of fetched observations.
	 * @param foraMessenger
	 *            To send bytes to the device.
	 * @param clientId
	 *            Unique id for a sink, used when informing the sink about
	 *            readings.
	 * @param msgId
	 *            Id of the message that started this command, used when
	 *            informing the sink about readings.
	 * @param start
	 *            The index of the first record
	 * @param end
	 *            The index of the last record to read
	 */
	public ReadRecords(SinkWithObservations sink,
			ForaMessenger foraMessenger, String clientId, long msgId, int start,
			int end) {
		super(foraMessenger);
		this.sink = sink;
		this.clientId = clientId;
		this.end = end;
		this.replyToId = msgId;
		this.index = start;
	}

	@Override
	public byte[] process(byte[] incoming) {
		Log.v(TAG, "process, step " + step);
		// Each call handles the reply to the previous request and returns the next request. Step 0
		// asks for the time and type of the record at index. Step 1 keeps them and asks for the
		// record itself. Step 2 parses the record and moves on.
		switch (step++) {
			case 0:
				return getTimeAndTypeCommand(0, index);
			case 1:
				this.timestamp = getTimestamp(incoming);
				this.type = getType(incoming);
				return getReadRecordCommand(0, index);
			case 2:
				addObservations(timestamp, type, incoming);
				index++;
				// At least one record is always read, even when start is greater than end.
				// Returning null ends the command after the whole list goes to the sink.
				if (index > end) {
					sink.returnObservations(clientId, replyToId, observations);
					return null;
				} else {
					// The switch has already moved step to 3, so it is reset here. The next reply
					// is then parsed as a time-and-type reply, not rejected by the default branch.
					step = 1;
					return getTimeAndTypeCommand(0, index);
				}
			default:
				throw new RuntimeException("shouldn't happen");
		}
	}

	/**
	 * Reads the type flag of a record from the word at byte offset 4 of the
	 * message.
	 * 
	 * @param response
	 *            The message.
	 * @return Bit 7 of that word, either 1 or 0.
	 */
	public static int getType(byte[] response) {
		final int word = LittleEndian.readUnsignedWord(DATA_2_BYTE, response);
		// Only bit 7 is kept. For example, a word of 0x0085 gives 1 and 0x0005 gives 0.
		return (word&0x80)>>>7;
	}

	/**
	 * Create a byte array representing a fora command for reading the time and
	 * type of a record.
	 * 
	 * @param user
	 *            The user that owns the requested records.
	 * @param record
	 *            The zero indexed position of the record.
	 * @return The command for reading.
	 */
	public static byte[] getTimeAndTypeCommand(int user, int record) {
		byte[] cmd = getCommandMessage(CMD_READ_TIME_AND_TYPE, 0, 0, user, 0);
		// The record index goes into a little-endian word at byte offset 2.
		LittleEndian.writeWord(record, DATA_0_BYTE, cmd);
		// The checksum is computed last, after the index is written, and stored in byte 7.
		cmd[CHECKSUM_BYTE] = getChecksum(cmd);
		return cmd;
	}

	/**
	 * Create a byte array representing a fora record reading command.
	 * 
	 * @param user
	 *            The user that owns the requested record.
	 * @param record
	 *            The zero indexed position of the record.
	 * @return The command for reading a record.
	 */
	public static byte[] getReadRecordCommand(int user, int record) {
		byte[] cmd = getCommandMessage(CMD_READ_RECORD, 0, 0, user, 0);
		LittleEndian.writeWord(record, DATA_0_BYTE, cmd);
		cmd[CHECKSUM_BYTE] = getChecksum(cmd);
		return cmd;
	}

	/**
	 * Add the observations reported in the given device response.
	 * 
	 * @param timestamp
	 *            The timestamp of the reading(s)
	 * @param type
	 *            The type of the reading(s).
	 * @param response
	 *            The message from the device.
	 */
	protected abstract void addObservations(long timestamp, int type,
			byte[] response);

}
