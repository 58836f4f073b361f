/*
 * Fetches the transaction archive from the archiv endpoint, turns each entry into a Transaction
 * and returns the list sorted by date, newest first.
 */
package ua.renlalix.payoneclicklib.api.nano;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.framework.api.Response;
import ua.renlalix.payoneclicklib.Api;
import ua.renlalix.payoneclicklib.api.JSONNanoMessage;
import ua.renlalix.payoneclicklib.model.Session;
import ua.renlalix.payoneclicklib.model.Transaction;

public final class history extends JSONNanoMessage {

    public history(Api api, Session session) {
        super(api, session);
    }

    @Override
    public String getUrl() {
        return super.getUrl() + "archiv";
    }

    public static class ArchivResponse extends ArrayList<Transaction> implements Response {
    }

    @Override
    public ArchivResponse decodeJSON(JSONObject json) throws JSONException {
        ArchivResponse pr24Transactions = new ArchivResponse();

        // A missing transactions array throws JSONException; an empty array yields an empty list.
        JSONArray transactions = json.getJSONArray(F_TRANSACTIONS);

        Transaction[] transactionArray = new Transaction[transactions.length()];
        Transaction transaction;

        for (int i = 0; i < transactions.length(); i++) {
            JSONObject curTran = transactions.getJSONObject(i);

            transaction = new Transaction();
            // ccy, date, dt_status, description and id are required and throw JSONException if
            // absent; amount is optional and becomes an empty string.
            transaction.setCcy(curTran.getString(F_CCY));
            transaction.setDate(curTran.getString(F_DATE));
            transaction.setAmount(curTran.optString(F_AMOUNT));
            transaction.setDtStatus(curTran.getString(F_DT_STATUS));
            transaction.setDesription(curTran.getString(F_DESCRIPTION));
            transaction.setId(curTran.getString(F_ID));
            transactionArray[i] = transaction;
        }

        // Dates must follow this pattern to sort correctly. One formatter is shared by every
        // comparison in this sort.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Arrays.sort on objects is stable, so entries that compare equal keep their server order.
        Arrays.sort(transactionArray, new Comparator<Transaction>() {
            @Override
            public int compare(Transaction transaction, Transaction transaction1) {
                // res stays 0 if anything throws, so a failed comparison treats the pair as equal.
                int res = 0;
                try {
                   // The ParsePosition form of parse returns null for a bad date instead of
                   // throwing, and the null checks below rely on that.
                   Date date = format.parse(transaction.getDate(), new ParsePosition(0));
                   // Long.compare is used rather than subtraction, so Long.MIN_VALUE for a bad
                   // date cannot overflow.
                   Date date2= format.parse(transaction1.getDate(), new ParsePosition(0));
                    // This sorts newest first; equal dates give 0, and a date that fails to parse
                    // counts as the oldest.
                    res = Long.compare(date2 == null ? Long.MIN_VALUE : date2.getTime(), date == null ? Long.MIN_VALUE : date.getTime());
                } catch (Exception ignored) {
                }
                return res;
            }
        });

        for (Transaction t : transactionArray) pr24Transactions.add(t);

        return pr24Transactions;
    }

}
