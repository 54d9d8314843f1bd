/*
 * Plays a client app in Robolectric tests. It builds the sink service and sends it Messages
 * through the binder's Messenger, using a fixed client id and increasing msg ids. Replies are
 * collected on the main looper. await and replied idle that looper between checks so queued
 * messages get handled, and each idle also sleeps, which gives the sink's task thread and the
 * meter time to progress.
 */
package fi.valvotix.fora;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import fi.valvotix.fora.stubs.StandInMeter;
import fi.valvotix.sensors.SensorSinkService;
import fi.valvotix.sensors.TypeFilter;

import java.util.ArrayList;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * A client app's side of a sink that Robolectric builds: it binds a Messenger to the service,
 * sends requests and collects the replies.
 */
class SinkClient {

	final SensorSinkService sink;

	private final Messenger service;

	private final ArrayList<Message> replies = new ArrayList<Message>();

	private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			// The message is copied because the looper recycles msg once handleMessage returns.
			replies.add(Message.obtain(msg));
		}
	});

	private long msgId;

	SinkClient(Class<? extends SensorSinkService> type) {
		// setupService creates the service and runs its onCreate; onBind hands back SinkService's
		// Messenger binder.
		sink = Robolectric.setupService(type);
		service = new Messenger(sink.onBind(new Intent(type.getName())));
	}

	long send(int what, int arg1, int arg2, Bundle data) throws RemoteException {
		Message msg = Message.obtain(null, what, arg1, arg2);
		// Every message uses the id "client", so all replies for one SinkClient go to the same
		// entry in the sink's client map.
		data.putString("client id", "client");
		// The increment comes first, so the first id is 1, and the returned value equals the
		// "reply msg id" that the matching reply carries.
		data.putLong("msg id", ++msgId);
		msg.setData(data);
		msg.replyTo = replyTo;
		service.send(msg);
		return msgId;
	}

	long read(int start, int end, long... types) throws RemoteException {
		Bundle data = new Bundle();
		// The sink finds the filter under "data types"; start and end travel in arg1 and arg2.
		data.putParcelable("data types", new TypeFilter(types));
		return send(122, start, end, data);
	}

	/**
	 * Sends connect (100) and starts the stand-in meter on the socket that the sink opens.
	 */
	StandInMeter connect(String recordsFile) throws Exception {
		Bundle data = new Bundle();
		data.putString("address", "00:11:22:AA:BB:CC");
		send(100, 0, 0, data);
		// The socket appears only after the task thread's connect returns. Idling is also what
		// delivers message 100 to the sink in the first place.
		while (sink.getConnection().getSocket() == null) {
			idle();
		}
		// IR21Sink gets a meter that starts asleep.
		return StandInMeter.attach(sink.getConnection().getSocket(), sink instanceof IR21Sink, recordsFile);
	}

	/**
	 * The next reply of the given kind, within 20 s.
	 */
	Message await(int what) throws InterruptedException {
		// 2000 rounds of a 10 ms sleep give the 20 s limit, plus whatever time the looper's own
		// work takes.
		for (int i = 0; i < 2000; i++) {
			for (Message m : replies) {
				if (m.what == what) {
					// Removing an element inside the for-each works here only because the method
					// returns at once. Only the first match is consumed, so repeated awaits take
					// replies in arrival order.
					replies.remove(m);
					return m;
				}
			}
			idle();
		}
		throw new AssertionError("no reply " + what);
	}

	boolean replied(int what) throws InterruptedException {
		idle();
		// Unlike await, this leaves the matching reply in the list.
		for (Message m : replies) {
			if (m.what == what) {
				return true;
			}
		}
		return false;
	}

	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(10);
	}
}
