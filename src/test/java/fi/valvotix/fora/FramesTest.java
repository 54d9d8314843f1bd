/*
 * Checks the eight-byte frames without a service. It covers the request bytes and checksums that
 * Command and ReadRecords build, and the date and type decoding of a 0x25 reply. It also covers
 * how ForaMessenger handles replies that call for a resend, a stale duplicate reply and a stream
 * that ends early. frames joins whole frames into one input stream, and sent bytes go to a
 * ByteArrayOutputStream so they can be counted.
 */
package fi.valvotix.fora;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.GregorianCalendar;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The frames that the commands build and decode, and the messenger's exchange of them.
 */
public class FramesTest {

	static final byte STOP = (byte) 0xA3;

	@Test
	public void requestsCarryTheRecordIndexAndTheirChecksum() {
		// Checksum: 0x51 + 0x2b + 0xA3 = 0x11F, keeping only the low byte, 0x1F.
		assertArrayEquals(new byte[] { 0x51, 0x2b, 0, 0, 0, 0, STOP, 0x1F }, Command.getCommandMessage(0x2b, 0, 0, 0, 0));
		// 300 is 0x012C, little-endian in bytes 2-3; the checksum drops the carries
		assertArrayEquals(new byte[] { 0x51, 0x25, 0x2C, 0x01, 0, 0, STOP, 0x46 },
						ReadRecords.getTimeAndTypeCommand(0, 300));
		// 0x51 + 0x26 + 0x02 + 0x01 + 0xA3 = 0x11D, so the checksum is 0x1D. The index 0x0102 goes
		// low byte first.
		assertArrayEquals(new byte[] { 0x51, 0x26, 0x02, 0x01, 0, 0, STOP, 0x1D },
						ReadRecords.getReadRecordCommand(0, 0x0102));
	}

	@Test
	public void aRecordsTimeAndTypeDecode() {
		// 2026-03-14 (26 << 9 | 3 << 5 | 14 = 0x346E), 13:05 (an odd hour), bit 7 marks blood pressure
		byte[] reply = { 0x51, 0x25, 0x6E, 0x34, (byte) 0x85, 13, STOP, 0 };
		// GregorianCalendar counts months from 0, so its 2 matches the 3 packed into the date
		// word. The decoded minute has to leave out the flag bit, or 0x85 would read as 133.
		assertEquals(new GregorianCalendar(2026, 2, 14, 13, 5).getTimeInMillis(), Command.getTimestamp(reply));
		assertEquals(1, ReadRecords.getType(reply));
		// Clearing bit 7 turns 0x85 into 0x05, so the type becomes 0 while the minute stays 5.
		reply[4] = 0x05;
		assertEquals(0, ReadRecords.getType(reply));
	}

	@Test
	public void resendRequestsAndBadChecksumsAreAnsweredBySendingAgain() throws Exception {
		byte[] bad = Command.getCommandMessage(0x2b, 3, 0, 0, 0);
		// Incrementing the last byte breaks only the checksum.
		bad[7]++;
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		ForaMessenger messenger = new ForaMessenger(frames(Command.getCommandMessage(0xE0, 0, 0, 0, 0), bad,
						Command.getCommandMessage(0x2b, 3, 0, 0, 0)), sent);
		assertArrayEquals(Command.getCommandMessage(0x2b, 3, 0, 0, 0),
						messenger.send(Command.getCommandMessage(0x2b, 0, 0, 0, 0)));
		// Three eight-byte requests went out: the first one, a resend after the 0xE0 frame and a
		// resend after the bad checksum.
		assertEquals(3 * 8, sent.size());
	}

	@Test
	public void theReplyLostToA0x54IsDrainedAfterTheGoodOne() throws Exception {
		ForaMessenger messenger = new ForaMessenger(frames(Command.getCommandMessage(0x54, 0, 0, 0, 0),
						Command.getCommandMessage(0x2b, 3, 0, 0, 0), Command.getCommandMessage(0x2b, 3, 0, 0, 0),
						Command.getCommandMessage(0x2b, 4, 0, 0, 0)), new ByteArrayOutputStream());
		byte[] request = Command.getCommandMessage(0x2b, 0, 0, 0, 0);
		// Byte 2 tells the replies apart. The first send returns the reply carrying 3, and the
		// duplicate 3 is drained, so the second send gets 4 instead of the stale copy.
		assertEquals(3, messenger.send(request)[2]);
		assertEquals(4, messenger.send(request)[2]);
	}

	@Test(expected = EOFException.class)
	public void theEndOfTheStreamThrows() throws Exception {
		// Three bytes, fewer than a whole frame, then the end of the stream.
		new ForaMessenger(new ByteArrayInputStream(new byte[] { 0x51, 0x2b, 3 }), new ByteArrayOutputStream())
						.send(Command.getCommandMessage(0x2b, 0, 0, 0, 0));
	}

	static ByteArrayInputStream frames(byte[]... frames) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] frame : frames) {
			all.writeBytes(frame);
		}
		return new ByteArrayInputStream(all.toByteArray());
	}
}
