package bravatra.sanavto;

import org.junit.rules.ExternalResource;

import stubs.BusApiServer;

/**
 * Runs the bus API stand-in for each test and points the app's addresses at it.
 */
public class BusApi extends ExternalResource {

    public final BusApiServer server = new BusApiServer();

    @Override
    protected void before() throws Throwable {
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
    }
}
