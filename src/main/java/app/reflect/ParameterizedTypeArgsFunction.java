/*
 * Kotlin Function1 that casts its argument to ParameterizedType and returns
 * TypeUtils.getTypeArguments for it. Any other argument type throws ClassCastException.
 */
package app.reflect;

import kotlin.jvm.functions.Function1;

import java.lang.reflect.ParameterizedType;

class ParameterizedTypeArgsFunction
  implements Function1
{

  public static final ParameterizedTypeArgsFunction INSTANCE = new ParameterizedTypeArgsFunction();

  public ParameterizedTypeArgsFunction() {
  }

  @Override
  public Object invoke(Object obj) {
    return TypeUtils.getTypeArguments((ParameterizedType) obj);
  }

}
