/*
 * Exposes the payment server calls as package-private methods on top of the framework Api. Each
 * method hands its response listener, the nano message class for that call and its arguments, in a
 * fixed order, to the inherited makeRequest and returns the resulting Message. The overrides
 * supply the two init parameters and pass received JSON and fail codes on to the superclass.
 */
package ua.renlalix.payoneclicklib;

import android.content.Context;

import ua.renlalix.framework.api.Message;
import ua.renlalix.framework.api.ResponseListener;
import ua.renlalix.framework.api.Session;
import ua.renlalix.framework.network.NetDevice;
import ua.renlalix.payoneclicklib.api.JSONNanoMessage;
import ua.renlalix.payoneclicklib.api.ResponseStub;
import ua.renlalix.payoneclicklib.api.nano.add_card;
import ua.renlalix.payoneclicklib.api.nano.del_link;
import ua.renlalix.payoneclicklib.api.nano.get_card_list;
import ua.renlalix.payoneclicklib.api.nano.history;
import ua.renlalix.payoneclicklib.api.nano.otp_confirm;
import ua.renlalix.payoneclicklib.api.nano.pay;
import ua.renlalix.payoneclicklib.api.nano.set_default_card;
import ua.renlalix.payoneclicklib.model.PayData;

public final class Api extends ua.renlalix.framework.api.Api {

    /**
     * Protected, so instances come only from subclasses or from this package.
     */
    protected Api(Context context, NetDevice netDevice, Session session, ApiEventListener apiEventListener) {
        super(context, netDevice, session, apiEventListener);
    }

    /**
     * Calls without request arguments pass only the listener and the message class.
     */
    Message get_card_list(ResponseListener<get_card_list.CardListResponse> callback) {
        return makeRequest(callback, get_card_list.class);
    }

    Message pay(PayData payData, ResponseListener<pay.PayResponce> callback) {
        return makeRequest(callback, pay.class, payData);
    }

    Message otp_confirm(String ext_id, String phone, String otp, ResponseListener<otp_confirm.OtpResponse> callback) {
        // Arguments go to makeRequest as otp, phone, ext_id, which is not the order of this
        // method's parameters.
        return makeRequest(callback, otp_confirm.class, otp, phone, ext_id);
    }

    /**
     * Same call without a phone; the arguments are passed as otp, ext_id.
     */
    Message otp_confirm(String ext_id,  String otp, ResponseListener<otp_confirm.OtpResponse> callback) {
        return makeRequest(callback, otp_confirm.class, otp, ext_id);
    }

    Message add_card(String ref, ResponseListener<add_card.CardResponse> callback) {
        return makeRequest(callback, add_card.class, ref);
    }

    Message set_default_card(String cardDefaultRef, ResponseListener<ResponseStub> callback) {
        return makeRequest(callback, set_default_card.class, cardDefaultRef);
    }

    Message history(ResponseListener<history.ArchivResponse> callback) {
        return makeRequest(callback, history.class);
    }

    Message del_link(ResponseListener callback) {
        return makeRequest(callback, del_link.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setLastServerFailCode(String lastServerFailCode) {
        super.setLastServerFailCode(lastServerFailCode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object[] createInitParams() {
        // Always returns two elements: this Api at index 0 and the session at index 1.
        Object[] params = new Object[2];
        params[0] = this;
        params[1] = mSession;
        return params;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onReceiveByMessage(Message message, String json) throws Exception {
        // OneClickServerError is caught only to be rethrown as is, so it and every other exception
        // reach the caller unchanged.
        try {
            super.onReceiveByMessage(message, json);
        } catch (JSONNanoMessage.OneClickServerError exception) {
            throw exception;
        }
    }
}
