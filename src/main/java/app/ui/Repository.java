/*
 * Maps ClassEntry items to a title, subtitle and value, and updates, copies or builds TypeRef
 * data, including from collections.
 */
package app.ui;

import app.meta.ClassEntry;
import app.types.TypeRef;

import java.util.Collection;

public interface Repository {
    String getTitle(ClassEntry item);

    void update(TypeRef data, ClassEntry item);

    TypeRef copy(TypeRef data);

    String getSubtitle(ClassEntry item);

    Object getValue(ClassEntry item);

    TypeRef fromList(Collection list);
}
