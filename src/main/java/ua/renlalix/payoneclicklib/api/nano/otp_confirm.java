/*
 * Confirms a one-time password at an endpoint path chosen by the caller. The request carries the
 * otp plus the phone, normalized to a leading plus, or, when no phone was given, the device hash
 * from mSession. The base onSend adds neither merchant_id nor hash_device for this class. A reply
 * with status success or need_check yields an OtpResponse holding the url field.
 */
package ua.renlalix.payoneclicklib.api.nano;

import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.framework.api.Response;
import ua.renlalix.payoneclicklib.Api;
import ua.renlalix.payoneclicklib.api.JSONNanoMessage;
import ua.renlalix.payoneclicklib.model.Session;

public final class otp_confirm extends JSONNanoMessage {

	private String mOtp;
	private String mPhone;
	/**
	 * Appended as is to the base URL, so it holds only the endpoint part.
	 */
	private String mActionUrl;

	public otp_confirm(Api api, Session session, String otp, String phone, String actionUrl) {
		super(api, session);
		this.mOtp = otp;
		this.mPhone = phone;
		this.mActionUrl = actionUrl;
	}

	public otp_confirm(Api api, Session session, String otp, String actionUrl) {
		super(api, session);
		this.mOtp = otp;
		this.mPhone = null;
		this.mActionUrl = actionUrl;
	}

	@Override
	public String getUrl() {
		return super.getUrl()+mActionUrl;
	}

	@Override
	public void encodeJSON(JSONObject json) throws JSONException {
		json.put(F_OTP, mOtp);
		if (mPhone !=null) {
			if (mPhone.startsWith("+")) {
				json.put(F_PHONE, mPhone);
			} else {
				json.put(F_PHONE, "+" + mPhone);
			}
		}else {
			// mSession is set in onSend before encodeJSON is called, so it is available here.
			json.put(F_IMEI, mSession.imei);
		}
	}

	@Override
	protected Response onReceive(String string) throws Exception {

		JSONObject sJson = new JSONObject(string);

		sJson = getResponseBody(sJson);

		String strStatus = sJson.getString(F_STATUS);

		return (strStatus.equals(STATUS_OK)||(strStatus.equals(F_STATUS_NEED_CHECK)) ?  decodeJSON(sJson) : onReceiveError(sJson));

	}


	@Override
	public OtpResponse decodeJSON(JSONObject json) throws JSONException {
		OtpResponse response = new OtpResponse();

		// An absent url becomes an empty string.
		String sUrl = json.optString(F_URL);

		if (sUrl != null) response.setUrl(sUrl);

		return response;
	}

	public static class OtpResponse extends pay.PayResponce {
	}

}
