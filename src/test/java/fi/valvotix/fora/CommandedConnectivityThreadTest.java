/*
 * Drives anonymous CommandedConnectivityThreads with connect overridden. The first test joins the
 * thread to a StandInMeter through two pipes; it checks that a queued count and a queued read
 * reach the client as replies and reach the meter as frames, in order. The second test uses links
 * that fail, and it times the thread's retries after a failed connect and after a failed read,
 * then checks that an interrupt ends the thread.
 */
package fi.valvotix.fora;

import android.os.Bundle;
import android.os.Looper;

import fi.valvotix.fora.stubs.StandInMeter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommandedConnectivityThreadTest {

	StandInMeter meter;

	@Test
	public void queuedCommandsRunInOrderOverTheLink() throws Exception {
		// Idling the main looper runs SinkService's handleMessage, which records the Messenger
		// under "client"; the commands' replies below need that entry.
		SinkClient client = new SinkClient(D40Sink.class);
		client.send(0, 0, 0, new Bundle());
		shadowOf(Looper.getMainLooper()).idle();
		D40Sink sink = (D40Sink) client.sink;

		CommandedConnectivityThread thread = new CommandedConnectivityThread(10, 10, 10) {

			@Override
			protected void connect() throws IOException {
				// Each pipe carries one direction. The meter reads fromSink and writes into
				// fromMeter, which ForaMessenger reads.
				PipedInputStream fromSink = new PipedInputStream();
				PipedInputStream fromMeter = new PipedInputStream();
				meter = new StandInMeter(false, SinksTest.D40_RECORDS, fromSink, new PipedOutputStream(fromMeter));
				meter.start();
				setForaMessenger(new ForaMessenger(fromMeter, new PipedOutputStream(fromSink)));
			}
		};
		thread.start();
		thread.addCommand(new NumberOfRecordsCommand(sink, null, "client", 7));
		D40Sink.D40ReadRecords read = sink.new D40ReadRecords(sink, null, "client", 8, 0, 2);
		read.setTypeFilter(true, true, true);
		thread.addCommand(read);

		assertEquals(3, client.await(121).arg1);
		assertEquals(5, SinksTest.observations(client.await(123)).size());
		// The meter logs command bytes in arrival order. The log holds the count's 0x2b, then a
		// 0x25 and 0x26 pair for each of the three records, which shows the read ran after the
		// count.
		assertEquals(Arrays.asList(0x2b, 0x25, 0x26, 0x25, 0x26, 0x25, 0x26), meter.received());
		thread.interrupt();
	}

	@Test
	public void theThreadRetriesAfterFailuresAndEndsOnAnInterrupt() throws Exception {
		final List<Long> connects = new ArrayList<Long>();
		CommandedConnectivityThread thread = new CommandedConnectivityThread(0, 100, 300) {

			@Override
			protected void connect() throws IOException {
				synchronized (connects) {
					// nanoTime only measures intervals, which is all the gaps checked below need.
					connects.add(System.nanoTime() / 1000000);
				}
				// Only the first connect fails, so waitLong (300 ms) is spent once. Later connects
				// get an empty stream, which FramesTest shows ends a send with EOFException. The
				// queued command's exchange then fails as a read, costing waitShortly (100 ms).
				if (connects.size() == 1) {
					throw new IOException("no meter");
				}
				// a link whose stream ends at once
				setForaMessenger(new ForaMessenger(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream()));
			}
		};
		thread.addCommand(new NumberOfRecordsCommand(null, null, null, 0));
		thread.start();
		// A sleep shows as TIMED_WAITING, so the test waits for WAITING. It expects the thread to
		// block there once its one command is used up, after the third connect.
		while (thread.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		synchronized (connects) {
			// The first gap is waitLong after the failed connect. The second is waitShortly after
			// the failed read: at least 100 ms, and under the 300 ms that another failed connect
			// would cost.
			assertEquals(3, connects.size());
			assertTrue("waited long after the failed connect", connects.get(1) - connects.get(0) >= 300);
			long afterRead = connects.get(2) - connects.get(1);
			assertTrue("waited shortly after the failed read", afterRead >= 100 && afterRead < 300);
		}
		thread.interrupt();
		// join has a time limit, so a thread that ignores the interrupt fails the test instead of
		// hanging it.
		thread.join(2000);
		assertFalse(thread.isAlive());
	}
}
