/*
 * Opens a classpath resource as a stream, falling back to the system class loader when this class
 * has none.
 */
package app.resources2

import java.io.InputStream

class ResourceLoader {

    fun openResource(path: String): InputStream? {
        val loader = ResourceLoader::class.java.classLoader
            ?: return ClassLoader.getSystemResourceAsStream(path)
        // A missing resource yields null, not an exception.
        val url = loader.getResource(path) ?: return null
        val connection = url.openConnection()
        // Each call reads through a fresh, uncached connection.
        connection.useCaches = false
        return connection.getInputStream()
    }
}
