/*
 * Fetches the linked cards from the card_list endpoint and turns the card_list array into Card
 * objects, keeping the server's order.
 */
package ua.renlalix.payoneclicklib.api.nano;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.framework.api.Response;
import ua.renlalix.payoneclicklib.Api;
import ua.renlalix.payoneclicklib.api.JSONNanoMessage;
import ua.renlalix.payoneclicklib.model.Card;
import ua.renlalix.payoneclicklib.model.Session;

public final class get_card_list extends JSONNanoMessage {

	public get_card_list(Api api, Session session) {
		super(api, session);
	}

	@Override
	public String getUrl() {
		return super.getUrl()+"card_list";
	}

	public static class CardListResponse extends ArrayList<Card> implements Response {

	}

	@Override
	public CardListResponse decodeJSON(JSONObject json) throws JSONException {
		CardListResponse cardList = new CardListResponse();
		// A missing card_list throws JSONException; an empty array yields an empty list.
		JSONArray jsonCardList = json.getJSONArray(F_CARD_LIST);

		Card[] cards = new Card[jsonCardList.length()];
		Card card;

		for (int i = 0; i < jsonCardList.length(); i++) {
			JSONObject curCard = jsonCardList.getJSONObject(i);

			card = new Card();
			// default_card and card_id are required for each card and throw if absent, while
			// is_verify defaults to false.
			card.setDefault_card(curCard.getBoolean(F_DEFAULT_CARD));
			card.setCard_id(curCard.getString(F_CARD_ID));
			card.setIsVerify(curCard.optBoolean(F_IS_VERIFY));

			cards[i] = card;
		}

		for (Card t : cards) cardList.add(t);

		return cardList;
	}
}
