package com.obronix.waterbeetletoolkit.utility

import android.app.Activity
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.util.Locale

object UtilityFunction {

    fun hideKeyboard(
        activity: Activity
    ) {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Find the currently focused view, so we can grab the correct window token from it.
        var view = activity.currentFocus
        // If no view currently has focus, create a new one, just so we can grab a window token from it.
        if (view == null) {
            view = View(activity)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun convertToBundleNo(srcString: String): String {
        var ret = ""
        var temp = ""
        if(srcString.contains("-")) {
            // With a dash, the text between the first and second dash is returned, uppercased;
            // "x-ab-c" gives "AB".
            ret = srcString.split("-")[1]
        }else {
            // Decode pairs of hex digits into characters
            for (i in srcString.indices) {
                temp += srcString[i]
                // Pairs decode as hex, "4142" giving "AB"; an odd last digit is dropped and a
                // non-hex pair throws.
                if (temp.length == 2) {
                    ret += temp.toInt(16).toChar()
                    temp = ""
                }
            }
        }

        return ret.uppercase(Locale.getDefault())
    }
}
