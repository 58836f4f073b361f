/*
 * Callbacks run on the Api handler's looper; only onResponseOk must be overridden.
 */
package ua.renlalix.framework.api;

public abstract class ResponseListener<T extends Response> {
	public abstract void onResponseOk(T response);
	public void onResponseError() {}
	public void onInternetAccessError() {}
}
