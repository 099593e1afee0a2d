package app.reflect;

import app.keys.AnnotationKey;
import app.structure.MemberBase;

import java.lang.reflect.AnnotatedElement;
import java.util.List;

/**
 * A {@link MemberBase member} that exposes its annotations.
 */
public interface MemberInfo
  extends MemberBase
{

  AnnotatedElement getAnnotatedElement();

  List getAnnotations();

  /**
   * Implementers decide how the qualifier key picks the returned Accessor.
   */
  Accessor resolveAccessor(AnnotationKey qualifier);

}
