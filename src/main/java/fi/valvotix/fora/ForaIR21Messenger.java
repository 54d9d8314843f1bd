/*
 * Extends ForaMessenger with a handshake that is run once after connecting to an IR21 thermometer,
 * using the same 8-byte frame format.
 */
package fi.valvotix.fora;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ForaIR21Messenger extends ForaMessenger {

	private String tag;

	public ForaIR21Messenger(String tag, InputStream inputStream, OutputStream outputStream) {
		super(inputStream, outputStream);
		this.tag = tag;
	}

	public void establishCommunication() throws IOException, InterruptedException {
		Log.d(tag, "establishCommunication");

		byte[] outgoingMsg = Command.getCommandMessage(NumberOfRecordsCommand.CMD_READ_RECORDS_NUMBER,
						0x00, 0x0, 0x0, 0x0);

		// Writes the record-count frame three times, one second apart, then reads and discards two
		// replies before normal sends begin.
		outputStream.write(outgoingMsg);
		Thread.sleep(1000);
		outputStream.write(outgoingMsg);
		Thread.sleep(1000);
		outputStream.write(outgoingMsg);
		Thread.sleep(1000);

		Log.d(tag, "send requests");
		byte[] incomingMsg = readResponse();
		Log.v(tag, "skipped first: " + Command.getStringMessage(incomingMsg));
		incomingMsg = readResponse();
		Log.v(tag, "skipped second: " + Command.getStringMessage(incomingMsg));
	}

}
