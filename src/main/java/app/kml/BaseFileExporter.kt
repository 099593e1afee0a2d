package app.kml

import android.content.Context
import com.miberen.mapapp.Exporter
import java.io.File

/**
 * Adds convenience overloads over the four-argument export, which subclasses implement; these
 * always pass null settings.
 */
abstract class BaseFileExporter : Exporter {

    /**
     * Exports the given items to the given file with no name (the default of [Exporter.export]).
     */
    fun export(ctx: Context, outFile: File, items: List<*>): File? = export(ctx, outFile, items, null)

    /**
     * Exports the given single item to the given file.
     *
     * @param ctx the context to be used for the export.
     * @param outFile the file to write to.
     * @param o the item to write to the output file.
     * @return the file or `null`, if not successful.
     */
    open fun exportObject(ctx: Context, outFile: File, o: Any?): File? {
        // A null item becomes an empty list rather than a list holding null.
        return export(ctx, outFile, listOfNotNull(o), null)
    }

}
