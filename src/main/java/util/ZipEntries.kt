package util

import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Writes [text] (UTF-8) as the entry [name] of this zip. */
fun ZipOutputStream.writeZipEntry(name: String, text: String) {
    putNextEntry(ZipEntry(name))
    write(text.toByteArray(Charsets.UTF_8))
    closeEntry()
}
