/*
 * Shows a dialog listing defect reasons with a text filter, and returns the reason the user picks
 * to the caller. The list is handed to DefectReasonAdapter. The adapter's row callback goes
 * through defectReasonSelected, which forwards the ID and reason to selectedItem and then closes
 * the dialog. After every edit, the filter field sends its upper-cased text to the adapter's
 * filterContent. The Close button dismisses the dialog without calling selectedItem.
 */
package com.obronix.waterbeetletoolkit.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.obronix.waterbeetletoolkit.R
import com.obronix.waterbeetletoolkit.adapter.DefectReasonAdapter
import com.obronix.waterbeetletoolkit.entity.DefectReason

class DialogDefectReason(
    private val listDefectReason: ArrayList<DefectReason>,
    val selectedItem: (ID: String, Reason: String) -> Unit
) : DialogFragment() {
    /**
     * Assigned in onViewCreated before the filter watcher that reads it is attached, so the
     * watcher never sees it uninitialised.
     */
    private lateinit var defectReasonAdapter: DefectReasonAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_defect_reason, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        defectReasonAdapter = DefectReasonAdapter(
            listDefectReason,
            { ID: String, reason: String -> defectReasonSelected(ID, reason) },
            listDefectReason
        )

        requireView().findViewById<RecyclerView>(R.id.ryDefectReason).adapter = defectReasonAdapter
        requireView().findViewById<RecyclerView>(R.id.ryDefectReason).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.ryDefectReason).layoutManager = LinearLayoutManager(context)

        requireView().findViewById<Button>(R.id.btnClose).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<TextInputEditText>(R.id.editFilter).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(p0: Editable?) {
                // The filter text is upper-cased before it reaches the adapter, so typing "leak"
                // filters with "LEAK".
                defectReasonAdapter.filterContent(p0.toString().toUpperCase())
            }
        })

        requireView().findViewById<TextInputEditText>(R.id.editFilter).clearFocus()
    }

    /**
     * The callback runs before dismiss, so the caller receives the choice while the dialog is
     * still attached.
     */
    fun defectReasonSelected(ID: String, reason: String) {
        this.selectedItem(ID, reason)
        dismiss()
    }
}
