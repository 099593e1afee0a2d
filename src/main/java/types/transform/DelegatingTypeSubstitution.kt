/*
 * Forwards emptiness, annotation filtering, projection lookup, the approximation flag and
 * positional substitution unchanged to a wrapped substitution, so subclasses override only the
 * members they alter.
 */
package types.transform

import annotations.Annotations

abstract class DelegatingTypeSubstitution(private val substitution: TypeSubstitution) : TypeSubstitution() {
    override val isEmpty: Boolean
        get() = this.substitution.isEmpty

    override fun filterAnnotations(annotations: Annotations): Annotations {
        return this.substitution.filterAnnotations(annotations)
    }

    /**
     * Returns whatever the wrapped substitution gives, including null.
     */
    override fun getProjection(key: KotlinType): TypeProjection? {
        return this.substitution.getProjection(key)
    }

    override val isApproximate: Boolean
        get() = this.substitution.isApproximate

    override fun substituteWithPosition(topLevelType: KotlinType, position: Variance): KotlinType {
        return this.substitution.substituteWithPosition(topLevelType, position)
    }
}
