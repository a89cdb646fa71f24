/*
 * Collects keystrokes while the dialog is open and, on Enter, passes the collected text minus its
 * first 12 characters to scanBundleComplete. A key listener on the dialog appends characters to
 * scanContent. A scan that is too short closes the dialog without a callback, and so does the
 * Cancel button.
 */
package com.obronix.waterbeetletoolkit.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.obronix.waterbeetletoolkit.R

class DialogScanBundle(
    val scanBundleComplete: (scanContent: String) -> Unit
) : DialogFragment() {
    var scanContent = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
       // Relies on the DialogFragment having created its dialog before onCreateView runs, since it
       // is dereferenced with !!.
       dialog!!.setOnKeyListener(object : DialogInterface.OnKeyListener {
           override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
               if (event!!.action == KeyEvent.ACTION_DOWN) {
                   val key = event.getUnicodeChar(event.metaState).toChar()
                   if (keyCode == KeyEvent.KEYCODE_ENTER) {
                       //验证是否为有效条码
                       if (scanContent.length < 12) {
                           dismiss()
                       } else {
                           // For a 15-character scan, substring(12) keeps only the last 3
                           // characters.
                           scanBundleComplete(scanContent.substring(12))
                           dismiss()
                       }
                   } else if (key != '\u0000') {
                       // Every other key-down with a printable character is appended; Shift and
                       // other keys that type nothing are passed over.
                       scanContent += key
                       Log.d("dialog keypressed", "DEBUG MESSAGE KEY=" + key + " KEYCODE=" + keyCode)
                   }
               }

               // Returning true for every event, key-up and Back included, stops the dialog from
               // handling any key itself.
               return true // pretend we've processed it
           }
       })

        return inflater.inflate(R.layout.dialog_scan_bundle, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btnCancel).setOnClickListener {
            dismiss()
        }
    }
}
