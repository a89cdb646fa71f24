package com.obronix.waterbeetletoolkit.utility

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatAutoCompleteTextView

/**
 * The text field that AutoCompleteDefectReasonAdapter suggests defect reasons for.
 */
class UtilityAutoComplete(context: Context, attrs: AttributeSet?) : AppCompatAutoCompleteTextView(context, attrs)
