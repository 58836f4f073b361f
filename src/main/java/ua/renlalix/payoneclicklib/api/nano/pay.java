/*
 * Sends a payment built from a PayData to the pay endpoint. The request carries phone, amount,
 * currency and description, plus the card id and the cvv2, 3ds, otp and set_default flags only
 * when they are set. Any of the statuses success, need_check, OTP_send or send counts as accepted.
 * The reply's status, url and transaction id are copied into a PayResponce, so the caller can tell
 * which of these statuses came back.
 */
package ua.renlalix.payoneclicklib.api.nano;

import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.framework.api.Response;
import ua.renlalix.payoneclicklib.Api;
import ua.renlalix.payoneclicklib.api.JSONNanoMessage;
import ua.renlalix.payoneclicklib.model.PayData;
import ua.renlalix.payoneclicklib.model.Session;

public final class pay extends JSONNanoMessage {

    public pay(Api api, Session session, PayData payData) {
        super(api, session);
        this.mPayData = payData;
    }

    /**
     * add_card.CardResponse and otp_confirm.OtpResponse extend this class, so all three carry the
     * PayData fields.
     */
    public static class PayResponce extends PayData implements Response {

    }

    private PayData mPayData;

    @Override
    protected String getUrl() {
        return super.getUrl() + "pay";
    }

    @Override
    public void encodeJSON(JSONObject json) throws JSONException {
        // Unlike in add_card, the phone is optional here; when present, it gets a leading plus if
        // it lacks one.
        if (mPayData.getPhone() != null) {
            if (mPayData.getPhone().startsWith("+")) {
                json.put(F_PHONE, mPayData.getPhone());
            } else {
                json.put(F_PHONE, "+" + mPayData.getPhone());
            }
        }
        json.put(F_AMOUNT, mPayData.getAmount());
        json.put(F_CCY, mPayData.getCcy());
        json.put(F_DESCRIPTION, mPayData.getDescription());
        // An absent optional value leaves its key out of the request rather than sending null.
        if (mPayData.getCardId() != null) json.put(F_CARD_ID, mPayData.getCardId());
        if (mPayData.getNeedCvv2Flag() != null)
            json.put(F_NEED_CVV2_FLAG, mPayData.getNeedCvv2Flag());
        if (mPayData.getNeed3DSFlag() != null) json.put(F_NEED_3DS_FLAG, mPayData.getNeed3DSFlag());
        if (mPayData.getNeedOtpFlag() != null) json.put(F_NEED_OTP_FLAG, mPayData.getNeedOtpFlag());
        if (mPayData.getGetDefCardFlag() != null)
            json.put(F_SET_DEF_CARD, mPayData.getGetDefCardFlag());
    }

    @Override
    protected Response onReceive(String string) throws Exception {
        JSONObject sJson = new JSONObject(string);

        sJson = getResponseBody(sJson);

        String strStatus = sJson.getString(F_STATUS);

        // All four accepted statuses decode the same way; any other status becomes
        // OneClickServerError.
        return strStatus.equals(STATUS_OK) || strStatus.equals(F_STATUS_NEED_CHECK) || strStatus.equals(F_STATUS_OTP_SEND) || strStatus.equals(F_STATUS_SEND)
                ? decodeJSON(sJson) : onReceiveError(sJson);
    }

    @Override
    public PayResponce decodeJSON(JSONObject json) throws JSONException {
        PayResponce response = new PayResponce();
        // The status is stored exactly as returned, while url and transaction_id become empty
        // strings when absent.
        response.setPaymentStatus(json.getString(F_STATUS));
        response.setUrl(json.optString(F_URL));
        response.setTransactionId(json.optString(F_TRANC_ID));
        return response;
    }
}
