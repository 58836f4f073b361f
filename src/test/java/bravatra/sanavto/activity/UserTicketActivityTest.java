/*
 * Tests the user's ticket list: tickets for the phone saved in SaveData are loaded from the stub
 * server, newest first, saved for offline use and opened into the detail screen by a tap. Without
 * a phone the screen asks for one and sets no adapter; with an unknown phone or a stopped server
 * it shows a message; offline it shows the saved copy. SaveData is built in setUp on the
 * application context, so a value put before the activity starts reaches it.
 */
package bravatra.sanavto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.junit.Before;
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
import bravatra.sanavto.model.Ticket;
import bravatra.sanavto.utils.SaveData;

@RunWith(RobolectricTestRunner.class)
public class UserTicketActivityTest {

    @Rule
    public final BusApi api = new BusApi();

    private SaveData saveData;

    @Before
    public void setUp() {
        saveData = new SaveData(RuntimeEnvironment.getApplication());
    }

    private static ListView list(UserTicketActivity activity) {
        return (ListView) activity.findViewById(R.id.lv_news);
    }

    /**
     * getItemAtPosition reads through the list's adapter, so the list must be filled first.
     */
    private static Ticket ticket(UserTicketActivity activity, int position) {
        return (Ticket) list(activity).getItemAtPosition(position);
    }

    @Test
    public void ticketsOfTheSavedPhoneComeNewestFirstAndOpenTheirDetail() {
        saveData.putPhoneNumber("0501234567");
        UserTicketActivity activity = Robolectric.setupActivity(UserTicketActivity.class);
        Loop.until(() -> list(activity).getAdapter() != null);

        // Three tickets: the first is the newest and active, while the last is no longer active.
        assertEquals(3, list(activity).getAdapter().getCount());
        Ticket newest = ticket(activity, 0);
        assertEquals("Киев Одесса 28.12.2026 22:00 29.12.2026 07:00 450 21", newest.getCityFrom() + " " + newest.getCityTo()
                + " " + newest.getDateFrom() + " " + newest.getTimeFrom() + " " + newest.getDateTo() + " "
                + newest.getTimeTo() + " " + newest.getPrice() + " " + newest.getSeat());
        assertTrue(newest.isActive());
        assertFalse(ticket(activity, 2).isActive());
        assertEquals("02.11.2026", ticket(activity, 2).getDateFrom());
        // The server's answer is saved for later offline loads.
        assertTrue(saveData.getUserTicket().contains("Одесса"));

        // The click needs a row view, built here with getView; the detail intent carries the
        // passenger's name, dates and times joined with " - ", and the saved phone.
        list(activity).performItemClick(list(activity).getAdapter().getView(0, null, list(activity)), 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserTicketActivityDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("Иван Петренко", detail.getStringExtra("passager"));
        assertEquals("28.12.2026 - 29.12.2026", detail.getStringExtra("travel_date"));
        assertEquals("22:00 - 07:00", detail.getStringExtra("travel_time"));
        assertEquals("0501234567", detail.getStringExtra("phone"));
    }

    @Test
    public void emptyListAndMissingPhoneAnswerWithAMessage() {
        // Without a saved phone no list is loaded: a dialog with a positive button asks for the
        // number and the list keeps no adapter.
        UserTicketActivity noPhone = Robolectric.setupActivity(UserTicketActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Введите номер телефона!", Loop.message(dialog));
        assertNotNull(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(list(noPhone).getAdapter() == null);

        // A phone the server has no tickets for brings the empty-list dialog.
        saveData.putPhoneNumber("0670000000");
        Robolectric.setupActivity(UserTicketActivity.class);
        Loop.until(() -> Loop.shown("Список билетов пуст!"));

        // A failed request is reported with the same no-internet text used when there is no
        // connection.
        api.server.stop();
        UserTicketActivity failed = Robolectric.setupActivity(UserTicketActivity.class);
        Loop.until(() -> Loop.shown(failed.getString(R.string.no_internet)));
    }

    @Test
    public void offlineTheSavedTicketsAreShown() {
        saveData.putPhoneNumber("0501234567");
        // Saved tickets use the server's field names; times stored as HH:mm:ss are shown cut to
        // HH:mm, as the check on 06:15 shows.
        saveData.putUserTicket("[{\"city_from\":\"Умань\",\"city_to\":\"Киев\",\"date_go\":\"2026-12-30\",\"time_go\":\"06:15:00\","
                + "\"date_arrival\":\"2026-12-30\",\"time_arrival\":\"09:40:00\",\"total_price\":\"200\",\"places\":\"7\","
                + "\"name\":\"Иван Петренко\",\"active\":true}]");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The cleared network forces the offline path: the message is shown and the single saved
        // ticket is listed without waiting.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        UserTicketActivity activity = Robolectric.setupActivity(UserTicketActivity.class);
        assertTrue(Loop.shown(activity.getString(R.string.no_internet)));
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals("06:15", ticket(activity, 0).getTimeFrom());
    }
}
