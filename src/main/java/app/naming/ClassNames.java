/*
 * Builds a name string from a b_2: the text of cd.g().a() after q_2.E, prefixed with cd.f() and a
 * dot unless cd.f().c() is true.
 */
package app.naming;

import L1.b_2;
import q2.q_2;

public abstract class ClassNames {

    public static final String describe(b_2 cd) {
        return buildName(cd);
    }

    private static final String buildName(b_2 cd) {
        // nested class separators '.' become '$'
        final String className = q_2.E(cd.g().a(), '.', '$', false, 4, (Object) null);
        if (cd.f().c()) {
            return className;
        }
        return cd.f() + "." + className;
    }
}
