/*
 * Marks the card with the given id as the default through the default_card endpoint, sending
 * card_id along with the common fields.
 */
package ua.renlalix.payoneclicklib.api.nano;

import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.payoneclicklib.Api;
import ua.renlalix.payoneclicklib.api.JSONNanoMessage;
import ua.renlalix.payoneclicklib.model.Session;

/**
 * With no onReceive override, a "success" status yields an empty ResponseStub and any other status
 * throws OneClickServerError.
 */
public final class set_default_card extends JSONNanoMessage {

    public set_default_card(Api api, Session session, String cardId) {
		super(api, session);
		this.mCardId = cardId;
	}

	private String mCardId;

	@Override
	public String getUrl() {
		return super.getUrl()+"default_card";
	}

	@Override
	public void encodeJSON(JSONObject json) throws JSONException {
		json.put(F_CARD_ID, mCardId);
	}

}
