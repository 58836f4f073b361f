/*
 * Marker type for parsed results; it declares no members.
 */
package ua.renlalix.framework.api;

public interface Response {
	
}
