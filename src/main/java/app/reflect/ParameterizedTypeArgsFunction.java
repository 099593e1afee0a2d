package app.reflect;

import app.util.function.ComposeViewFactory;

import java.lang.reflect.ParameterizedType;

class ParameterizedTypeArgsFunction
  implements ComposeViewFactory
{

  public static final ParameterizedTypeArgsFunction INSTANCE = new ParameterizedTypeArgsFunction();

  public ParameterizedTypeArgsFunction() {
  }

  @Override
  public Object invoke(Object obj) {
    return TypeUtils.getTypeArguments((ParameterizedType) obj);
  }

}
