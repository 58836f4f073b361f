/*
 * Drives the race search screen under Robolectric against the stub bus server supplied by the
 * BusApi rule. Each test calls start first, which creates the activity and waits until both city
 * fields have adapters, because the helpers below read those fields and the trip list. pick
 * chooses a city from the auto-complete suggestions. searchAndLayOutTrips presses search, waits
 * for the list and lays it out so row can read a row's three text views. The tests cover a full
 * search, the date picker limits, toasts and dialogs for bad input or no network, the release of a
 * held ticket on start, and the menu.
 */
package bravatra.sanavto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import bravatra.sanavto.BusApi;
import bravatra.sanavto.Loop;
import bravatra.sanavto.R;
import bravatra.sanavto.utils.SaveData;

@RunWith(RobolectricTestRunner.class)
public class RacesSearchActivityTest {

    @Rule
    public final BusApi api = new BusApi();

    /**
     * Set by start and reused by every helper; a second start call replaces them with a fresh
     * activity's views.
     */
    private RacesSearchActivity activity;
    private AutoCompleteTextView from, to;
    private RecyclerView trips;

    private void start() {
        activity = Robolectric.setupActivity(RacesSearchActivity.class);
        from = (AutoCompleteTextView) activity.findViewById(R.id.actFromCity);
        to = (AutoCompleteTextView) activity.findViewById(R.id.actToCity);
        trips = (RecyclerView) activity.findViewById(R.id.lv_tickets);
        // Station lists arrive asynchronously; without this wait the adapters are null and pick
        // would fail on getAdapter().
        Loop.until(() -> from.getAdapter() != null && to.getAdapter() != null);
    }

    /**
     * Acts as a user choosing from the suggestions: the text is typed, then the only suggestion is
     * selected and completed into the field, which is how "Ки" becomes "Киев".
     */
    private void pick(AutoCompleteTextView field, String typed) {
        field.setText(typed);
        // Filtering runs off the main thread, so the wait loops until the typed prefix matches
        // exactly one station; with two matches, position 0 could be the wrong city.
        Loop.until(() -> field.getAdapter().getCount() == 1);
        field.showDropDown();
        // Runs work that showDropDown posted to the main looper, so the popup list exists before a
        // selection is set on it.
        shadowOf(Looper.getMainLooper()).idle();
        field.setListSelection(0);
        field.performCompletion();
    }

    private void searchAndLayOutTrips() {
        activity.findViewById(R.id.fab_search).performClick();
        Loop.until(() -> trips.getVisibility() == View.VISIBLE);
        // Rows get view holders only after measure and layout; without these two calls
        // findViewHolderForAdapterPosition in row returns null. The 1000 by 2000 bounds leave room
        // for the first rows.
        trips.measure(0, 0);
        trips.layout(0, 0, 1000, 2000);
    }

    /**
     * Joins the route, time and info texts with single spaces, giving strings like the one
     * asserted in the first test; the position must already be laid out.
     */
    private String row(int position) {
        View row = trips.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.tv_race_route)).getText() + " "
                + ((TextView) row.findViewById(R.id.tv_race_time)).getText() + " "
                + ((TextView) row.findViewById(R.id.tv_race_info)).getText();
    }

    @Test
    public void searchListsTheTripsOfThePickedRouteOnThePickedDate() {
        start();
        pick(from, "Ки");
        pick(to, "Жит");
        assertEquals("Киев", from.getText().toString());
        assertEquals("Житомир", to.getText().toString());

        activity.findViewById(R.id.rl_date_show).performClick();
        // The picker is a fragment added asynchronously under the tag "Datepickerdialog", so the
        // test polls for it before casting.
        Loop.until(() -> activity.getFragmentManager().findFragmentByTag("Datepickerdialog") != null);
        DatePickerDialog picker = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag("Datepickerdialog");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        // Selecting a day three days from today and then notifying the listener plays the part of
        // tapping the day and confirming; the activity then writes the weekday name into tv_day,
        // formatted with the default locale's "EEEE".
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.notifyOnDateListener();
        assertEquals(new SimpleDateFormat("EEEE").format(day.getTime()),
                ((TextView) activity.findViewById(R.id.tv_day)).getText().toString());

        searchAndLayOutTrips();
        assertEquals(2, trips.getAdapter().getItemCount());
        // Rows show the chosen day as dd.MM, so a pick that lands on the 5th of March would show
        // "05.03" in both the departure and the arrival part.
        String date = new SimpleDateFormat("dd.MM").format(day.getTime());
        assertEquals("Киев - Житомир " + date + " 07:30 - " + date + " 10:00 (150 мин.) 180 грн., свободно: 43, Neoplan", row(0));
        // Once trips are listed, the logo is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.img_logo).getVisibility());
    }

    @Test
    public void datePickerOffersTodayUpToFiveMonthsAhead() {
        start();
        activity.findViewById(R.id.rl_date_show).performClick();
        Loop.until(() -> activity.getFragmentManager().findFragmentByTag("Datepickerdialog") != null);
        DatePickerDialog picker = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag("Datepickerdialog");
        Calendar max = Calendar.getInstance();
        max.add(Calendar.MONTH, 5);
        // Only the day of year is compared for the minimum; for the maximum the year is checked
        // too, because five months ahead of an autumn date falls in the next year, for example
        // September plus five months is February.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), picker.getMinDate().get(Calendar.DAY_OF_YEAR));
        assertEquals(max.get(Calendar.DAY_OF_YEAR), picker.getMaxDate().get(Calendar.DAY_OF_YEAR));
        assertEquals(max.get(Calendar.YEAR), picker.getMaxDate().get(Calendar.YEAR));
    }

    @Test
    public void emptyFieldsAndNoNetworkStopTheSearchWithAToast() {
        start();
        // Checks run in order: departure, then arrival, then network, and the first failure stops
        // the search with its toast.
        activity.findViewById(R.id.fab_search).performClick();
        assertEquals("Не выбрано место отправления!", ShadowToast.getTextOfLatestToast());

        from.setText("Киев");
        activity.findViewById(R.id.fab_search).performClick();
        assertEquals("Не выбрано место прибытия!", ShadowToast.getTextOfLatestToast());

        to.setText("Житомир");
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Clearing the active network makes the app see no connection; the original info is kept
        // in online and restored below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.findViewById(R.id.fab_search).performClick();
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, trips.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // With the stub server stopped the request fails, and the app answers with a dialog rather
        // than a toast, then hides the progress indicator.
        api.server.stop();
        activity.findViewById(R.id.fab_search).performClick();
        Loop.until(() -> Loop.shown("Нет информации на выбраное время!"));
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void typedStationsAreLookedUpAndARouteWithoutTripsShowsTheServerError() {
        start();
        from.setText("Ки");
        to.setText("Умань");
        // A typed prefix that was not picked and is not a whole station name is rejected like an
        // empty field.
        activity.findViewById(R.id.fab_search).performClick();
        assertEquals("Не выбрано место отправления!", ShadowToast.getTextOfLatestToast());

        // Whole names typed without picking are looked up and accepted; the server then answers
        // this route with no trips, shown in a dialog, and the list stays hidden.
        from.setText("Одесса");
        to.setText("Умань");
        activity.findViewById(R.id.fab_search).performClick();
        Loop.until(() -> Loop.shown("Рейсов на выбранную дату нет"));
        assertEquals(View.GONE, trips.getVisibility());

        // "ар" is also in the later Харьков.
        from.setText("Бар ");
        to.setText("Винница");
        // The trailing space in "Бар " still yields the Бар row.
        searchAndLayOutTrips();
        assertTrue(row(0), row(0).startsWith("Бар - Винница "));
    }

    @Test
    public void aHeldTicketIsReleasedWhenTheScreenStarts() {
        // A held ticket id saved before the screen starts must be released, and the saved id
        // cleared.
        new SaveData(RuntimeEnvironment.getApplication()).putTicketIdTemp("[9001]");
        start();
        Loop.until(() -> new SaveData(activity).getTicketIdTemp() == null);

        from.setText("Киев");
        to.setText("Житомир");
        searchAndLayOutTrips();
        // The assertion message is the full row, so a failure shows what was listed.
        assertTrue(row(0), row(0).contains("свободно: 44,"));

        // Even with the server stopped, starting the screen again still clears a held id.
        api.server.stop();
        new SaveData(activity).putTicketIdTemp("[9002]");
        start();
        Loop.until(() -> new SaveData(activity).getTicketIdTemp() == null);
    }

    @Test
    public void menuOpensTheSiteAndAbout() {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_site);
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse("http://bus-carrier.example"), site.getData());
        shadowOf(activity).clickMenuItem(R.id.action_abouts);
        assertEquals(AboutsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Exactly two activities were started, one per menu item, and the screen stays open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
