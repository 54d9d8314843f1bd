/*
 * Turns the thread's interrupt flag into an InterruptedException for code that checks it between
 * steps.
 */
package fi.valvotix.sensors.util;

public class ThreadUtil {

	/**
	 * Throws, and clears the flag, when the current thread has been interrupted.
	 */
	public static void throwIfInterruped() throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
	}
}
