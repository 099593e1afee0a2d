/*
 * Wraps a class descriptor as both a descriptor and a type source. Equality and hash code depend
 * only on the descriptor, and the type is the descriptor's default type.
 */
package app.typing

import descriptors.ClassDescriptor
import types.DefaultType

open class ClassDescriptorHolder(final override val classDescriptor: ClassDescriptor, root: ClassDescriptorHolder?) : ClassDescriptorSource,
  TypeSource {
  /**
   * With no root given, the holder is its own root, so root is never null.
   */
  private val root: ClassDescriptorHolder = root ?: this
  private val descriptor: ClassDescriptor = classDescriptor

  override fun equals(other: Any?) = classDescriptor == (other as? ClassDescriptorHolder)?.classDescriptor

  override fun hashCode(): Int = classDescriptor.hashCode()

  override val type: DefaultType
    get() = classDescriptor.getDefaultType()

  override fun toString(): String {
    return "Class{$type}"
  }
}
