package fi.valvotix.fora;

import fi.valvotix.sensors.Observation;

import java.util.ArrayList;

/**
 * An object that needs minimal support for getting fetched observation.
 * 
 */
public interface SinkWithObservations {

	/**
	 * Return some observations.
	 * 
	 * @param clientId
	 *            A unique identifier of the sender so that multiple objects can
	 *            use the same sink.
	 * @param correlationId
	 *            A unique identifier for each request - return() pair.
	 * @param response
	 *            The observations in response to an earlier request.
	 */
	public void returnObservations(String clientId, long correlationId,
			ArrayList<Observation> response);
}
