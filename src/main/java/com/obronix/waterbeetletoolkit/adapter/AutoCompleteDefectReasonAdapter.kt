/*
 * Backs an autocomplete field with DefectReason items, showing each as ID(Reason) and filtering by
 * every space-separated word. The full list is cloned into listDefectReasonAll at construction.
 * Filtering always starts from that copy, and publishResults replaces the adapter's items with the
 * matches. GetSelectedItem reconciles the text typed in parentView with the last picked item, so
 * free text is still returned when nothing matches.
 */
package com.obronix.waterbeetletoolkit.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import com.obronix.waterbeetletoolkit.entity.DefectReason
import com.obronix.waterbeetletoolkit.utility.UtilityAutoComplete

class AutoCompleteDefectReasonAdapter(context: Context?, resource: Int, objects: ArrayList<DefectReason>?, parentView: UtilityAutoComplete)
    : ArrayAdapter<DefectReason>(context, resource, objects){
    /**
     * This is the same list the ArrayAdapter holds, so clear() and addAll() in publishResults
     * change it; listDefectReasonAll keeps the full set.
     */
    var listDefectReason = ArrayList<DefectReason>()
    var listDefectReasonAll = ArrayList<DefectReason>()
    var outListDefectReason = ArrayList<DefectReason>()

    var selectedItem: DefectReason = DefectReason("","")
    // 供外部呼叫，設定目前選取項目
    fun setSelectedItem(position: Int){
        // position indexes the current, possibly filtered, suggestions rather than the full list.
        selectedItem = getItem(position)!!
    }
    // 供外部呼叫的，取回最後選取項目
    fun GetSelectedItem(): DefectReason {
        val edtOutput = parentView.text.toString()
        // The text is resolved only when it is non-empty and differs from the selected ID. For
        // example, typing "ab" selects an item with ID "AB" (case-insensitive); if none exists,
        // DefectReason("ab", "") is returned.
        if (edtOutput != selectedItem.ID && edtOutput.length > 0){
            var selectItem = listDefectReasonAll.firstOrNull{ it.ID.toUpperCase() == edtOutput.toUpperCase()}
            if (selectItem == null){
                selectedItem = DefectReason(edtOutput, "")
            }
            else{
                selectedItem = selectItem
            }
        }
        return selectedItem
    }

    init {
        listDefectReason = objects!!
        listDefectReasonAll = listDefectReason.clone() as ArrayList<DefectReason>
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        val textView = view.findViewById<TextView>(android.R.id.text1)
        // listDefectReason matches the adapter's items after filtering, so position lines up with
        // the displayed row.
        textView.text = listDefectReason[position].ID + "(" + listDefectReason[position].Reason + ")"
        return view
    }


    var parentView: UtilityAutoComplete = parentView

    override fun getFilter(): Filter {
        return defectReasonFilter
    }


    val defectReasonFilter = object : Filter() {

        override fun convertResultToString(resultValue: Any?): String {
            // Picking a suggestion writes only its ID into the text field.
            val defectReason = resultValue as DefectReason
            return defectReason.ID
        }

        override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
            val filterResults = Filter.FilterResults()
            if (constraint != null && constraint.length != 0) {
                // 每次進行Filter，會先清空列表，並且以所有物件做為開始，每個詞做為分隔依次進行比對
                outListDefectReason.clear()
                outListDefectReason = listDefectReasonAll.clone() as ArrayList<DefectReason>
                constraint.split(" ").forEach {
                    // Each word narrows the previous result. For example, "paint 01" keeps only
                    // items whose ID plus Reason contains both "paint" and "01", ignoring case.
                    outListDefectReason = ArrayList(outListDefectReason.filter{defectReason -> (defectReason.ID + defectReason.Reason).contains(it,true)})
                }
                filterResults.values = outListDefectReason
                filterResults.count = outListDefectReason.size
            }
            else{
                // A null or empty constraint returns every item.
                filterResults.values = listDefectReasonAll
                filterResults.count = listDefectReasonAll.size
            }
            return filterResults
        }

        override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults?) {
            val suggestions = results!!.values as ArrayList<DefectReason>
            // An empty result leaves the current suggestions in place instead of clearing them.
            if (results.count > 0) {
                clear();
                addAll(suggestions)
                notifyDataSetChanged()
            }
        }
    }
}
