/*
 * An EditText that consumes key presses from physical keyboards by reporting them as handled,
 * while soft keyboard input still goes through normal handling.
 */
package com.obronix.waterbeetletoolkit.utility

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.EditText

class BlockKeyboardEditText(context: Context, attrs: AttributeSet) : EditText(context, attrs) {
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        // Only key events from virtual (soft) input devices are processed
        return if (event!!.device.isVirtual) {
            super.onKeyDown(keyCode, event)
        } else {
            true
        }

    }

}
