/*
 * Base for a mutable set of map entries whose membership test is routed through containsEntry.
 * Subclasses must supply that test and remove.
 */
package app.prefs.entries

abstract class AbstractEntrySet : AbstractMutableSet<MutableMap.MutableEntry<Any?, Any?>>() {
	/**
	 * Final so subclasses cannot bypass containsEntry by overriding contains.
	 */
	final override fun contains(element: MutableMap.MutableEntry<Any?, Any?>): Boolean {
		return containsEntry(element)
	}

	abstract override fun remove(element: MutableMap.MutableEntry<Any?, Any?>): Boolean

	abstract fun containsEntry(element: MutableMap.MutableEntry<Any?, Any?>): Boolean
}
