package bravatra.sanavto.server;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import bravatra.sanavto.Loop;
import bravatra.sanavto.activity.AboutsActivity;
import stubs.BusApiServer;

@RunWith(RobolectricTestRunner.class)
public class MethodsTest {

    private BusApiServer api;

    @Before
    public void setUp() throws Exception {
        api = new BusApiServer();
        api.start();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void actualRaceOfARouteIsAskedAndLogged() {
        new Methods(Robolectric.setupActivity(AboutsActivity.class)).getActualRace(104);
        Loop.until(() -> !ShadowLog.getLogsForTag("RACE_ACTUAL").isEmpty());
        String answer = ShadowLog.getLogsForTag("RACE_ACTUAL").get(0).msg;
        assertTrue(answer, answer.contains("\"stationToName\":\"Одесса\"") && answer.contains("22:00:00"));
    }
}
