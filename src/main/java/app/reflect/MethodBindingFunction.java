/*
 * Holds a TypeResolver and, on each invoke, casts the argument to Method and passes both to
 * TypeResolver.bindMethod. A non-Method argument throws ClassCastException.
 */
package app.reflect;

import app.util.function.ComposeViewFactory;

import java.lang.reflect.Method;

class MethodBindingFunction
  implements ComposeViewFactory
{

  private final TypeResolver resolver;

  public MethodBindingFunction(TypeResolver resolver) {
    this.resolver = resolver;
  }

  @Override
  public Object invoke(Object arg) {
    final Method method = (Method) arg;
    return TypeResolver.bindMethod(resolver, method);
  }

}
