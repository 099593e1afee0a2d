/*
 * Adapts TypeResolver.superClassOf to ComposeViewFactory by casting the argument to Class. Any
 * other argument type throws ClassCastException.
 */
package app.reflect;

import app.util.function.ComposeViewFactory;

class ClassSuperFunction
  implements ComposeViewFactory
{

  public static final ClassSuperFunction INSTANCE = new ClassSuperFunction();

  public ClassSuperFunction() {
  }

  @Override
  public Object invoke(Object obj1) {
    final Class<?> cls = (Class<?>) obj1;
    return TypeResolver.superClassOf(cls);
  }

}
