/*
 * Extends a LinkedBlockingDeque bounded by the given capacity so that each insertion method
 * overridden here puts the element at the head, whatever end its name refers to. Removal calls are
 * redirected: take, pollLast, removeLast and takeLast read from the head. poll, pollFirst, remove,
 * removeFirst and takeFirst read from the tail.
 */
package com.miberen.mapapp

import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.function.Predicate

/**
 * Simple Wrapper class to use a LinkedBlockingDeque as a stack.
 */
class LifoBlockingDeque(capacity: Int) : LinkedBlockingDeque<Any?>(capacity) {

    override val size: Int
        get() = super.size

    override fun add(element: Any?): Boolean {
        return super.offerFirst(element)
    }

    override fun addLast(element: Any?) {
        super.offerFirst(element)
    }

    override fun offer(element: Any?): Boolean {
        return super.offerFirst(element)
    }

    override fun offerLast(element: Any?): Boolean {
        return super.offerFirst(element)
    }

    override fun poll() : Any? {
        return super.pollLast()
    }

    override fun pollFirst(): Any? {
        return super.pollLast()
    }

    override fun pollLast(): Any? {
        return super.pollFirst()
    }

    override fun put(element: Any?) {
        super.putFirst(element)
    }

    override fun putLast(element: Any?) {
        super.putFirst(element)
    }

    override fun remove(): Any? {
        return super.removeLast()
    }

    override fun removeFirst(): Any? {
        return super.removeLast()
    }

    // iterates over a snapshot so that elements can be removed while testing
    override fun removeIf(filter: Predicate<in Any?>): Boolean {
        // Each matching snapshot entry triggers one remove(Object), which drops the first equal
        // element, so every matching duplicate goes. The result is true if anything matched.
        var removed = false
        for (element in ArrayList(this)) {
            if (filter.test(element)) {
                remove(element)
                removed = true
            }
        }
        return removed
    }

    override fun removeLast(): Any? {
        return super.removeFirst()
    }

    override fun take(): Any? {
        return super.takeFirst()
    }

    override fun takeFirst(): Any? {
        return super.takeLast()
    }

    override fun takeLast(): Any? {
        return super.takeFirst()
    }

    override fun offer(element: Any?, timeout: Long, unit: TimeUnit): Boolean {
        return super.offerFirst(element, timeout, unit)
    }

    override fun offerLast(element: Any?, timeout: Long, unit: TimeUnit): Boolean {
        return super.offerFirst(element, timeout, unit)
    }

}
