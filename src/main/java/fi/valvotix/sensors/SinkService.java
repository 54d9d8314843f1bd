/*
 * Accepts client requests through one Messenger, records each client's reply Messenger under its
 * id, and passes the request to the subclass's onReceivedMessage. Replies go back through send.
 * send delivers at once, or, for a persistent message, queues it until that client's next request
 * arrives. Slow work goes through addTask onto one background thread, so tasks run strictly one
 * after another. The clients and undelivered maps are both guarded by the lock on clients, because
 * the main looper and the task thread use them at the same time.
 */
package fi.valvotix.sensors;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A service that clients bind to through a Messenger. Every client message carries "client id"
 * and "msg id" in its data and the client's Messenger in replyTo.
 */
public abstract class SinkService extends Service {

	protected final String TAG = getClass().getSimpleName();

	// each client's Messenger by its id
	final HashMap<String, Messenger> clients = new HashMap<String, Messenger>();

	// persistent messages not yet delivered, by client id
	private final HashMap<String, ArrayList<Message>> undelivered = new HashMap<String, ArrayList<Message>>();

	// one thread runs the tasks in order, since they share one link and block on its replies
	private final ExecutorService tasks = Executors.newSingleThreadExecutor();

	/**
	 * The Handler is bound to the main looper, so client messages are handled on the main thread
	 * one at a time.
	 */
	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String clientId = data.getString("client id");
			ArrayList<Message> kept;
			synchronized (clients) {
				// The latest replyTo replaces any earlier one, so a client that comes back with a
				// new Messenger gets later replies there.
				clients.put(clientId, msg.replyTo);
				// The put and the remove happen under one lock. A deliver on the task thread
				// therefore either finds the client already registered or adds to the list taken
				// out here.
				kept = undelivered.remove(clientId);
			}
			if (kept != null) {
				// straight to the client: send's overrides have seen them already
				for (Message m : kept) {
					// Queued messages go out in their original order before the new request is
					// handled. If a message fails again, deliver queues it once more.
					deliver(clientId, true, m);
				}
			}
			// a copy, since the looper recycles msg once this returns
			onReceivedMessage(Message.obtain(msg), clientId, data.getLong("msg id"));
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	protected abstract void onReceivedMessage(Message msg, String clientId, long msgId);

	/**
	 * This is the short form for a persistent reply; arg2 is always 0.
	 */
	public void send(String clientId, int what, int arg1, Bundle data) {
		Message msg = Message.obtain(null, what, arg1, 0);
		msg.setData(data);
		send(clientId, true, msg);
	}

	/**
	 * Delivers msg to the client's Messenger. A persistent message that can't be delivered now
	 * is sent on that client's next message; any other is dropped.
	 */
	public void send(String clientId, boolean persistent, Message msg) {
		deliver(clientId, persistent, msg);
	}

	private void deliver(String clientId, boolean persistent, Message msg) {
		synchronized (clients) {
			// Sending while holding the lock keeps the lookup, the send and the queueing atomic
			// with handleMessage's register-and-flush.
			Messenger client = clients.get(clientId);
			try {
				if (client != null) {
					// A RemoteException falls through to the same path as an unknown client, so a
					// persistent message is queued instead of lost.
					client.send(msg);
					return;
				}
			}
			catch (RemoteException e) {
				Log.w(TAG, "client " + clientId + " unreachable", e);
			}
			Log.d(TAG, "not delivered to " + clientId + ": " + msg.what);
			if (persistent) {
				// Each client gets one list, created on first need, and messages keep their order
				// in it.
				if (!undelivered.containsKey(clientId)) {
					undelivered.put(clientId, new ArrayList<Message>());
				}
				undelivered.get(clientId).add(msg);
			}
		}
	}

	/**
	 * Runs the task after the ones queued before it, on the one background thread. Its
	 * exception is logged.
	 */
	public void addTask(final Callable<?> task) {
		tasks.execute(new Runnable() {

			@Override
			public void run() {
				try {
					// Exceptions are caught here, so a failing task never reaches the executor and
					// the next queued task still runs.
					task.call();
				}
				catch (Exception e) {
					Log.e(TAG, "task failed", e);
				}
			}
		});
	}
}
