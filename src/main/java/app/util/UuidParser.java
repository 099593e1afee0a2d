/*
 * Parses UUID strings and passes null through as null; malformed text makes UUID.fromString throw
 * IllegalArgumentException.
 */
package app.util;

import java.util.UUID;

public final class UuidParser {

    public static final UuidParser INSTANCE = new UuidParser();

    private UuidParser() {
    }

    public final UUID parse(String value) {
        if (value != null) {
            return UUID.fromString(value);
        }
        return null;
    }

}
