/*
 * Shows BundleStatusMain rows, one per item in the list given at construction, and keeps one row
 * highlighted as selected. Tapping a row passes its Article and Sizecode to the clickRow callback
 * and moves the selection through setRowSelected. setRowSelected redraws all rows, so the old
 * highlight is cleared.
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
import com.obronix.waterbeetletoolkit.entity.BundleStatusMain

class BundleStatusMainAdapter(val context: Context, val listBundleStatusMain: MutableList<BundleStatusMain>,
                              val clickRow: (String, String) -> Unit) : RecyclerView.Adapter<BundleStatusMainAdapter.ViewHolder>() {

    /**
     * Index of the highlighted row. It starts at 0, so the first row is drawn as selected before
     * any tap.
     */
    private var selectedPos = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context).inflate(R.layout.ry_query_load_status_main_item, parent, false)
        return ViewHolder(inflater)
    }

    override fun getItemCount() = listBundleStatusMain.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val eachItem = listBundleStatusMain[position]
        holder.bind(eachItem, position)
    }

    inner class ViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {

        private val txtArticle : TextView = itemView.findViewById(R.id.txtArticle)
        private val txtSize : TextView = itemView.findViewById(R.id.txtSize)
        private val txtLoadPCS : TextView = itemView.findViewById(R.id.txtLoadPCS)
        private val txtSewPCS : TextView = itemView.findViewById(R.id.txtSewPCS)
        private val rowMain : LinearLayout = itemView.findViewById(R.id.rowMain)

        /**
         * position is captured into the click listener when the row is bound. The background is
         * set in both branches because a recycled holder keeps its previous one.
         */
        fun bind(bundleStatusMainItem: BundleStatusMain, position: Int) {
            txtArticle.text = bundleStatusMainItem.Article
            txtSize.text = bundleStatusMainItem.Sizecode
            txtLoadPCS.text = bundleStatusMainItem.PcsLoad.toString()
            txtSewPCS.text = bundleStatusMainItem.PCS.toString()

            rowMain.setOnClickListener {
                clickRow(bundleStatusMainItem.Article, bundleStatusMainItem.Sizecode)
                setRowSelected(position)
            }

            if (position == selectedPos) {
                rowMain.background = ContextCompat.getDrawable(context, R.color.colorRowSelected)
            } else {
                rowMain.background = ContextCompat.getDrawable(context, R.color.colorNoRowSelected)
            }
        }
    }

    /**
     * Public, so it can also be called from outside the adapter. position must index
     * listBundleStatusMain, because that row is read directly. Besides moving the highlight, it
     * reports that row's Article and Sizecode through clickRow.
     */
    fun setRowSelected(position: Int) {
        selectedPos = position
        clickRow(listBundleStatusMain[position].Article, listBundleStatusMain[position].Sizecode)
        notifyDataSetChanged()
    }
}
