/*
 * Runs one sink from connect to disconnect and prints what a client receives: the connect status,
 * the record count, the observations of every record and the final status. The sink class is
 * loaded by name from -Dsink. Choosing IR21Sink changes both the default records file and the
 * types asked for. For D40CachedSink the example reads twice and prints the frames that the second
 * read still sent to the meter, which shows what the cache saved.
 */
package fi.valvotix.fora;

import android.os.Bundle;
import android.os.Message;

import fi.valvotix.fora.stubs.StandInMeter;
import fi.valvotix.sensors.Observation;
import fi.valvotix.sensors.SensorSinkService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: builds the sink named by -Dsink (D40Sink, D40CachedSink or IR21Sink), binds a
 * client to it, connects it to the stand-in meter holding the records of -Drecords and prints each
 * reply. Its name keeps it out of the plain test run: mvn -q test -Dtest=ForaExample.
 */
@RunWith(RobolectricTestRunner.class)
public class ForaExample {

	@Test
	public void run() throws Exception {
		String name = System.getProperty("sink", "D40Sink");
		// An unknown name throws ClassNotFoundException. A class that isn't a SensorSinkService
		// fails in asSubclass, before any service is built.
		Class<? extends SensorSinkService> type =
				Class.forName("fi.valvotix.fora." + name).asSubclass(SensorSinkService.class);
		boolean ir21 = type == IR21Sink.class;
		String records = System.getProperty("records", ir21 ? "stubs/ir21-records.txt" : "stubs/d40-records.txt");
		// IR21Sink readings are types 5 and 6; the other sinks give types 1 to 3, as listed in
		// Observation.
		long[] types = ir21 ? new long[] { 5L, 6L } : new long[] { 1L, 2L, 3L };

		System.out.println(name + " with the stand-in meter holding " + records);
		SinkClient client = new SinkClient(type);
		StandInMeter meter = client.connect(records);
		print(client.await(102));
		client.send(120, 0, 0, new Bundle());
		Message count = client.await(121);
		print(count);
		// The read covers indices 0 to count - 1, the whole range the meter reported.
		client.read(0, count.arg1 - 1, types);
		print(client.await(123));
		if (type == D40CachedSink.class) {
			// Frames sent before the second read are counted, so the sublist holds only the frames
			// that read caused.
			int before = meter.received().size();
			client.read(0, count.arg1 - 1, types);
			print(client.await(123));
			List<Integer> second = meter.received().subList(before, meter.received().size());
			System.out.println("reached the meter for the second read: " + second.size() + " frames " + second);
		}
		client.send(101, 0, 0, new Bundle());
		print(client.await(102));
	}

	static void print(Message reply) {
		if (reply.what != 123) {
			System.out.println(reply.what + (reply.what == 102 ? " status " : " count ") + reply.arg1);
			return;
		}
		List<Observation> observations = reply.getData().getParcelableArrayList("observations");
		System.out.println("123 observations: " + observations.size());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		for (Observation o : observations) {
			// Values are little-endian. Glucose and blood pressure hold two ints, at offsets 0 and
			// 4; temperatures hold one float.
			ByteBuffer value = ByteBuffer.wrap(o.getValue()).order(ByteOrder.LITTLE_ENDIAN);
			String text;
			if (o.getType() == 1) {
				text = "glucose " + value.getInt(0) + ", note " + value.getInt(4);
			}
			else if (o.getType() == 2) {
				text = "pulse " + value.getInt(0);
			}
			else if (o.getType() == 3) {
				text = "blood pressure " + value.getInt(0) + "/" + value.getInt(4);
			}
			else if (o.getType() == 5) {
				text = "temperature " + value.getFloat(0);
			}
			else {
				// Every other type is printed as ambient, which holds as long as only types 1, 2,
				// 3, 5 and 6 are asked for.
				text = "ambient " + value.getFloat(0);
			}
			System.out.println("  " + format.format(new Date(o.getTime())) + " type " + o.getType() + ": " + text);
		}
	}
}
