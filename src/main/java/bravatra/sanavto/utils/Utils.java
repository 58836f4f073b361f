/*
 * Wraps a Context for the small helpers the screens share: a connectivity check, toasts and
 * dialogs, and turning the server's date strings into the display forms.
 */
package bravatra.sanavto.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Utils {

    private static final String SERVER_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String SERVER_DATE = "yyyy-MM-dd";

    private Context mContext;

    public Utils(Context context) {
        mContext = context;
    }

    public boolean isOnline() {
        // getActiveNetworkInfo returns null when there is no network, so null counts as offline.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public void showToast(String text) {
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(String text) {
        // This dialog has no buttons; it is closed with Back or by tapping outside it.
        new AlertDialog.Builder(mContext).setMessage(text).show();
    }

    public void showMessageButton(String text) {
        // A null listener still closes the dialog when OK is tapped.
        new AlertDialog.Builder(mContext).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * The server's "2026-12-20 08:30:00" becomes "20.12 08:30"; text in another form is kept as is.
     */
    public String dateToFormat(String date) {
        return convert(date, SERVER_DATE_TIME, "dd.MM HH:mm");
    }

    /**
     * The server's "2026-12-20" becomes "20.12.2026"; text in another form is kept as is.
     */
    public String dateToMyTickets(String date) {
        return convert(date, SERVER_DATE, "dd.MM.yyyy");
    }

    /**
     * Both formatters are created on each call and use the default locale, so no formatter is
     * shared between calls.
     */
    private String convert(String date, String from, String to) {
        // parse is lenient and reads from the start of the text, so extra text after the pattern
        // is ignored and out-of-range fields roll over instead of failing.
        try {
            return new SimpleDateFormat(to, Locale.getDefault())
                    .format(new SimpleDateFormat(from, Locale.getDefault()).parse(date));
        } catch (ParseException e) {
            // Text that does not parse is returned unchanged for display.
            return date;
        }
    }
}
