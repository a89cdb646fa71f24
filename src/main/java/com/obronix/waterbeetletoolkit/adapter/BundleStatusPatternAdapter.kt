/*
 * Shows BundleStatusPattern rows for one Article and Sizecode at a time, with one row highlighted
 * as selected. oriListBundleStatusPattern keeps the full list and listBundleStatusPattern holds
 * the rows shown. filterBundleStatusPattern rebuilds the shown list and selects its first row.
 * Selecting a row, by tap or by filter, passes its Article, Sizecode and Patterncode to clickRow,
 * whose parameters line up with those of BundleStatusDetailAdapter.filterBundleStatusDetail.
 */
package com.obronix.waterbeetletoolkit.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.obronix.waterbeetletoolkit.R
import com.obronix.waterbeetletoolkit.entity.BundleStatusPattern

class BundleStatusPatternAdapter(private val context: Context, private val oriListBundleStatusPattern: MutableList<BundleStatusPattern>,
    private val clickRow: (String, String, String) -> Unit) : RecyclerView.Adapter<BundleStatusPatternAdapter.ViewHolder>() {

    /**
     * Index into the shown list, not the original one. It starts at 0.
     */
    private var selectedPos = 0
    /**
     * Until the first filter this is the original list object itself, so every pattern row is
     * shown.
     */
    private var listBundleStatusPattern = oriListBundleStatusPattern

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflator = LayoutInflater.from(parent.context).inflate(R.layout.ry_query_load_status_second_item, parent, false)
        return ViewHolder(inflator)
    }

    override fun getItemCount(): Int = listBundleStatusPattern.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val eachItem = listBundleStatusPattern[position]
        holder.bind(eachItem, position)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val txtCutPart: TextView = itemView.findViewById(R.id.txtCutPart)
        private val txtLoadPCS: TextView = itemView.findViewById(R.id.txtLoadPCS)
        private val txtSewPCS: TextView = itemView.findViewById(R.id.txtSewPCS)
        private val rowSecond: LinearLayout = itemView.findViewById(R.id.rowSecond)

        /**
         * The background is reset in both branches because a recycled holder keeps the last row's
         * drawable.
         */
        fun bind(BundleStatusPatternItem: BundleStatusPattern, position: Int) {
            txtCutPart.text = BundleStatusPatternItem.Patterncode
            txtSewPCS.text = BundleStatusPatternItem.ActPcs.toString()
            txtLoadPCS.text = BundleStatusPatternItem.ActPcsLoad.toString()

            rowSecond.setOnClickListener {
                clickRow(BundleStatusPatternItem.Article, BundleStatusPatternItem.Sizecode, BundleStatusPatternItem.Patterncode)
                setRowSelected(position)
            }

            if (position == selectedPos) {
                rowSecond.background = ContextCompat.getDrawable(context, R.color.colorRowSelected)
            } else {
                rowSecond.background = ContextCompat.getDrawable(context, R.color.colorNoRowSelected)
            }
        }
    }

    private fun filterListBundleStatusPattern(article: String, size: String): MutableList<BundleStatusPattern> {
        return oriListBundleStatusPattern.filter {
            it.Article == article && it.Sizecode == size
        } as MutableList<BundleStatusPattern>
    }

    /**
     * Each call filters the original list again, so a new Article and Sizecode replaces the
     * previous filter rather than narrowing it. The selection then resets to row 0, which reports
     * that row through clickRow and redraws.
     */
    fun filterBundleStatusPattern(article: String, size: String) {
        listBundleStatusPattern = filterListBundleStatusPattern(article, size)
        setRowSelected(0)
    }

    /**
     * position must index the shown list, because that row's three fields are read directly before
     * notifyDataSetChanged redraws every row.
     */
    fun setRowSelected(position: Int) {
        selectedPos = position
        clickRow(listBundleStatusPattern[position].Article, listBundleStatusPattern[position].Sizecode,
            listBundleStatusPattern[position].Patterncode)
        notifyDataSetChanged()
    }
}
