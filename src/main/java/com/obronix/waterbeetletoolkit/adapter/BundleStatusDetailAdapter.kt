/*
 * Shows BundleStatusDetail rows in a RecyclerView, one inflated row per item, and lets the caller
 * narrow the rows shown to one Article, Sizecode and Patterncode. The full list passed in is held
 * in oriListBundleStatusDetail. getItemCount and onBindViewHolder read listBundleStatusDetail
 * instead, and filterBundleStatusDetail replaces it with a filtered copy and redraws. Each bind
 * also marks the three piece-count cells when PCS and ActPcs differ.
 */
package com.obronix.waterbeetletoolkit.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.obronix.waterbeetletoolkit.R
import com.obronix.waterbeetletoolkit.entity.BundleStatusDetail

class BundleStatusDetailAdapter(private val context: Context, private val oriListBundleStatusDetail: MutableList<BundleStatusDetail>) :
    RecyclerView.Adapter<BundleStatusDetailAdapter.ViewHolder>() {

    /**
     * Starts as the same list object as the original, so every row is shown until the first
     * filter. Each filter rebuilds it from the original, so filters replace each other rather than
     * narrowing.
     */
    private var listBundleStatusDetail = oriListBundleStatusDetail

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context).inflate(R.layout.ry_query_load_status_detail_item, parent, false)
        return ViewHolder(inflater)
    }

    override fun getItemCount() = listBundleStatusDetail.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val eachItem = listBundleStatusDetail[position]
        holder.bind(eachItem)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val txtBundleNo: TextView = itemView.findViewById(R.id.txtBundleNo)
        private val txtPCS: TextView = itemView.findViewById(R.id.txtPCS)
        private val txtLoadPCS: TextView = itemView.findViewById(R.id.txtLoadPCS)
        private val txtSewPCS: TextView = itemView.findViewById(R.id.txtSewPCS)
        private val txtRemark: TextView = itemView.findViewById(R.id.txtRemark)

        /**
         * Sets all five texts and picks the cell border on every bind, because a recycled holder
         * keeps the background of the row it showed before. Example: PCS 20 with ActPcs 18 puts
         * pcs_different_border on all three count cells. ActPcsLoad plays no part in the choice.
         */
        fun bind(BundleStatusDetailItem: BundleStatusDetail) {

            txtBundleNo.text = BundleStatusDetailItem.BundleNo
            txtPCS.text = BundleStatusDetailItem.PCS.toString()
            txtSewPCS.text = BundleStatusDetailItem.ActPcs.toString()
            txtLoadPCS.text = BundleStatusDetailItem.ActPcsLoad.toString()
            txtRemark.text = BundleStatusDetailItem.Remark

            if (BundleStatusDetailItem.PCS != BundleStatusDetailItem.ActPcs) {
                txtPCS.background = ContextCompat.getDrawable(context, R.drawable.pcs_different_border)
                txtSewPCS.background = ContextCompat.getDrawable(context, R.drawable.pcs_different_border)
                txtLoadPCS.background = ContextCompat.getDrawable(context, R.drawable.pcs_different_border)
            } else {
                txtPCS.background = ContextCompat.getDrawable(context, R.drawable.grid_border)
                txtSewPCS.background = ContextCompat.getDrawable(context, R.drawable.grid_border)
                txtLoadPCS.background = ContextCompat.getDrawable(context, R.drawable.grid_border)
            }
        }
    }

    private fun filterListBundleStatusDetail(article: String, size: String, patterncode: String): MutableList<BundleStatusDetail> {
        return oriListBundleStatusDetail.filter {
            it.Article == article && it.Sizecode == size && it.Patterncode == patterncode
        } as MutableList<BundleStatusDetail>
    }

    /**
     * A row is kept only when all three fields are equal to the arguments, so a combination with
     * no rows gives an empty list. notifyDataSetChanged redraws every row because the whole list
     * object changes.
     */
    fun filterBundleStatusDetail(article: String, size: String, patterncode: String) {
        listBundleStatusDetail = filterListBundleStatusDetail(article, size, patterncode)
        notifyDataSetChanged()
    }
}
