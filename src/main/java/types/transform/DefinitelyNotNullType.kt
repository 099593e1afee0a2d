/*
 * Represents a type known to be non-null, shown as T & Any, by wrapping a non-nullable delegate
 * simple type together with a nullable flag. Instances come only from makeDefinitelyNotNull. That
 * function returns an existing wrapper unchanged, returns null when no wrapping is needed and
 * conversion is not forced, and otherwise wraps the type after making it simple and non-nullable.
 * Replacing attributes or the delegate builds a new wrapper with the same flag. Asking for a
 * nullable variant drops the wrapper and returns the delegate made nullable.
 */
package types.transform

import checker.CapturedTypeMarker
import checker.NullabilityUtils
import declarations.ReifiableTypeParameter
import descriptors.TypeParameterDescriptor
import typesystem.TypeCheckable

/**
 * A simple type wrapping a delegate type that is known to be non-null; it is rendered as `T & Any`.
 */
class DefinitelyNotNullType private constructor(
    private val delegate: SimpleType,
    private val nullable: Boolean
) : DelegatingSimpleType(),
    DefinitelyNotNullMarker,
    TypeCheckable {
    /**
     * True when the delegate's constructor is declared by a type parameter.
     */
    override val isTypeParameter: Boolean
        get() = getDelegate().getConstructor().getDeclarationDescriptor() is TypeParameterDescriptor

    /**
     * The stored flag, not the replacement's own nullability, decides the result.
     */
    override fun makeNullableReplacement(replacement: KotlinType): KotlinType {
        return replacement.unwrap().makeNullableAsSpecified(this.nullable)
    }

    override val isDynamic: Boolean
        get() = false

    override fun withNullability(nullable: Boolean): UnwrappedType {
        return this.getDelegateWithNullability(nullable)
    }

    override fun withAttributes(newAttributes: TypeAttributes): UnwrappedType {
        return this.replaceAttributes(newAttributes)
    }

    /**
     * Asking for non-null keeps this wrapper; asking for nullable returns the delegate made
     * nullable, without the & Any.
     */
    override fun getDelegateWithNullability(nullable: Boolean): SimpleType {
        return if (nullable) this.delegate.getDelegateWithNullability(nullable) else this
    }

    override fun replaceAttributes(newAttributes: TypeAttributes): SimpleType {
        return DefinitelyNotNullType(
            this.delegate.replaceAttributes(newAttributes),
            this.nullable
        )
    }

    override fun getDelegate(): SimpleType {
        return this.delegate
    }

    fun getOriginal(): SimpleType {
        return getDelegate()
    }

    override fun replaceDelegate(delegate: SimpleType): DefinitelyNotNullType {
        return DefinitelyNotNullType(delegate = delegate, nullable = this.nullable)
    }

    override fun toString(): String {
        return getDelegate().toString() + " & Any"
    }

    companion object DefinitelyNotNullFactory {
        /**
         * Only type parameters and captured types can ever need the wrapper.
         */
        private fun isNotNullableCandidate(type: UnwrappedType): Boolean {
            return type.getConstructor().getDeclarationDescriptor() is TypeParameterDescriptor || type is CapturedTypeMarker
        }

        /**
         * A non-reified type parameter always needs wrapping. Otherwise, when nullable is false or
         * the type is captured, it needs wrapping only without a nullable bound. A reified
         * parameter with nullable true needs wrapping only when it is recursive.
         */
        private fun needsDefinitelyNotNull(type: UnwrappedType, nullable: Boolean): Boolean {
            if (!isNotNullableCandidate(type)) {
                return false
            } else {
                val typeParameter = type.getConstructor()
                    .getDeclarationDescriptor() as? ReifiableTypeParameter
                if (typeParameter != null && !typeParameter.isReified()) {
                    return true
                } else if (!nullable || type.getConstructor()
                        .getDeclarationDescriptor() !is TypeParameterDescriptor
                ) {
                    return !NullabilityUtils.hasNullableBound(type)
                } else {
                    return TypeParameterUtils.isRecursiveTypeParameter(type)
                }
            }
        }

        /**
         * Wraps the supplied type if it meets the requirements or the conversion is forced,
         * null otherwise.
         */
        fun makeDefinitelyNotNull(
            type: UnwrappedType,
            nullable: Boolean = false,
            forceConversion: Boolean = false
        ): DefinitelyNotNullType? {
            // An existing wrapper is returned as is, whatever forceConversion or the candidate
            // check would say.
            if (type is DefinitelyNotNullType) {
                return type
            } else if (!forceConversion && !this.needsDefinitelyNotNull(type, nullable)) {
                return null
            } else {
                if (type is FlexibleType) {
                    // Both bounds are expected to share one constructor; a mismatch is not reported.
                    type.lowerBound.constructor == type.upperBound.constructor
                }

                // Making the type simple and then non-nullable keeps the stored delegate itself
                // non-nullable.
                return DefinitelyNotNullType(
                    delegate = type.makeSimple().getDelegateWithNullability(false),
                    nullable = nullable
                )
            }
        }
    }
}
