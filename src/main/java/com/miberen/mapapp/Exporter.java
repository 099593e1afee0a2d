/*
 * Writes a list of entities under a base directory and returns a File; the nested helper applies
 * default arguments before delegating to export.
 */
package com.miberen.mapapp;

import android.content.Context;

import java.io.File;
import java.util.List;

public interface Exporter  {

    File export(Context ctx, File baseDir, List entities, String name);

    public static abstract class ExportDefaults {
        public static File export$default(Exporter instance, Context ctx, File baseDir, List routes, String name, int i, Object obj) {
            // A non-null trailing object marks a super call, which this helper rejects.
            if (obj != null) {
                throw new UnsupportedOperationException(
                    "Super calls with default arguments not supported in this target, function: export");
            }
            // The bit value 8 in the mask means name was omitted: mask 8 passes null, mask 0 keeps
            // the given name.
            if ((i & 8) != 0) {
                name = null;
            }
            return instance.export(ctx, baseDir, routes, name);
        }
    }
}
