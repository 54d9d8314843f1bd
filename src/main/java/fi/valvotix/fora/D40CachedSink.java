/*
 * Adds a result cache in front of D40Sink's read-records handling, keyed by client id, type filter
 * and the arg1/arg2 range. A 122 request with a live cached list is answered at once; otherwise it
 * is stored by message id and forwarded. When its 123 reply passes through send, the reply's
 * observations are cached under the original request's key. A 121 count that differs from the
 * previous one clears the cache.
 */
package fi.valvotix.fora;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import fi.valvotix.sensors.Observation;
import fi.valvotix.sensors.TypeFilter;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * Caches observations and return from cache if it is possible
 * 
 */
public class D40CachedSink extends D40Sink {

	public static final String ACTION = D40CachedSink.class.getName();

	/**
	 * Pending uncached requests by message id; send looks up the original by the reply's "reply
	 * msg id" to rebuild its key.
	 */
	final HashMap<Long, Message> requests = new HashMap<Long, Message>();

	/**
	 * Soft references let the garbage collector drop cached lists, and a cleared one counts as a
	 * miss.
	 */
	final HashMap<RequestKey, SoftReference<ArrayList<Observation>>> cache =
			new HashMap<RequestKey, SoftReference<ArrayList<Observation>>>();

	// when the observation change the cache should be dropped
	long observationCount = -1;

	@Override
	protected void onReceivedMessage(Message msg, String clientId, long msgId) {
		Log.d(TAG, "onReceivedMessage " + msg.what);

		Bundle data = msg.getData();
		switch (msg.what) {

		case 122:
			// if request was within cache
			// respond from cache
			// or in cache but softreference was GC'd
			// or cache doesn't have any
			TypeFilter filter = data.getParcelable("data types");
			SoftReference<ArrayList<Observation>> ref = cache.get(new RequestKey(clientId,
							filter,
							msg.arg1, msg.arg2));
			ArrayList<Observation> observations = ref == null ? null : ref.get();
			if (observations == null) {
				// Recorded before forwarding so that the later reply can be matched in send.
				requests.put(msgId, msg);
				super.onReceivedMessage(msg, clientId, msgId);
			}
			else {

				// This reply also passes through send, which finds no pending entry for msgId and
				// forwards it without caching.
				returnObservations(clientId, msgId, observations);
			}
			break;

		default:
			super.onReceivedMessage(msg, clientId, msgId);
			break;
		}
	}

	@Override
	public void send(String clientId, boolean persistent, Message msg) {
		switch (msg.what) {
		case 121:
			// if it have changed drop cache
			if (observationCount != msg.arg1) {
				// Because the count starts at -1, the first count message stores its count.
				cache.clear();
				observationCount = msg.arg1;
			}
			break;
		case 123:

			// drop obsolete
			Bundle data = msg.getData();
			long replyMsgId = data.getLong("reply msg id");

			Message original = requests.get(replyMsgId);
			// With no pending request, as for a reply served from cache, the message is forwarded
			// without caching.
			if (original == null) {
				super.send(clientId, persistent, msg);
				return;
			}

			// cache the response
			TypeFilter filter = original.getData().getParcelable("data types");
			ArrayList<Observation> observations =
					data.getParcelableArrayList("observations");

			cache.put(new RequestKey(clientId, filter, original.arg1, original.arg2),
							new SoftReference<ArrayList<Observation>>(observations));

			requests.remove(replyMsgId);
			break;
		}

		super.send(clientId, persistent, msg);
	}

	class RequestKey {

		String clientId;

		int start;

		int end;

		final TypeFilter filter;

		public RequestKey(String clientId, TypeFilter filter, int start, int end) {
			this.clientId = clientId;
			this.filter = filter;
			this.start = start;
			this.end = end;
		}

		@Override
		public boolean equals(Object k) {
			if (!(k instanceof RequestKey)) {
				return false;
			}

			RequestKey that = (RequestKey) k;
			// Keys are equal only when all four fields match.
			if (clientId.equals(that.clientId) && filter.equals(that.filter) && start == that.start
							&& end == that.end) {
				return true;
			}

			return false;
		}

		public int hashCode() {
			int result = 17;
			result = 31 * result + clientId.hashCode();
			result = 31 * result + filter.hashCode();
			result = 31 * result + (int) (start ^ (start >>> 32));
			result = 31 * result + (int) (end ^ (end >>> 32));
			return result;
		}
	}
}
