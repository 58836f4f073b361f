/*
 * Tests the tariff list screen online, offline and on pull-to-refresh, using the BusApi rule's
 * stub server and the copy stored through SaveData. Online, the list is filled from the server and
 * the answer is saved; offline, or when the server fails, the screen falls back to the stored copy
 * or to an empty list. Connectivity is captured in setUp so a test can drop the network and later
 * restore it.
 */
package bravatra.sanavto.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bravatra.sanavto.BusApi;
import bravatra.sanavto.Loop;
import bravatra.sanavto.R;
import bravatra.sanavto.model.Tariff;
import bravatra.sanavto.utils.SaveData;

@RunWith(RobolectricTestRunner.class)
public class TariffActivityTest {

    /**
     * Two tariffs in the stored format, Киев to Умань and back, used for offline loads; the list
     * is expected to keep their order.
     */
    private static final String SAVED = "[{\"cityFrom\":\"Киев\",\"cityTo\":\"Умань\",\"time\":\"3 ч\",\"price\":\"200\"},"
            + "{\"cityFrom\":\"Умань\",\"cityTo\":\"Киев\",\"time\":\"3 ч\",\"price\":\"200\"}]";

    @Rule
    public final BusApi api = new BusApi();

    private ConnectivityManager connectivity;
    private NetworkInfo online;

    @Before
    public void setUp() {
        connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that a test which cleared the network can restore the original info.
        online = connectivity.getActiveNetworkInfo();
    }

    private static ListView list(TariffActivity activity) {
        return (ListView) activity.findViewById(R.id.lv_news);
    }

    @Test
    public void onlineListIsShownAndSavedForLater() {
        TariffActivity activity = Robolectric.setupActivity(TariffActivity.class);
        Loop.until(() -> list(activity).getAdapter() != null);
        // The stub server's tariff list has four entries, the first from Киев to Житомир.
        assertEquals(4, list(activity).getAdapter().getCount());
        Tariff first = (Tariff) list(activity).getAdapter().getItem(0);
        assertEquals("Киев Житомир 2 ч 30 мин 180", first.getCityFrom() + " " + first.getCityTo() + " " + first.getTime() + " " + first.getPrice());
        assertTrue(new SaveData(activity).getTariff().contains("Винница"));

        api.server.stop();
        // With the server stopped a new screen gets an empty list, yet the copy saved by the first
        // screen is not overwritten.
        TariffActivity failed = Robolectric.setupActivity(TariffActivity.class);
        Loop.until(() -> list(failed).getAdapter() != null);
        assertEquals(0, list(failed).getAdapter().getCount());
        assertTrue(new SaveData(activity).getTariff().contains("Винница"));
    }

    @Test
    public void offlineListComesFromTheSavedCopyAndIsEmptyWithoutOne() {
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TariffActivity empty = Robolectric.setupActivity(TariffActivity.class);
        // Offline loading is synchronous, so no Loop wait is needed before these asserts; with
        // nothing saved, the list is empty and the no-internet dialog has been shown.
        assertEquals(0, list(empty).getAdapter().getCount());
        assertTrue(Loop.shown(empty.getString(R.string.no_internet)));

        new SaveData(RuntimeEnvironment.getApplication()).putTariff(SAVED);
        TariffActivity activity = Robolectric.setupActivity(TariffActivity.class);
        assertEquals(2, list(activity).getAdapter().getCount());
        assertEquals("Умань", ((Tariff) list(activity).getAdapter().getItem(0)).getCityTo());
    }

    @Test
    public void pullToRefreshLoadsTheListAgain() throws Exception {
        shadowOf(connectivity).setActiveNetworkInfo(null);
        new SaveData(RuntimeEnvironment.getApplication()).putTariff(SAVED);
        TariffActivity activity = Robolectric.setupActivity(TariffActivity.class);
        assertEquals(2, list(activity).getAdapter().getCount());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.refresh);
        // SwipeRefreshLayout has no public way to fire its listener, so the test reads the private
        // mListener field by reflection and calls onRefresh as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The refresh replaces the two saved tariffs with the server's four and ends the spinner.
        Loop.until(() -> list(activity).getAdapter().getCount() == 4);
        assertFalse(refresh.isRefreshing());
    }
}
