/*
 * Base for one request. A subclass supplies the URL, the body from onSend and the parsing in
 * onReceive. Api builds it reflectively with the api and the session as the first arguments, runs
 * it on a worker thread and takes its result through performFinishOk or performFinishFailed. The
 * worker thread is stored so syncWithMessage can check it, and goSync wakes that waiting caller.
 * By default isGet returns false and the MIME type is "text/json".
 */
package ua.renlalix.framework.api;

import ua.renlalix.framework.network.NetDevice;

public abstract class Message<S extends Session, R extends Response> {

	private final Api api;

	protected Api getApi() {
		return api;
	}

	protected final S session;

	protected static class ServerError extends Error {
		public final String fail;

		public ServerError(String fail) {
			this.fail = fail;
		}
	}

	public static enum ErrorCode {
		CODE_TIMEOUT, CODE_WRONG_OUTPUT, CODE_WRONG_ANSWER, CODE_NETWORK_ACCESS, CODE_PAGE_NOT_FOUND, CODE_SERVER_ERROR,
        CODE_GEOLOCATION_EMULATION_WORKS, CODE_GEOLOCATION_DISABLED
	}

	private Thread mCurrentThread;

	public Message(Api api, S session) {
		this.api = api;
		this.session = session;
	}

	public boolean isRaw() {
		return true;
	}

	protected abstract String getUrl();

	public NetDevice.ReadCallback getReadCallback() {
		return null;
	}

	protected abstract String onSend();

	protected abstract R onReceive(String text) throws Exception;

	String encode() {
		return onSend();
	}

	/**
	 * Synchronized because notify needs the monitor held; this matches the wait on the same
	 * message in syncWithMessage.
	 */
	synchronized void goSync() {
		notify();
	}

	protected void performFinishOk(R responce) {
		api.makeResponceOk(this, responce);
	}

	protected void performFinishFailed(ErrorCode code) {
		api.makeResponceFailed(this, code);
	}

	protected boolean isGet() {
		return false;
	}

	public Thread getCurrentThread() {
		return mCurrentThread;
	}

	public void setCurrentThread(Thread currentThread) {
		this.mCurrentThread = currentThread;
	}

	protected String getMimeType() {
		return "text/json";
	}

}
