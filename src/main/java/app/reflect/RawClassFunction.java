/*
 * Adapts TypeResolver.rawClassOf to ComposeViewFactory by casting the argument to Class. Other
 * argument types throw ClassCastException.
 */
package app.reflect;

import app.util.function.ComposeViewFactory;

class RawClassFunction
  implements ComposeViewFactory
{

  public static final RawClassFunction INSTANCE = new RawClassFunction();

  public RawClassFunction() {
  }

  @Override
  public Object invoke(Object obj) {
    final Class<?> cls = (Class<?>) obj;
    return TypeResolver.rawClassOf(cls);
  }

}
