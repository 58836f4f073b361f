package ua.renlalix.framework.api;

/**
 * Thrown when no GPS or network provider is enabled.
 */
public class GeolocationDisabledException extends RuntimeException {
    // Not GPS and Network available
}
