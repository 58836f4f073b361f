/*
 * Lets the user replace the stored phone number after confirming it with a code from the server.
 * The phone field is prefilled from SaveData, and every edit runs validatePhone, which enables the
 * save button only for a number long enough and different from the stored one. Saving calls
 * getVerifyPhone; if the server reports success, enterCodeDialog asks for a four-character code,
 * and checkVerificationCode sends phone and code back. On a confirmed code the number is stored
 * and Methods.getUserInfo is called. The shared pd field holds the progress dialog of whichever
 * request is running, and each callback dismisses it.
 */
package bravatra.sanavto.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.mikepenz.iconics.view.IconicsTextView;

import bravatra.sanavto.R;
import bravatra.sanavto.base.BaseActivity;
import bravatra.sanavto.server.Methods;
import bravatra.sanavto.utils.MaskedEditText;
import bravatra.sanavto.utils.SaveData;
import bravatra.sanavto.utils.Utils;

public class UserSettingActivity extends BaseActivity implements View.OnClickListener {

    private static String TAG = "NUMBER";
    private IconicsTextView clear;
    private MaskedEditText edtPhone;
    private Button btnSaveSetting;
    /**
     * Recreated for every request and dismissed inside that request's callback, so it only ever
     * refers to the latest dialog.
     */
    private ProgressDialog pd;

    private SaveData mSaveData;
    private Methods mMethod;
    private Utils utils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadView();
    }

    @Override
    protected int getLayoutResourceIdentifier() {
        return R.layout.ac_user_setting;
    }

    private void loadView() {
        mSaveData = new SaveData(this);
        mMethod = new Methods(this);
        utils = new Utils(this);

        clear = (IconicsTextView) findViewById(R.id.btn_clear);
        clear.setOnClickListener(this);

        edtPhone = (MaskedEditText) findViewById(R.id.edt_user_phone);
        edtPhone.setText(mSaveData.getPhoneNumber());
        // The watcher is added after the prefill, so the initial setText does not run
        // validatePhone; the button is then forced disabled below and stays so until the user
        // edits the field.
        edtPhone.addTextChangedListener(new InfoTextWatcher(edtPhone));

        btnSaveSetting = (Button) findViewById(R.id.btn_save_setting);
        btnSaveSetting.setOnClickListener(this);
        btnSaveSetting.setEnabled(false);
        btnSaveSetting.setBackground(getResources().getDrawable(R.drawable.button_pay_invisible));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_site:
                String url = "http://bus-company.example";
                Intent siteIntent = new Intent(Intent.ACTION_VIEW);
                siteIntent.setData(Uri.parse(url));
                startActivity(siteIntent);
                break;
            case R.id.action_abouts:
                Intent intent = new Intent(this, AboutsActivity.class);
                startActivity(intent);
                break;
        }
        // The superclass result is returned after the switch, so the base activity may still react
        // to the same item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_clear:
                edtPhone.setText("");
                break;
            case R.id.btn_save_setting:
                // Hides the keyboard before a progress dialog or message appears over the form.
                View view = this.getCurrentFocus();
                if ( view != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // Re-checks the length here as well as in validatePhone. For example, a
                // 9-character value from getText(true) only shows a format message and sends no
                // request.
                if (edtPhone.getText(true).toString().length() >= 10) {
                    getVerifyPhone(edtPhone.getText(true).toString());
                } else {
                    utils.showMessage("Не верный формат телефона!");
                }
                break;
        }
    }

    /**
     * Issues a GET with the phone appended to the path; the base comes from the system property
     * bus.verify.url, with a built-in default. The reply is read as a JSON array whose first
     * object carries "success" or "error". Examples: [{"success":true}] opens the code dialog;
     * [{"error":"x"}] shows x; a null result, as on a network failure, shows a generic error.
     */
    public void getVerifyPhone(String phone) {
		JsonObject body = new JsonObject();
        body.addProperty("from", phone);

        if (utils.isOnline()) {
            pd = new ProgressDialog(this);
            pd.setMessage("Подождите!");
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.show();

            Ion.with(UserSettingActivity.this)
            .load(System.getProperty("bus.verify.url", "http://bus-api.example") + "/restApi/verifyPhone/" + phone)
            .asJsonArray()
            .setCallback(new FutureCallback<JsonArray>() {
                @Override
                public void onCompleted(Exception e, JsonArray result) {

                    // The whole reply is searched for "success" first, so a reply containing both
                    // words takes this branch; with success false nothing is shown and only the
                    // dialog closes.
                    if (result != null && result.toString().contains("success")) {
                        if (result.get(0).getAsJsonObject().get("success").getAsBoolean()) {
                            enterCodeDialog();
                        }
                    } else if (result != null && result.toString().contains("error")) {
                        utils.showMessage(result.get(0).getAsJsonObject().get("error").getAsString());
                    } else {
                        utils.showMessage("Ошибка получения данных!");
                    }

                    pd.dismiss();
                }
            });

        } else {
            // When offline, no progress dialog is created and no request is made.
            utils.showMessage(getResources().getString(R.string.no_internet));
        }
    }

    /**
     * POSTs a JSON body with phone and code to checkVerificationCode and, unlike getVerifyPhone,
     * does not check connectivity first. Any non-success reply reopens the code dialog, so the
     * user can retry until a code is accepted or the dialog is cancelled.
     */
    public void checkVerificationCode(String phone, String code) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("code", code);

        pd = new ProgressDialog(this);
        pd.setMessage("Подождите!");
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();

        try {
            Ion.with(UserSettingActivity.this)
                    .load(System.getProperty("bus.verify.url", "http://bus-api.example") + "/restApi/checkVerificationCode")
                    .setJsonObjectBody(body)
                    .asJsonArray()
                    .setCallback(new FutureCallback<JsonArray>() {
                        @Override
                        public void onCompleted(Exception e, JsonArray result) {

                            if (result != null && result.toString().contains("success")) {
                                if (result.get(0).getAsJsonObject().get("success").getAsBoolean()) {
                                    // The stored number is read again from the field rather than
                                    // taken from the phone parameter.
                                    mSaveData.putPhoneNumber(edtPhone.getText(true).toString());
                                    utils.showMessage(getResources().getString(R.string.saved_done));

                                    if (utils.isOnline()) {
                                        mMethod.getUserInfo(edtPhone.getText(true).toString());
                                        // Disabling the button again means the same number cannot
                                        // be resubmitted until another edit runs validatePhone.
                                        btnSaveSetting.setEnabled(false);
                                        btnSaveSetting.setBackground(getResources().getDrawable(R.drawable.button_pay_invisible));
                                    } else {
                                        utils.showMessage(getResources().getString(R.string.no_internet));
                                    }
                                }
                            } else {
                                // A non-null exception is treated as a connection problem;
                                // anything else is treated as a wrong code.
                                utils.showMessage(e != null ? getResources().getString(R.string.no_internet) : "Ошыбка! Неверный код!");
                                enterCodeDialog();
                            }

                            pd.dismiss();
                        }
                    });
        } catch (Exception ee){}
    }

    /**
     * Shows a non-cancelable dialog for the code. OK accepts exactly four characters with no
     * space; e.g. "12 3" has length 4 but is rejected. A rejected entry shows a message and opens
     * a fresh dialog, so the prompt repeats until a valid code is sent or Cancel is pressed.
     */
    public void enterCodeDialog() {
        LayoutInflater li = getLayoutInflater();
        final View dialogView = li.inflate(R.layout.el_dialog_code, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setView(dialogView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                EditText edtCode = (EditText)dialogView.findViewById(R.id.editText);

                if (edtCode.getText().toString().length() == 4 && !edtCode.getText().toString().contains(" ")) {
                    checkVerificationCode(edtPhone.getText(true).toString(), edtCode.getText().toString());
                } else {
                    utils.showMessage("Неверный формат кода!");
                    enterCodeDialog();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = builder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Decides whether the save button is enabled; the watcher ignores the returned value. Text
     * shorter than 10 characters always disables it. If the stored number contains a space, any
     * 10+ entry enables it. Otherwise it enables only when the entry does not contain the stored
     * number: stored "0501234567" and the same entry disables, "0501234568" enables.
     */
    private boolean validatePhone() {
        if (edtPhone.getText(true).toString().length() >= 10) {
			if (mSaveData.getPhoneNumber().contains(" ")) {
				btnSaveSetting.setEnabled(true);
				btnSaveSetting.setBackground(getResources().getDrawable(R.drawable.button_pay));
				return true;
			} else {
				if (!edtPhone.getText(true).toString().contains(mSaveData.getPhoneNumber())) {
					btnSaveSetting.setEnabled(true);
					btnSaveSetting.setBackground(getResources().getDrawable(R.drawable.button_pay));
					return true;
				}
			}
        }

        btnSaveSetting.setEnabled(false);
        btnSaveSetting.setBackground(getResources().getDrawable(R.drawable.button_pay_invisible));
        return false;
    }

    /**
     * Non-static so it can call validatePhone; only afterTextChanged acts, dispatching on the
     * watched view's id.
     */
    public class InfoTextWatcher implements TextWatcher {

        private View view;
        private InfoTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence charSequence, int start,
                                  int before, int count) {
        }

        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.edt_user_phone:
                    validatePhone();
                break;
            }
        }
    }

}
