/*
 * Holds one app-wide, non-cancelable progress dialog. initial must run with a context before show
 * or dismiss do anything. Both calls check isShowing, so repeated calls neither stack dialogs nor
 * fail.
 */
package com.obronix.waterbeetletoolkit.utility

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.obronix.waterbeetletoolkit.R

object WBTProgressDialog {
    private var alertDialog: AlertDialog? = null
    fun initial(context: Context) {
        alertDialog = AlertDialog.Builder(context, R.style.WBTProgress)
            .setView(R.layout.progressbar)
            .setCancelable(false)
            .create()
    }

    fun show() {
        if (alertDialog == null) return
        if (!alertDialog!!.isShowing) {
            alertDialog!!.show()
        }
    }

    fun dismiss() {
        if (alertDialog == null) return
        if (alertDialog!!.isShowing) {
            alertDialog!!.dismiss()
        }
    }
}
