/*
 * Its debug flag turns on request logging and stack traces in Api.
 */
package ua.renlalix.framework.api;

public class Session {
	public final boolean debug;
	public Session(boolean pDebug) {
		debug = pDebug;
	}
}
