/*
 * An integer editor that keeps `value` inside `minVal..maxVal` and syncs it three ways: the minus
 * and plus buttons step from the number in the text field, typing is parsed by a TextWatcher back
 * into `value`, and setting `value` in code rewrites the field. Every accepted change goes through
 * the `value` setter, which refreshes the buttons and notifies `valueChangedListener`. XML
 * attributes are read first, under the `initializing` flag, before the child views exist, so the
 * setters must not touch views during that phase.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.LinearLayout
import com.miberen.mapapp.R
import com.miberen.mapapp.StyleableAttrs
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.apache.commons.lang3.StringUtils
import app.util.AppLog

/**
 * Custom view to edit numbers (+- and direct edit).
 *
 */
class NumberEditView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0): LinearLayout(ctx, attrs, defStyle) {

    interface ValueChangedListener {
        fun onValueChanged(value: Int)
    }

    private val inputLayout: TextInputLayout
    private val editText: TextInputEditText
    private val minusButton: ImageButton
    private val plusButton: ImageButton
    var minVal = 0
        set(min) {
            if (initializing) {
                field = min
            } else {
                // A minimum above maxVal is ignored, so raising both bounds needs maxVal set
                // first. A higher minimum clamps value up: value 3 with min 5 becomes 5 and
                // notifies the listener.
                if (min > maxVal) return
                field = min
                if (value < field) value = field
                updateHint()
            }
        }
    var maxVal = 100
        set(max) {
            if (initializing) {
                field = max
            } else {
                // Likewise a maximum below minVal is ignored, so lowering both bounds needs minVal
                // set first.
                if (max < minVal) return
                field = max
                if (value > field) value = field
                updateHint()
            }
        }
    var value = 50
        set(v) {
            if (initializing) {
                field = v
            } else if (v <= maxVal && (minVal <= v && field != v)) {
                // Out-of-range values and the current value are dropped without a callback, which
                // keeps the watcher's own setText from looping.
                field = v
                // Typed "007" parses to 7, so the text is rewritten to "7"; the watcher runs
                // again, sees no change and stops.
                if (editText.text.toString() != value.toString()) {
                    editText.setText(value.toString())
                    editText.setSelection(editText.length())
                }
                updateButtons()
                valueChangedListener?.onValueChanged(value)
            }
        }
    var hintText: String? = null
    var valueChangedListener: ValueChangedListener? = null

    // while the XML attributes are read the setters only store the values
    private var initializing = false

    init {

        attrs?.apply {
            // Here the setters only store values, because their normal path touches editText,
            // which is not assigned until after inflation.
            initializing = true
            val a = context.obtainStyledAttributes(attrs, StyleableAttrs.attrsNumberEdit)
            if (a.hasValue(StyleableAttrs.attrsMinVal)) {
                minVal = a.getInt(StyleableAttrs.attrsMinVal, minVal)
            }
            if (a.hasValue(StyleableAttrs.attrsMaxVal)) {
                maxVal = a.getInt(StyleableAttrs.attrsMaxVal, maxVal)
            }
            if (a.hasValue(StyleableAttrs.attrsValue)) {
                value = a.getInt(StyleableAttrs.attrsValue, value)
            }
            if (a.hasValue(StyleableAttrs.attrsHint)) {
                hintText = a.getString(StyleableAttrs.attrsHint)
            }

            initializing = false

            a.recycle()
        }

        orientation = HORIZONTAL
        inflate(context, R.layout.number_edit_view, this)

        inputLayout = findViewById(R.id.number_input)
        editText = findViewById(R.id.number_input_field)

        minusButton = findViewById(R.id.control_minus)
        minusButton.setOnClickListener { decrement() }

        plusButton = findViewById(R.id.control_plus)
        plusButton.setOnClickListener { increment() }

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                try {
                    // Empty or non-numeric text, such as after deleting every digit, resets the
                    // field to the last accepted value.
                    value = s.toString().toInt()
                } catch (nfe: NumberFormatException) {
                    editText.setText(value.toString())
                    AppLog.logErrorTagged(nfe)
                }
            }
        })

        hintText?.apply {
            inputLayout.hint = this
        }
        updateHint()

        editText.setText(value.toString())
    }

    private fun decrement() {
        try {
            // Steps from the number shown in the field, not from value; at the bound nothing
            // changes, as with "0" and minVal 0.
            val v = editText.text.toString().toInt()
            if (v > minVal) {
                value = v - 1
                editText.setText(value.toString())
                updateButtons()
            }
        } catch (nfe: NumberFormatException) {
            editText.setText(value.toString())
            AppLog.logErrorTagged(nfe)
        }
    }

    private fun increment() {
        try {
            val v = editText.text.toString().toInt()
            if (v < maxVal) {
                value = v + 1
                editText.setText(value.toString())
                updateButtons()
            }
        } catch (nfe: NumberFormatException) {
            editText.setText(value.toString())
            AppLog.logErrorTagged(nfe)
        }
    }

    private fun updateButtons() {
        minusButton.isEnabled = value > minVal
        plusButton.isEnabled = value < maxVal
    }

    private fun updateHint() {
        // A non-blank hintText gives a hint such as "Count (0..100)". A null or blank one makes
        // run return null, so the elvis falls back to "0..100".
        editText.hint = hintText?.run { if (!StringUtils.isBlank(this)) this + " (" + minVal + ".." + maxVal + ")" else null}
            ?: "" + minVal + ".." + maxVal
    }
}
