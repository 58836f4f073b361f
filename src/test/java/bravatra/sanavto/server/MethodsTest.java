/*
 * Checks that Methods.getActualRace asks the stub server about route 104 and logs the answer under
 * the RACE_ACTUAL tag. The answer arrives on another thread, so the test polls the Robolectric
 * log; with the server stopped a second entry is still logged.
 */
package bravatra.sanavto.server;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import bravatra.sanavto.BusApi;
import bravatra.sanavto.Loop;
import bravatra.sanavto.activity.AboutsActivity;

@RunWith(RobolectricTestRunner.class)
public class MethodsTest {

    @Rule
    public final BusApi api = new BusApi();

    @Test
    public void actualRaceOfARouteIsAskedAndLogged() {
        // Methods is built on a started activity, AboutsActivity here.
        new Methods(Robolectric.setupActivity(AboutsActivity.class)).getActualRace(104);
        Loop.until(() -> !ShadowLog.getLogsForTag("RACE_ACTUAL").isEmpty());
        String answer = ShadowLog.getLogsForTag("RACE_ACTUAL").get(0).msg;
        // The log message holds the raw JSON answer, checked for the destination station and a
        // 22:00:00 time.
        assertTrue(answer, answer.contains("\"stationToName\":\"Одесса\"") && answer.contains("22:00:00"));

        api.server.stop();
        new Methods(Robolectric.setupActivity(AboutsActivity.class)).getActualRace(104);
        // Waiting for a second entry shows that the failed request is logged as well.
        Loop.until(() -> ShadowLog.getLogsForTag("RACE_ACTUAL").size() == 2);
    }
}
