package fi.valvotix.fora;

import fi.valvotix.sensors.SinkService;

class PingCommand extends NumberOfRecordsCommand {

	/**
	 * Reply id used for ping requests
	 */
	public static final long PING_MSG_ID = -2;

	public PingCommand(SinkService sink, ForaMessenger foraMessenger) {
		super(sink, foraMessenger, null, PING_MSG_ID);
	}

	/**
	 * Pings report nothing. Resetting the step lets the single instance the timer keeps queueing
	 * start again at step 0.
	 */
	@Override
	protected void reportNumber(int num) {
		// reset step counting so command can be executed again and again
		resetStepCount();
	}

}
