package com.obronix.waterbeetletoolkit.fragment

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.obronix.waterbeetletoolkit.utility.UtilityFunction

/**
 * Base of the pages. setupUI hides the soft keyboard when the user touches any view of the page
 * that is not a text field.
 */
open class SciFragment : Fragment() {

    fun setupUI(view: View) {
        if (view !is EditText) {
            view.setOnTouchListener { _, _ ->
                activity?.let { UtilityFunction.hideKeyboard(it) }
                false
            }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                setupUI(view.getChildAt(i))
            }
        }
    }
}
