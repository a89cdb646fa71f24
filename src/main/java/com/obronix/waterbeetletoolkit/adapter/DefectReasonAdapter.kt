/*
 * Shows defect reasons as rows of ID and description, and passes a tapped row's ID and reason to
 * the selectedItem callback. The full list stays in oriListDefectReason, while listDefectReason
 * holds what is shown. filterContent rebuilds the shown list from the full one and redraws, so
 * getItemCount and onBindViewHolder always read the current view.
 */
package com.obronix.waterbeetletoolkit.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obronix.waterbeetletoolkit.R
import com.obronix.waterbeetletoolkit.entity.DefectReason

class DefectReasonAdapter(
    val oriListDefectReason: ArrayList<DefectReason>,
    val selectedItem: (ID: String, Reason: String) -> Unit,
    var listDefectReason: ArrayList<DefectReason>
) : RecyclerView.Adapter<DefectReasonAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.ry_defect_reason_item, parent, false)
        return ViewHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return listDefectReason.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listDefectReason[position]
        holder.bind(item, position)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val txtReasonID: TextView = itemView.findViewById(R.id.txtReasonID)
        private val txtDefectReasonDesc: TextView = itemView.findViewById(R.id.txtDefectReasonDesc)

        fun bind(defectReasonItem: DefectReason, position: Int) {
            txtReasonID.text = defectReasonItem.ID
            txtDefectReasonDesc.text = defectReasonItem.Reason

            // Both text views share one listener, so a tap on either the ID or the description
            // reports the same ID and reason pair.
            val onClick = View.OnClickListener { selectedItem(defectReasonItem.ID, defectReasonItem.Reason) }
            txtReasonID.setOnClickListener(onClick)
            txtDefectReasonDesc.setOnClickListener(onClick)
        }
    }

    fun filterContent(filterKey: String) {
        // An empty key shows the original list object itself, not a copy.
        if (filterKey.isEmpty()) {
            listDefectReason = oriListDefectReason
        } else {
            val filteredList = ArrayList<DefectReason>()
            for (oriItem in oriListDefectReason) {
                // Only the item text is upper-cased, so the key must already be upper case to
                // match letters. For example, key "SEW" matches reason "Sewing gap", but "sew"
                // does not.
                if (oriItem.ID.toUpperCase().contains(filterKey) || oriItem.Reason.toUpperCase().contains(filterKey)) {
                    filteredList.add(oriItem)
                }
            }
            listDefectReason = filteredList
        }
        notifyDataSetChanged()
    }
}
