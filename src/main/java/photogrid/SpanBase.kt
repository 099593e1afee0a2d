/*
 * Abstract base class with an empty companion and no members.
 */
package photogrid

abstract class SpanBase {
    companion object
}
