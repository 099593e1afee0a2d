/*
 * Empty package-private layer between StreamBase and the public ResourceBase.
 */
package app.io;

abstract class ReaderBase extends StreamBase {
}
