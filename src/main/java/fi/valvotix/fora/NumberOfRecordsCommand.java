/*
 * Asks the meter how many records it holds and reports the count to a client. At step 0 it returns
 * the 0x2B request frame. At step 1 it reads the count word from the reply, sends it in a 121
 * message tagged with "reply msg id", and returns null to end the exchange.
 */
package fi.valvotix.fora;

import android.os.Bundle;

import fi.valvotix.sensors.SinkService;
import fi.valvotix.sensors.util.LittleEndian;

public class NumberOfRecordsCommand extends Command {

	private SinkService sink;

	private String clientId;

	private long replyToId;

	public static final int CMD_READ_RECORDS_NUMBER = 0x2b;

	public NumberOfRecordsCommand(SinkService sink, ForaMessenger foraMessenger, String clientId,
					long replyToMsgId) {
		super(foraMessenger);
		this.sink = sink;
		this.clientId = clientId;
		this.replyToId = replyToMsgId;

	}

	@Override
	public byte[] process(byte[] response) {
		switch (step++) {

		// initial message
		case 0:
			return getCommandMessage(CMD_READ_RECORDS_NUMBER, 0x00, 0x0, 0x0, 0x0);

		// response
		case 1:
			int num = LittleEndian.readUnsignedWord(DATA_0_BYTE, response);
			reportNumber(num);
			return null;

		default:
			// A third call throws unless resetStepCount has run, as PingCommand's reportNumber
			// does.
			throw new RuntimeException("shouldn't happen");
		}
	}

	protected void reportNumber(int num) {
		Bundle b = new Bundle();
		b.putLong("reply msg id", replyToId);
		sink.send(clientId, 121, num, b);
	}
}
