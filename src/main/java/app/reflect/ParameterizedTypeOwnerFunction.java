/*
 * Kotlin Function1 that casts its argument to ParameterizedType and returns TypeUtils.getOwnerType
 * for it. A stateless shared INSTANCE is provided, and other argument types throw
 * ClassCastException.
 */
package app.reflect;

import kotlin.jvm.functions.Function1;

import java.lang.reflect.ParameterizedType;

class ParameterizedTypeOwnerFunction
  implements Function1
{

  public static final ParameterizedTypeOwnerFunction INSTANCE = new ParameterizedTypeOwnerFunction();

  public ParameterizedTypeOwnerFunction() {
  }

  @Override
  public Object invoke(Object obj) {
    final ParameterizedType paramType = (ParameterizedType) obj;
    return TypeUtils.getOwnerType(paramType);
  }

}
