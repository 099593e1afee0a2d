/*
 * Unchecked serialization error; extending IllegalArgumentException means handlers catching that
 * type also catch this one.
 */
package app.serialization;

public class SerializationException extends IllegalArgumentException {
    public SerializationException(String mess) {
        super(mess);
    }

    public SerializationException(String mess, Throwable cause) {
        super(mess, cause);
    }
}
