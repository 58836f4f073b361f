/*
 * Supplies the base URL for every request: the payoneclick.api.url system property when it is set,
 * or else a built-in default. Subclasses append their endpoint name directly, so a custom base
 * needs a trailing slash.
 */
package ua.renlalix.payoneclicklib.api;

import ua.renlalix.framework.api.Api;
import ua.renlalix.framework.api.Message;
import ua.renlalix.framework.api.Response;
import ua.renlalix.payoneclicklib.model.Session;

public abstract class NanoMessage<R extends Response> extends Message<Session, R> {
	public NanoMessage(Api privat24Api, Session session) {
		super(privat24Api, session);
	}

	@Override
	protected String getUrl() {
		return System.getProperty("payoneclick.api.url", "https://mecommerce.liqpay.com/api/");
	}

}
