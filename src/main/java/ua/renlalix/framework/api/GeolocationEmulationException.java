package ua.renlalix.framework.api;

/**
 * Thrown when the device allows mock locations.
 */
public class GeolocationEmulationException extends RuntimeException {
    // Device use Geolocation Emulation in GPS settings (BlockLocation, Mock Location, ФейкGPS, Fake GPS, ...)
}
