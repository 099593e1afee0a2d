/*
 * Receiver context tied to any declaration. It passes the receiver type and optional source to
 * ReceiverContext, and keeps the declaration descriptor and a member scope that may be null.
 */
package app.typing

import types.ReceiverType
import scopes.MemberScope
import descriptors.DeclarationDescriptor

internal class DeclarationContext : ReceiverContext, ScopeSource {

  val declarationDescriptor: DeclarationDescriptor
  override val scope: MemberScope?

  constructor(
    declarationDescriptor: DeclarationDescriptor,
    receiverType: ReceiverType,
    scope: MemberScope?,
    source: ClassDescriptorSource?
  ) : super(receiverType, source) {
    this.declarationDescriptor = declarationDescriptor
    this.scope = scope
  }

  override fun toString(): String {
    // Unlike the class context, this text leaves out the receiver type.
    return "Cxt { $declarationDescriptor }"
  }
}
