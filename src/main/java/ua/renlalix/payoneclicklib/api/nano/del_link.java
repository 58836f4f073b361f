/*
 * Deletes the user link through the delete_user endpoint. For this class the base onSend sends
 * only hash_device and the coordinates, with no merchant_id.
 */
package ua.renlalix.payoneclicklib.api.nano;

import org.json.JSONObject;

import ua.renlalix.framework.api.Response;
import ua.renlalix.payoneclicklib.Api;
import ua.renlalix.payoneclicklib.api.JSONNanoMessage;
import ua.renlalix.payoneclicklib.model.Session;

public final class del_link extends JSONNanoMessage {


	public del_link(Api api, Session session) {
		super(api, session);
	}

	@Override
	public String getUrl() {
		return super.getUrl()+"delete_user";
	}

	@Override
	protected Response onReceive(String string) throws Exception {
		JSONObject sJson = new JSONObject(string);

		sJson = getResponseBody(sJson);

		String strStatus = sJson.getString(F_STATUS);

		// OTP_send is the success status; with no decodeJSON override the result is an empty
		// ResponseStub.
		return strStatus.equals(F_STATUS_OTP_SEND) ?  decodeJSON(sJson) : onReceiveError(sJson);
	}
}
