package app.reflect;

import app.structure.ElementBase;

/**
 * The index-based {@link ElementBase element} interface.
 */
public interface ElementWithIndex
  extends ElementBase
{

  /**
   * Implementers define what this index counts from.
   */
  int getIndex();

}
