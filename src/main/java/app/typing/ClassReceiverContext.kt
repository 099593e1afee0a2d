/*
 * Receiver context tied to a class. It hands the receiver type and optional source to
 * ReceiverContext, and keeps the class descriptor and a member scope that may be null.
 */
package app.typing

import types.ReceiverType
import scopes.MemberScope
import descriptors.ClassDescriptor

internal class ClassReceiverContext : ReceiverContext, ScopeSource {

  private val classDescriptor: ClassDescriptor

  override val scope: MemberScope?

  constructor(classDescriptor: ClassDescriptor, receiverType: ReceiverType, scope: MemberScope?, source: ClassDescriptorSource?) : super(
    receiverType,
    source
  ) {
    this.classDescriptor = classDescriptor
    this.scope = scope
  }

  override fun toString(): String {
    // The text starts with the receiver type, then the class descriptor inside the Ctx braces.
    return type.toString() + ": Ctx { " + classDescriptor + " }"
  }
}
