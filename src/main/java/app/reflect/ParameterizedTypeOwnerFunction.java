package app.reflect;

import app.util.function.ComposeViewFactory;

import java.lang.reflect.ParameterizedType;

class ParameterizedTypeOwnerFunction
  implements ComposeViewFactory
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
