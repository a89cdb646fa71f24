/*
 * Shows one reusable alert dialog with only an OK button. Show rebuilds the dialog when none
 * exists or the caller's context differs; otherwise it updates the title and message of the
 * existing dialog and shows it again.
 */
package com.obronix.waterbeetletoolkit.utility

import android.app.AlertDialog
import android.content.Context
import android.view.WindowManager
import com.obronix.waterbeetletoolkit.R

object MessageDialog
{
    // Holds the last built dialog, which keeps a reference to the context it was created with.
    var sMessageDialog: AlertDialog? = null

    fun Show(title: String, msg: String, context: Context) {
        // Reuse the existing dialog only when it belongs to the same context
        if (sMessageDialog == null || sMessageDialog!!.context != context) {
            sMessageDialog = AlertDialog.Builder(context).setTitle(title)
                .setMessage(msg)
                .setNegativeButton(context.getString(R.string.ok), null).create()

            sMessageDialog!!.window.setType(WindowManager.LayoutParams.TYPE_APPLICATION)
        }
        else
        {
            sMessageDialog!!.setTitle(title)
            sMessageDialog!!.setMessage(msg)
        }

        sMessageDialog!!.show()
    }
}
