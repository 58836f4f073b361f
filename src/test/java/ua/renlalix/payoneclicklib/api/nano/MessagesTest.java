/*
 * Tests for the nano message classes. They check that history decoding sorts transactions newest
 * first, and that add_card, otp_confirm and pay send phones with a leading plus. They also check
 * that the status in a reply decides between a response object and a
 * JSONNanoMessage.OneClickServerError that carries the reply's description.
 */
package ua.renlalix.payoneclicklib.api.nano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.renlalix.payoneclicklib.api.JSONNanoMessage;
import ua.renlalix.payoneclicklib.model.PayData;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Test
    public void historyComesNewestFirst() throws Exception {
        JSONObject json = new JSONObject("{\"transactions\":["
                + "{\"id\":\"1\",\"date\":\"2026-12-01 10:00:00\",\"amount\":\"1\",\"ccy\":\"UAH\",\"dt_status\":\"success\",\"description\":\"a\"},"
                + "{\"id\":\"2\",\"date\":\"2026-12-03 09:00:00\",\"amount\":\"2\",\"ccy\":\"UAH\",\"dt_status\":\"success\",\"description\":\"b\"},"
                + "{\"id\":\"3\",\"date\":\"2026-12-02 23:59:59\",\"ccy\":\"UAH\",\"dt_status\":\"failure\",\"description\":\"c\"}]}");
        // The input order is 1, 2, 3. Sorting by date puts id 2 (December 3) first, then id 3
        // (December 2, 23:59:59), then id 1 (December 1), which gives "2 3 1".
        history.ArchivResponse transactions = new history(null, null).decodeJSON(json);
        assertEquals("2 3 1", transactions.get(0).getId() + " " + transactions.get(1).getId() + " " + transactions.get(2).getId());
        // Transaction 3 is now at index 1 and has no amount key, so its decoded amount must be an
        // empty string rather than null.
        assertEquals("", transactions.get(1).getAmount());

        StringBuilder many = new StringBuilder("{\"transactions\":[");
        for (int i = 0; i < 32; i++) {
            // Even i gets 2026-12-01 and odd i gets 2026-12-02, so 16 of the 32 entries share each
            // date.
            many.append(i == 0 ? "" : ",").append("{\"id\":\"").append(i).append("\",\"date\":\"2026-12-0").append(1 + i % 2)
                    .append(" 10:00:00\",\"ccy\":\"UAH\",\"dt_status\":\"success\",\"description\":\"d\"}");
        }
        transactions = new history(null, null).decodeJSON(new JSONObject(many.append("]}").toString()));
        // Newest first puts the 16 December 2 entries at indexes 0 to 15 and the December 1
        // entries at 16 to 31, and these two reads check that boundary.
        assertEquals("2026-12-02 10:00:00 2026-12-01 10:00:00", transactions.get(15).getDate() + " " + transactions.get(16).getDate());
    }

    @Test
    public void phonesAreSentWithAPlus() throws Exception {
        JSONObject json = new JSONObject();
        // The same JSON object is reused, so each encodeJSON call overwrites the phone key checked
        // next. A number given without a plus must gain one.
        new add_card(null, null, "380501234567").encodeJSON(json);
        assertEquals("+380501234567", json.getString("phone"));
        // A number that already starts with a plus must come back with only one.
        new otp_confirm(null, null, "1234", "+380501234567", "pay").encodeJSON(json);
        assertEquals("+380501234567", json.getString("phone"));
        PayData data = new PayData();
        data.setPhone("380671112233");
        // Here the phone comes from PayData rather than from a constructor argument.
        new pay(null, null, data).encodeJSON(json);
        assertEquals("+380671112233", json.getString("phone"));
    }

    @Test
    public void statusesDecideBetweenAnswerAndServerError() throws Exception {
        pay payMessage = new pay(null, null, new PayData());
        for (String status : new String[]{"success", "send", "OTP_send", "need_check"}) {
            // Each of these four statuses, read from inside the response object, must give a
            // PayResponce rather than a server error.
            pay.PayResponce response = (pay.PayResponce) payMessage.onReceive("{\"response\":{\"status\":\"" + status + "\",\"url\":\"u\"}}");
            assertEquals(status, response.getPaymentStatus());
        }
        // A successful OTP confirmation that carries no url must decode to an empty url.
        assertEquals("", ((otp_confirm.OtpResponse) new otp_confirm(null, null, "1", "x")
                .onReceive("{\"status\":\"success\"}")).getUrl());
        try {
            // For add_card a plain success status must throw, and the reply's description must end
            // up in the exception's fail field.
            new add_card(null, null, "1").onReceive("{\"status\":\"success\",\"description\":\"expected OTP_send\"}");
            fail();
        } catch (JSONNanoMessage.OneClickServerError e) {
            assertEquals("expected OTP_send", e.fail);
        }
        try {
            // A top-level failure status must make pay throw, again with the description in fail.
            payMessage.onReceive("{\"status\":\"failure\",\"description\":\"declined\"}");
            fail();
        } catch (JSONNanoMessage.OneClickServerError e) {
            assertEquals("declined", e.fail);
        }
    }
}
