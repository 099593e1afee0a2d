/*
 * Contract with six methods: finding, looking up, creating and loading objects, describing
 * handles, and resetting.
 */
package app.ui;

import app.kinds.ValueKind;

public interface Provider {
    Object find(String name);

    Object lookup(Object key);

    String describe(Object handle);

    Object create(String name);

    Object load(ValueKind source);

    Object reset();
}
