/**
 * The categories of data a request queue serves (`request.RequestQueue.listFor`): map markers, overlays.
 */
class RequestSystem {
    class Category(val kind: Kind, val name: String) {
        enum class Kind { MapMarker, Overlay }
    }
}
