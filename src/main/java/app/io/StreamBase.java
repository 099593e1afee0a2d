/*
 * Empty package-private layer over ObjectBase, beneath ReaderBase.
 */
package app.io;

abstract class StreamBase extends ObjectBase {
}
