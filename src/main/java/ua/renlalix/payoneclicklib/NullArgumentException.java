/*
 * Unchecked exception that only carries the given detail message.
 */
package ua.renlalix.payoneclicklib;

public class NullArgumentException extends RuntimeException {
    public NullArgumentException(String detailMessage) {
        super(detailMessage);
    }
}
