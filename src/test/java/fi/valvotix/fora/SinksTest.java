/*
 * Runs each sink through SinkClient as an app would: connect, count (120 answered by 121), read
 * with a type filter (122 answered by 123), then disconnect (101 answered by 102). The sinks work
 * against StandInMeter, fed from the records files. Besides the values, the tests check that
 * replies echo the request's msg id and that D40Sink refuses a count before connect. They also
 * check that D40Sink pings the meter on its own, that D40CachedSink skips the meter for a repeated
 * read, and that IR21Sink wakes the thermometer. The static helpers decode the little-endian value
 * bytes.
 */
package fi.valvotix.fora;

import android.os.Bundle;
import android.os.Message;

import fi.valvotix.fora.stubs.StandInMeter;
import fi.valvotix.sensors.Observation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The sinks' jobs, each through the service as a bound client sees it, against the stand-in meters.
 */
@RunWith(RobolectricTestRunner.class)
public class SinksTest {

	static final String D40_RECORDS = "stubs/d40-records.txt";

	static final String IR21_RECORDS = "stubs/ir21-records.txt";

	@Test
	public void d40SinkCountsAndReadsTheRecordsOfTheAskedTypes() throws Exception {
		SinkClient client = new SinkClient(D40Sink.class);
		client.connect(D40_RECORDS);
		// Status 2 is what onConnect broadcasts once the socket is open.
		assertEquals(2, client.await(102).arg1);

		long id = client.send(120, 0, 0, new Bundle());
		Message count = client.await(121);
		assertEquals(3, count.arg1);
		// The reply echoes the id that send returned, which lets a client match answers to
		// requests.
		assertEquals(id, count.getData().getLong("reply msg id"));

		id = client.read(0, 2, 1L, 2L, 3L);
		Message reply = client.await(123);
		assertEquals(id, reply.getData().getLong("reply msg id"));
		List<Observation> all = observations(reply);
		// Three records give five observations. Going by the assertions, a blood pressure record
		// yields a type 3 reading and a type 2 pulse with the same time, and a glucose record
		// yields one type 1 reading.
		assertEquals(5, all.size());
		assertObservation(all.get(0), 3L, time(14, 7, 42), 128, 84);
		assertObservation(all.get(1), 2L, time(14, 7, 42), 71, 0);
		assertObservation(all.get(2), 1L, time(14, 13, 5), 105, 2);
		assertObservation(all.get(4), 2L, time(15, 21, 30), 76, 0);

		// Only the one blood pressure record in indices 1 to 2 passes a type 3 filter.
		client.read(1, 2, 3L);
		List<Observation> pressure = observations(client.await(123));
		assertEquals(1, pressure.size());
		assertObservation(pressure.get(0), 3L, time(15, 21, 30), 135, 88);

		client.send(101, 0, 0, new Bundle());
		// The test expects status 3 after a disconnect.
		assertEquals(3, client.await(102).arg1);
	}

	@Test
	public void d40SinkRefusesACountBeforeConnect() throws Exception {
		SinkClient client = new SinkClient(D40Sink.class);
		// No connect has been sent, so the sink has no link.
		client.send(120, 0, 0, new Bundle());
		try {
			client.await(121);
			fail();
		}
		catch (RuntimeException e) {
			// The test expects the sink to throw while the main looper runs, and the idle inside
			// await to pass that exception on.
			assertTrue(e.getMessage(), e.getMessage().startsWith("shouldn't happen"));
		}
	}

	@Test
	public void d40SinkPingsTheMeterWithoutReplyingToClients() throws Exception {
		SinkClient client = new SinkClient(D40Sink.class);
		StandInMeter meter = client.connect(D40_RECORDS);
		client.await(102);
		long connected = System.currentTimeMillis();
		// The client sends nothing in this loop, so any 0x2b frame the meter logs within 8 s can
		// only come from the sink itself.
		while (!meter.received().contains(0x2b) && System.currentTimeMillis() - connected < 8000) {
			Thread.sleep(50);
		}
		long waited = System.currentTimeMillis() - connected;
		// The test expects the first ping no sooner than 4.5 s after connect and within 8 s.
		assertTrue("ping after " + waited + " ms", waited >= 4500 && waited < 8000);
		Thread.sleep(200);
		client.send(101, 0, 0, new Bundle());
		assertEquals(3, client.await(102).arg1);
		// The ping's count stays inside the sink: no 121 reaches the client.
		assertFalse(client.replied(121));
	}

	@Test
	public void d40CachedSinkAnswersARepeatedReadFromCacheUntilTheCountChanges() throws Exception {
		SinkClient client = new SinkClient(D40CachedSink.class);
		StandInMeter meter = client.connect(D40_RECORDS);
		client.await(102);
		client.send(120, 0, 0, new Bundle());
		client.await(121);
		client.read(0, 2, 1L, 2L, 3L);
		List<Observation> first = observations(client.await(123));

		// Frames sent so far are counted, so only the repeated read's frames are checked.
		int before = meter.received().size();
		long id = client.read(0, 2, 1L, 2L, 3L);
		Message cached = client.await(123);
		assertEquals(id, cached.getData().getLong("reply msg id"));
		// Observation has no equals of its own, so these lists match only when the cached reply
		// carries the very Observation objects of the first one.
		assertEquals(first, observations(cached));
		// No 0x25 frame reached the meter, so the answer came from the cache.
		assertFalse(meter.received().subList(before, meter.received().size()).contains(0x25));

		// The new fourth record changes the meter's count, and the test expects that to send the
		// next read to the meter again.
		meter.add("2026-03-16 09:10 99 1");
		client.send(120, 0, 0, new Bundle());
		assertEquals(4, client.await(121).arg1);
		client.read(0, 2, 1L, 2L, 3L);
		// Still five, because indices 0 to 2 leave out the new record at index 3.
		assertEquals(5, observations(client.await(123)).size());
		assertTrue(meter.received().subList(before, meter.received().size()).contains(0x25));
		client.send(101, 0, 0, new Bundle());
		client.await(102);
	}

	@Test
	public void ir21SinkWakesTheThermometerAndReadsTemperatures() throws Exception {
		SinkClient client = new SinkClient(IR21Sink.class);
		StandInMeter meter = client.connect(IR21_RECORDS);
		assertEquals(2, client.await(102).arg1);
		// Three 0x2b frames arrived during connect; the meter answers none of them with data until
		// the first one wakes it.
		assertEquals(Arrays.asList(0x2b, 0x2b, 0x2b), meter.received());

		client.send(120, 0, 0, new Bundle());
		assertEquals(3, client.await(121).arg1);

		// Each record gives a type 5 and a type 6 reading, and the filter keeps one kind per read.
		client.read(1, 2, 5L);
		List<Observation> temperatures = observations(client.await(123));
		assertEquals(time(14, 13, 5), temperatures.get(0).getTime());
		assertTemperatures(temperatures, 5L, 37.2f, 36.9f);

		client.read(1, 2, 6L);
		assertTemperatures(observations(client.await(123)), 6L, 22.0f, 21.8f);

		client.send(101, 0, 0, new Bundle());
		assertEquals(3, client.await(102).arg1);
	}

	static List<Observation> observations(Message reply) {
		return reply.getData().getParcelableArrayList("observations");
	}

	static long time(int day, int hour, int minute) {
		// Month 2 is the third month, since GregorianCalendar counts months from 0. Times are in
		// the default time zone, so expected and decoded times agree only if the sinks use the
		// same zone.
		return new GregorianCalendar(2026, 2, day, hour, minute).getTimeInMillis();
	}

	static void assertTemperatures(List<Observation> observations, long type, float... expected) {
		float[] values = new float[observations.size()];
		for (int i = 0; i < values.length; i++) {
			assertEquals(type, observations.get(i).getType());
			// getFloat with no index reads at position 0, the single float of a temperature value.
			values[i] = ByteBuffer.wrap(observations.get(i).getValue()).order(ByteOrder.LITTLE_ENDIAN).getFloat();
		}
		// The 0.001 tolerance absorbs float rounding of tenths such as 37.2.
		assertArrayEquals(expected, values, 0.001f);
	}

	static void assertObservation(Observation o, long type, long time, int first, int second) {
		ByteBuffer value = ByteBuffer.wrap(o.getValue()).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(type, o.getType());
		assertEquals(time, o.getTime());
		// Both ints are compared as one array, so a failure shows the whole pair. Pulse values
		// carry 0 as their second int.
		assertArrayEquals(new int[] { first, second }, new int[] { value.getInt(0), value.getInt(4) });
	}
}
