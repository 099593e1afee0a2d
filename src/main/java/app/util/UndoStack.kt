package app.util

/**
 * Undo/Redo work.
 *
 *
 */
class UndoStack(private val undoLabel: String?, private val redoLabel: String?) {

    /**
     * Listen to changes affecting the 'undo'-'redo' operations of this [UndoStack].
     */
    interface UndoListener {

        /**
         * Called whenever the state of the [UndoStack] changes.
         */
        fun onChanged()
    }

    private val operations: MutableList<Task2> = mutableListOf()
    /**
     * Number of operations currently applied. Entries before position can be undone, entries from
     * position on can be redone, and 0 <= position <= operations.size.
     */
    private var position = 0

    private var listener: UndoListener? = null

    /**
     * If set by calling [setListener] it will be notified of state-changes.
     */
    private fun notifyListener() {
        listener?.onChanged()
    }

    /**
     * Do we have previous 'undo'-states?
     */
    fun canUndo() = position > 0

    /**
     * Do we have next 'redo'-steps?
     */
    fun canRedo() = position < operations.size

    /**
     * Is there anything on the stack to clear?
     */
    fun canClear() = operations.isNotEmpty()

    /**
     * Clears the stack and resets the position.
     */
    fun clear() {
        // The listener is not notified here.
        operations.clear()
        position = 0
    }

    /**
     * Start the given [Task2] and add it to the stack.
     */
    fun execute(op: Task2) {
        // nuke any 'redo' operations
        if (position < operations.size) {
            // Each removal shifts the next entry down to position, so removing at the same index
            // drops the whole tail. E.g. size 5 and position 2 removes at index 2 three times.
            for (i in position until operations.size) {
                operations.removeAt(position)
            }
        }

        // The operation runs before it is recorded. If execute throws, the redo tail is already
        // gone and op is not added.
        op.execute()
        operations.add(op)
        position++
        notifyListener()
    }

    /**
     * Returns the label for a redo step
     */
    fun getRedoLabel(): String? {
        // Without a redo step, or without a base label, the base label is returned unchanged and
        // may be null.
        if (position < operations.size && redoLabel != null) {
            val sb = StringBuilder(redoLabel)
            operations[position].getDescription()?.apply {
                sb.append(" ").append(this)
            }
            return sb.toString()
        }
        return redoLabel
    }

    /**
     * Returns the label for an undo step
     */
    fun getUndoLabel(): String? {
        if (position > 0 && undoLabel != null) {
            val sb = StringBuilder(undoLabel)
            operations[position - 1].getDescription()?.apply {
                sb.append(" ").append(this)
            }
            return sb.toString()
        }
        return undoLabel
    }

    /**
     * If the stack has been in use and there is history
     */
    fun hasHistory(): Boolean {
        // False once everything has been undone, even if redo steps remain.
        return operations.size > 0 && position != 0
    }

    /**
     * Execute a 'redo' step.
     */
    fun redo(): Boolean {
        if (position < operations.size) {
            // Redo re-applies through start(), not execute(). position is advanced before the
            // listener is told.
            val op = operations[position++]
            op.start()
            notifyListener()
            return true
        }
        return false
    }

    /**
     * Unset using 'null' to remove a [UndoListener]
     */
    fun setListener(listener: UndoListener?) {
        this.listener = listener
    }

    /**
     * Perform an 'undo' step.
     */
    fun undo(): Boolean {
        if (position > 0) {
            // Pre-decrement: the last applied operation sits at position - 1.
            val op = operations[--position]
            op.reset()
            notifyListener()
            return true
        }
        return false
    }
}
