/*
 * Empty package-private root of the StreamBase, ReaderBase, ResourceBase chain.
 */
package app.io;

abstract class ObjectBase {
}
