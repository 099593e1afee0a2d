/*
 * Version number read from a stream and checked against current (1.0.7), with the check itself
 * done by BinaryVersion.isCompatibleTo.
 */
package app.route.io

import java.io.DataInputStream
import java.io.InputStream

class Version(vararg numbers: Int) : BinaryVersion(*numbers) {

    override fun isCompatible(): Boolean = isCompatibleTo(current)

    companion object {

        @JvmField
        val empty = Version()

        @JvmField
        val current = Version(1, 0, 7)

        // an int count followed by that many int version parts
        fun read(stream: InputStream): Version {
            val inputStream = DataInputStream(stream)
            // DataInputStream reads big-endian ints; a count of zero or less makes the loop range
            // empty and gives a version with no parts, and a short stream throws EOFException.
            val size = inputStream.readInt()
            val numbers = ArrayList<Int>(10)
            for (i in 1..size) {
                numbers.add(inputStream.readInt())
            }
            return Version(*(numbers.toIntArray()))
        }
    }
}
