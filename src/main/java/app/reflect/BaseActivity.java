/*
 * Abstract base type that adds nothing of its own beyond implementing ContainerBase.
 */
package app.reflect;

import app.structure.ContainerBase;

public abstract class BaseActivity
  implements ContainerBase
{

}
