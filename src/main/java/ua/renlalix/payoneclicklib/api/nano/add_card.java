/*
 * Starts card linking for a phone number: it sends the phone to the add_card endpoint and treats
 * the status OTP_send as success. It returns a CardResponse holding the reply's transaction id.
 */
package ua.renlalix.payoneclicklib.api.nano;

import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.framework.api.Response;
import ua.renlalix.payoneclicklib.Api;
import ua.renlalix.payoneclicklib.api.JSONNanoMessage;
import ua.renlalix.payoneclicklib.model.Session;

public final class add_card extends JSONNanoMessage {

    public add_card(Api api, Session session, String phone) {
		super(api, session);
		this.mPhone = phone;
	}

	public static class CardResponse extends pay.PayResponce{}

	private String mPhone;

	@Override
	protected String getUrl() {
		return super.getUrl()+"add_card";
	}

	@Override
	public void encodeJSON(JSONObject json) throws JSONException {
		// The phone must not be null; a missing leading plus is added, so "123" is sent as "+123".
		if (mPhone.startsWith("+")) {
			json.put(F_PHONE, mPhone);
		} else {
			json.put(F_PHONE, "+" + mPhone);
		}
	}

	@Override
	protected Response onReceive(String string) throws Exception {
		JSONObject sJson = new JSONObject(string);

		sJson = getResponseBody(sJson);

		String strStatus = sJson.getString(F_STATUS);

		// Only OTP_send counts as success here; a plain "success" goes to onReceiveError.
		return strStatus.equals(F_STATUS_OTP_SEND) ?  decodeJSON(sJson) : onReceiveError(sJson);
	}

	@Override
	public CardResponse decodeJSON(JSONObject json) throws JSONException {
		CardResponse response = new CardResponse();

	  	// optString gives an empty string when transaction_id is absent.
	  	String sTranId = json.optString(F_TRANC_ID);

		if (sTranId != null) response.setTransactionId(sTranId);

		return response;
	}
}
