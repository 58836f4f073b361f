/*
 * Base for the one-click payment requests. onSend builds a JSON body with the action name, device
 * hash, merchant id and device coordinates, then calls encodeJSON so a subclass can add its own
 * fields. onReceive parses the reply and unwraps an optional response wrapper with
 * getResponseBody. It then passes the reply to decodeJSON when status is "success", or else to
 * onReceiveError, which throws. mSession is copied from the inherited session at the start of
 * onSend, so subclasses can read it inside encodeJSON.
 */
package ua.renlalix.payoneclicklib.api;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.framework.api.GeolocationDisabledException;
import ua.renlalix.framework.api.Message;
import ua.renlalix.framework.api.Response;
import ua.renlalix.payoneclicklib.Api;
import ua.renlalix.payoneclicklib.model.Session;

public abstract class JSONNanoMessage<R extends Response> extends NanoMessage<R> {
	/**
	 * This is the only status the default onReceive treats as success; subclasses that override
	 * onReceive compare against the F_STATUS_* values below instead.
	 */
	protected static final String STATUS_OK = "success";

	protected static final String F_STATUS = "status";
	protected static final String F_ERROR = "error";
	protected static final String F_AMOUNT = "amount";
	protected static final String F_ACTION = "action";
	protected static final String F_NEED_CVV2_FLAG = "cvv2_flag";
	protected static final String F_NEED_3DS_FLAG = "3ds_flag";
	protected static final String F_NEED_OTP_FLAG = "otp_flag";
	protected static final String F_SET_DEF_CARD = "set_default";
	protected static final String F_TRANC_ID = "transaction_id";
	protected static final String F_PHONE = "phone";
	protected static final String F_OTP = "otp";
	protected static final String F_URL = "url";
	protected static final String F_CARD_ID = "card_id";
	protected static final String F_CARD_LIST = "card_list";
	protected static final String F_DEFAULT_CARD = "default_card";
	protected static final String F_IS_VERIFY = "is_verify";
	protected static final String F_TRANSACTIONS = "transactions";
	protected static final String F_CCY = "ccy";
	protected static final String F_DATE = "date";
	protected static final String F_DT_STATUS = "dt_status";
	protected static final String F_DESCRIPTION = "description";
	protected static final String F_ID = "id";
	protected static final String F_MERCH_ID = "merchant_id";
	protected static final String F_IMEI = "hash_device";
	/**
	 * Status values that some subclasses accept as success in place of "success".
	 */
	protected static final String F_STATUS_OTP_SEND = "OTP_send";
	protected static final String F_STATUS_SEND = "send";
	protected static final String F_STATUS_NEED_CHECK = "need_check";
	protected static final String F_RESPONCE = "response";


	/**
	 * Assigned on every onSend, before encodeJSON runs, and not in the constructor, so it is only
	 * set once sending has started.
	 */
	protected Session mSession;
	public JSONNanoMessage(Api api, Session session) {
		super(api, session);
	}

	@Override
	protected String onSend() {
		mSession = session;
		JSONObject json = new JSONObject();
		try {
			/**
			 * из текущего класса получаем имя которое мы передаем в action
			 */
			json.put(F_ACTION, this.getClass().getSimpleName());

			// The simple class name is both sent as the action and matched literally below, so
			// renaming a subclass changes what the server receives and which common fields are
			// added.
			String currentMessage = getClass().getSimpleName();

			/**
			 * проверка для функций otp_confirm и del_link т.к для них не нужно передавать параметр merchant_id
			 * для del_link передаем только hash_device, для otp_confirm здесь ничего не передаем
			 */
			if(currentMessage.equals("otp_confirm") || currentMessage.equals("del_link")){

				if(currentMessage.equals("del_link")){
					json.put(F_IMEI, session.imei);
				}

			}else {
				json.put(F_IMEI, session.imei);
				json.put(F_MERCH_ID, session.merch_id);
			}

			/**
			 * собираем и передаем геолокацию
			 */
			Location loc = getApi().getDeviceLocation();
			// A missing location stops the build with GeolocationDisabledException before the
			// coordinates or any subclass fields are added.
			if (loc == null) {
				throw new GeolocationDisabledException();
			}

			// Coordinates are sent as a two-element array with latitude first, for example [10.5,
			// 20.25].
			JSONArray array = new JSONArray();
			array.put(loc.getLatitude());
			array.put(loc.getLongitude());
			json.put("_coordinates", array);

			// This runs last, so a subclass key with the same name as a common key replaces it.
			encodeJSON(json);

		} catch (JSONException e) {
			performFinishFailed(Message.ErrorCode.CODE_WRONG_OUTPUT);
		}
		return json.toString();
	}

	@Override
	protected R onReceive(String string) throws Exception {
		JSONObject json = new JSONObject(string);

		// Replies may come bare or wrapped in a response object; both reach the status check in
		// the same shape.
		json = getResponseBody(json);

		// getString throws JSONException when status is missing, so such a reply never reaches
		// decodeJSON.
		return json.getString(F_STATUS).equals(STATUS_OK) ? decodeJSON(json) : onReceiveError(json);
	}

	/**
	 * Always throws. The reply's description becomes the error text, and a missing description
	 * makes getString throw JSONException instead.
	 */
	protected R onReceiveError(JSONObject json) throws Exception {
		throw new OneClickServerError(json.getString(F_DESCRIPTION));
	}

	protected void encodeJSON(JSONObject json) throws JSONException {
	}

	/**
	 * This is the default for requests whose success carries no data, such as set_default_card and
	 * del_link; they get an empty ResponseStub.
	 */
	protected R decodeJSON(JSONObject json) throws Exception {
		return (R) new ResponseStub();
	}

	/**
	 * Example: {"response":{"status":"success"}} yields the inner object, while
	 * {"status":"success"} is returned unchanged.
	 */
	public static JSONObject getResponseBody(JSONObject sJson) throws JSONException {
		if (sJson.has(F_RESPONCE)) {
			return sJson.getJSONObject(F_RESPONCE);
		} else {
			return sJson;
		}
	}

	public static class OneClickServerError extends Message.ServerError {
		public OneClickServerError(String fail) {
			super(fail);
		}
	}

}
