package app.route.io

import G1.m_2
import H1.b_2
import I0.q_2
import I0.x_2
import N1.g_2
import java.io.InputStream

// reads the version header, then the fragment only when the version is supported; closes the stream
fun InputStream.readRoute(): q_2 {
    // use closes the stream even when reading throws.
    use {
        val version = Version.read(it)
        var geoPoint: m_2? = null
        if (version.isCompatible()) {
            val spec = g_2.d()
            b_2.a(spec)

            geoPoint = m_2.W(it, spec)
        }

        // For an unsupported version the null fragment is still passed on together with the
        // version.
        return x_2.a(geoPoint, version)
    }
}
