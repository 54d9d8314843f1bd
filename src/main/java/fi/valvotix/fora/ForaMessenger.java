/*
 * Exchanges fixed 8-byte frames with a Fora device over a pair of streams. send writes a frame and
 * waits for a valid reply, writing it again after resend requests or checksum failures.
 * readResponse blocks until a full frame arrives.
 */
package fi.valvotix.fora;

import fi.valvotix.sensors.util.ThreadUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ForaMessenger {
	protected static final int MESSAGE_LENGTH = 8;

	private static final int ACK_ENTERING_COMMUNICATION = 0x54;

	protected InputStream inputStream;
	protected OutputStream outputStream;

	// responses indexes
	private final int CMD_BYTE = 1;
	private final int CHECKSUM_BYTE = 7;

	public ForaMessenger(InputStream inputStream, OutputStream outputStream) {
		this.inputStream = inputStream;
		this.outputStream = outputStream;
	}

	private byte calculateChecksum(byte[] msg) {
		byte sum = 0;
		for (int i = 0; i < CHECKSUM_BYTE; i++) {
			sum += msg[i];
		}
		return sum;
	}

	private boolean isResendRequest(byte[] incomingMsg) {
		// A reply whose command byte is 0xE0 or 0x54 causes the frame to be written again.
		if (incomingMsg[CMD_BYTE] == (byte) 0xE0 || incomingMsg[CMD_BYTE] == ACK_ENTERING_COMMUNICATION) {
			return true;
		}
		return false;
	}

	public byte[] send(byte[] outgoingMsg) throws IOException, InterruptedException {
		byte[] incomingMsg = new byte[MESSAGE_LENGTH];

		int missedCount = 0;
		do {
			// Counts a 0x54 reply from the previous pass, and the zeroed first buffer never
			// counts. A 0x54 reply followed by a valid one gives missedCount 1, so one extra reply
			// is read and dropped below.
			if (incomingMsg[CMD_BYTE] == ACK_ENTERING_COMMUNICATION) {
				missedCount++;
			}
			outputStream.write(outgoingMsg);
			incomingMsg = readResponse();
		} while (isResendRequest(incomingMsg)
						|| incomingMsg[CHECKSUM_BYTE] != calculateChecksum(incomingMsg));
		
		// send old one (we lost our responses because ack 0x54's)
		byte[] result = new byte[MESSAGE_LENGTH];
		System.arraycopy(incomingMsg, 0, result, 0, MESSAGE_LENGTH);

		// drain the reponses
		while (missedCount-- > 0) {
			incomingMsg = readResponse();
		}

		return result;
	}

	protected byte[] readResponse() throws IOException, InterruptedException {
		byte[] incomingMsg = new byte[MESSAGE_LENGTH];
		int read = 0;
		while (read < MESSAGE_LENGTH) {
			// throw early than later
			ThreadUtil.throwIfInterruped();

			// read may return fewer bytes than asked, so the loop fills the frame piece by piece.
			int count = inputStream.read(incomingMsg, read, MESSAGE_LENGTH - read);
			// end of stream, the message can't be completed
			if (count < 0) {
				throw new EOFException("stream closed");
			}
			read += count;
		}
		return incomingMsg;
	}
}
