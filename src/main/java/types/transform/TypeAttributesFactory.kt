/*
 * Turns annotations into type attributes and ignores the constructor and descriptor. Empty
 * annotations give the empty attributes; otherwise the result holds one AnnotationsAttributes
 * entry with all of them.
 */
package types.transform

import annotations.Annotations
import descriptors.DeclarationDescriptor

/**
 * Factory from simple annotations to type attributes with such annotations.
 */
object TypeAttributesFactory : AttributesTranslator {
    override fun toAttributes(
        annotations: Annotations,
        typeConstructor: TypeConstructor?,
        typeDescriptor: DeclarationDescriptor?
    ): TypeAttributes {
        return if (annotations.isEmpty()) TypeAttributes.empty() else TypeAttributes.create(listOf(AnnotationsAttributes(annotations)))
    }
}
