/*
 * Public abstract end of the chain; no level adds fields or methods.
 */
package app.io;

public abstract class ResourceBase extends ReaderBase {
}
