/*
 * An empty Response, returned when a successful reply has no data to decode.
 */
package ua.renlalix.payoneclicklib.api;

import ua.renlalix.framework.api.Response;

public final class ResponseStub implements Response {}
