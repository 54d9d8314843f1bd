/*
 * Runs a request/response exchange with a Fora meter through a ForaMessenger. Subclasses implement
 * process(byte[]) as a state machine on step. process() yields the first 8-byte frame, each reply
 * passed back yields the next frame, and null ends the exchange. call() runs that loop. Static
 * helpers build checksummed frames, print frames as hex and decode record timestamps using one
 * shared Calendar.
 */
package fi.valvotix.fora;

import android.util.Log;

import fi.valvotix.sensors.util.LittleEndian;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.apache.commons.lang.time.DateUtils;

/**
 *
 * Execute command against fora d40
 * 
 */
abstract class Command implements Callable<Void> {

	// message format
	protected static final int MESSAGE_LENGTH = 8;
	protected static final byte MESSAGE_START_BYTE = 0x51;
	protected static final byte CMD_STOP_BYTE = (byte) 0xA3;
	protected static final int BEGINNING_BYTE = 0;
	protected static final int CMD_BYTE = 1;
	protected static final int DATA_0_BYTE = 2;
	protected static final int DATA_1_BYTE = 3;
	protected static final int DATA_2_BYTE = 4;
	protected static final int DATA_3_BYTE = 5;
	protected static final int STOP_BYTE = 6;
	protected static final int CHECKSUM_BYTE = 7;

	// cached calendar instance
	static final Calendar calendar = Calendar.getInstance();

	protected final String TAG = getClass().getSimpleName();

	protected ForaMessenger foraMessenger;

	public Command(ForaMessenger fora) {
		foraMessenger = fora;
	}

	/**
	 * Counts process calls for subclass state machines; resetStepCount sets it back to 0 so an
	 * instance can run again.
	 */
	int step = 0;

	private String prefix;

	/**
	 * Process without any incoming message
	 * 
	 * @return outcoming message if exist otherwise null
	 */
	public byte[] process() {
		return process(null);
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Process incoming message and return response if it exists
	 * 
	 * @param  incoming message
	 * 
	 * @return outcoming message if exist otherwise null
	 */
	public abstract byte[] process(byte[] incoming);

	protected static byte getChecksum(byte[] msg) {
		byte sum = 0;
		// Byte addition wraps, keeping the low 8 bits of the sum of bytes 0-6, so 0x51 + 0x2B +
		// 0xA3 gives 0x1F.
		for (int i = 0; i < CHECKSUM_BYTE; i++) {
			sum += msg[i];
		}
		return sum;
	}

	public static byte[] getCommandMessage(int cmd, int b1, int b2, int b3, int b4) {
		return new byte[] { MESSAGE_START_BYTE, (byte) cmd, (byte) b1, (byte) b2, (byte) b3, (byte) b4,
				CMD_STOP_BYTE, (byte) (MESSAGE_START_BYTE + cmd + b1 + b2 + b3 + b4 + CMD_STOP_BYTE) };
	}

	public static String getStringMessage(byte[] message) {
		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < message.length; i++) {
			// Bytes print as unpadded hex, so 0x05 appears as 5; the substring then drops the
			// final colon.
			builder.append(String.format("%x:", message[i]));
		}
		return builder.substring(0, builder.length() - 1);
	}

	public static long getTimestamp(byte[] response) {
		int word1 = LittleEndian.readUnsignedWord(DATA_0_BYTE, response);
		// Bits 9-15 hold years after 2000, bits 5-8 the 1-based month and bits 0-4 the day; a low
		// byte of 0x4F with bit 8 clear gives month 2, day 15.
		int year = 2000 + ((word1 & 0xFF00) >>> 9);
		int month = (word1 & 0x01E0) >>> 5;
		int day = word1 & 0x001F;

		int word2 = LittleEndian.readUnsignedWord(DATA_2_BYTE, response);
		int hour = (word2 & 0x1F00) >> 8;
		int minutes = word2 & 0x003F;

		// WARNING this isn't thread-safe
		calendar.set(Calendar.MINUTE, minutes);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.DATE, day);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.YEAR, year);

		// Seconds and milliseconds keep stale values from the shared calendar, and truncating
		// zeroes them.
		Calendar result = DateUtils.truncate(calendar, Calendar.MINUTE);
		return result.getTimeInMillis();
	}

	public void resetStepCount() {
		step = 0;
	}

	@Override
	public Void call() throws IOException, InterruptedException {
		Log.d(prefix + TAG, "call()");

		byte[] msg = process();
		Log.d(TAG, "first command: " + getStringMessage(msg));

		while (true) {
			byte[] response = foraMessenger.send(msg);
			Log.d(TAG, "response: " + getStringMessage(response));

			// Returning null here ends the exchange; any other frame is sent on the next pass.
			msg = process(response);

			Log.d(TAG, "next command: " + (msg != null ? getStringMessage(msg) : null));
			if (msg == null) {
				break;
			}
		}

		return null;
	}
}
