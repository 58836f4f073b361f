/*
 * Tests the user settings screen: entering a phone, confirming it with a code sent by the stub
 * server, and saving the user's name and phone. start opens the activity and finds the phone field
 * and the save button. enterCode waits for the code dialog that codeDialog finds, types into it
 * and presses OK. Save is enabled only when the typed phone has ten digits and differs from the
 * saved one.
 */
package bravatra.sanavto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import bravatra.sanavto.BusApi;
import bravatra.sanavto.Loop;
import bravatra.sanavto.R;
import bravatra.sanavto.utils.MaskedEditText;
import bravatra.sanavto.utils.SaveData;

@RunWith(RobolectricTestRunner.class)
public class UserSettingActivityTest {

    /**
     * Ten digits, shown by the masked field as "(050) 123-45-67".
     */
    private static final String PHONE = "0501234567";

    @Rule
    public final BusApi api = new BusApi();

    private UserSettingActivity activity;
    private MaskedEditText phone;
    private Button save;

    private void start() {
        activity = Robolectric.setupActivity(UserSettingActivity.class);
        phone = (MaskedEditText) activity.findViewById(R.id.edt_user_phone);
        save = (Button) activity.findViewById(R.id.btn_save_setting);
    }

    /** Waits for the code dialog, types the code in it and presses OK. */
    private void enterCode(String code) {
        // The dialog appears only after the server answers, so it is polled for.
        Loop.until(() -> codeDialog() != null);
        AlertDialog dialog = codeDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns the latest dialog only when it is showing and holds the code field, otherwise null,
     * so plain message dialogs are skipped.
     */
    private static AlertDialog codeDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.editText) != null ? (AlertDialog) dialog : null;
    }

    @Test
    public void verifiedPhoneIsSavedWithTheUsersName() {
        start();
        phone.setText(PHONE);
        assertEquals("(050) 123-45-67", phone.getText().toString());
        assertTrue(save.isEnabled());

        save.performClick();
        Loop.until(() -> codeDialog() != null);
        // The code to type is the one the stub server reports as sent to this phone.
        enterCode(api.server.sentCode(PHONE));
        SaveData saveData = new SaveData(activity);
        Loop.until(() -> "Иван Петренко".equals(saveData.getUserName()));
        assertEquals(PHONE, saveData.getPhoneNumber());
        assertTrue(Loop.shown(activity.getString(R.string.saved_done)));
        // After saving, the typed phone equals the stored one, so save turns off.
        assertFalse(save.isEnabled());
    }

    @Test
    public void saveIsEnabledOnlyForANewPhoneOfTenDigits() {
        // The phone is stored in masked form but read back as the bare ten digits.
        new SaveData(RuntimeEnvironment.getApplication()).putPhoneNumber("(050) 123-45-67");
        assertEquals(PHONE, new SaveData(RuntimeEnvironment.getApplication()).getPhoneNumber());
        start();
        assertEquals("(050) 123-45-67", phone.getText().toString());
        assertFalse(save.isEnabled());
        // Nine digits keep save off; the tenth enables it; typing the saved number disables it
        // again.
        phone.setText("067000000");
        assertFalse(save.isEnabled());
        phone.setText("0670000000");
        assertTrue(save.isEnabled());
        phone.setText(PHONE);
        assertFalse(save.isEnabled());
        activity.findViewById(R.id.btn_clear).performClick();
        assertEquals("", phone.getText().toString());
    }

    @Test
    public void wrongOrMalformedCodeAndShortPhoneAnswerWithAMessage() {
        start();
        // A six-digit phone is rejected before any code dialog is shown.
        phone.setText("050123");
        save.performClick();
        assertTrue(Loop.shown("Не верный формат телефона!"));

        phone.setText(PHONE);
        save.performClick();
        // Three digits fail the format check; the code dialog seen afterwards is kept to compare
        // with the next one.
        enterCode("123");
        Loop.until(() -> Loop.shown("Неверный формат кода!"));
        AlertDialog again = codeDialog();

        // Picks a four-digit code that differs from the one sent, so the server rejects it.
        String wrong = api.server.sentCode(PHONE).equals("0000") ? "1111" : "0000";
        enterCode(wrong);
        Loop.until(() -> Loop.shown("Ошыбка! Неверный код!"));
        // A wrong code opens a new code dialog instance, and the stored phone still reads as a
        // single space, not PHONE.
        Loop.until(() -> codeDialog() != null && codeDialog() != again);
        assertNotSame(again, codeDialog());
        assertEquals(" ", new SaveData(activity).getPhoneNumber());
    }

    @Test
    public void menuOpensTheSiteAndAbout() {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_abouts);
        assertEquals(AboutsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_site);
        assertEquals("http://bus-company.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
