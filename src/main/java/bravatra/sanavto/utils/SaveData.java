/*
 * Stores and reads a few user strings in the private SharedPreferences file "dataPreference", one
 * key per value. Every put writes through the one editor made in the constructor and commits at
 * once. Every get supplies its own default. Phone numbers are reduced to digits before they are
 * stored.
 */
package bravatra.sanavto.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SaveData {

    private Context mActivity;
    private SharedPreferences mPreferences;
    /**
     * One editor is reused for every write, so each commit also writes any edit left pending on
     * it.
     */
    private SharedPreferences.Editor mEditor;
    private static final String KEY_PHONE = "phone";
    private static final String KEY_TICKET_ID_CANCEL = "ticketCancel";
    private static final String KEY_TARIFF = "tariff";
    private static final String KEY_USER_TICKET = "ticket";
    private static final String KEY_USER_NAME = "name";
    private static final String KEY_USER_SURNAME = "surname";

    public SaveData(Context activity) {
        mActivity = activity;
        mPreferences = mActivity.getSharedPreferences("dataPreference", Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
    }

    public void putPhoneNumber(String phone){
        mEditor.putString(KEY_PHONE, deleteSymbol(phone));
        // commit writes synchronously, so the value is on disk before this returns.
        mEditor.commit();
    }

    /**
     * Keeps the digits alone, so "+38 (050) 123" gives "38050123"; a string with no digits gives
     * null, which is then stored.
     */
    private String deleteSymbol(String phone) {
        String digits = null;
        Pattern p = Pattern.compile("[0-9]+");
        Matcher m = p.matcher(phone);
        while(m.find()) {
            digits = digits == null ? m.group() : digits + m.group();
        }
        return digits;
    }
    public String getPhoneNumber(){
        // With no phone stored this returns a single space, not an empty string.
        return mPreferences.getString(KEY_PHONE, " ");
    }


    public void putTicketIdTemp(String id){
        mEditor.putString(KEY_TICKET_ID_CANCEL, id);
        mEditor.commit();
    }
    public String getTicketIdTemp(){
        // The null default lets callers tell that no id has been stored.
        return mPreferences.getString(KEY_TICKET_ID_CANCEL, null);
    }


    public void putTariff(String data){
        mEditor.putString(KEY_TARIFF, data);
        mEditor.commit();
    }
    public String getTariff(){
        // With nothing stored this returns "[{}]", the same default getUserTicket uses.
        return mPreferences.getString(KEY_TARIFF, "[{}]");
    }

    public void putUserTicket(String data){
        mEditor.putString(KEY_USER_TICKET, data);
        mEditor.commit();
    }

    public void putUserName(String data){
        mEditor.putString(KEY_USER_NAME, data);
        mEditor.commit();
    }
    public String getUserName(){
        return mPreferences.getString(KEY_USER_NAME, "");
    }

    public void putUserSurname(String data) {
        mEditor.putString(KEY_USER_SURNAME, data);
        mEditor.commit();
    }
    public String getSurname(){
        return mPreferences.getString(KEY_USER_SURNAME, "");
    }

    public String getUserTicket(){
        return mPreferences.getString(KEY_USER_TICKET, "[{}]");
    }
}
