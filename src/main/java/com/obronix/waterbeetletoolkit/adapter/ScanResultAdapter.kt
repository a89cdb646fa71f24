/*
 * Lists scan outcomes as rows of a heading and content, with each row's background taken from a
 * pass or fail colour. Callers hand a new result to addScanResult, which rewrites its text and
 * puts it at the top. onBindViewHolder then fills each recycled row from listScanResult, using the
 * context given at construction to resolve the colours.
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
import com.obronix.waterbeetletoolkit.entity.EntityScanResult

import java.text.SimpleDateFormat
import java.util.Date

class ScanResultAdapter(val listScanResult: ArrayList<EntityScanResult>, val context: Context) :
    RecyclerView.Adapter<ScanResultAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.ry_scan_result_item, parent, false)
        return ViewHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return listScanResult.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listScanResult[position]
        holder.bind(item)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val txtScanResult: TextView = itemView.findViewById(R.id.txtScanResult)
        private val txtScanResultContent: TextView = itemView.findViewById(R.id.txtScanResultContent)
        private val rwScanResult: LinearLayout = itemView.findViewById(R.id.rwScanResult)

        fun bind(resultItem: EntityScanResult) {
            txtScanResult.text = resultItem.scanResult
            txtScanResultContent.text = resultItem.scanResultContent

            // Both branches set a colour, so a recycled row never keeps the colour of the result
            // it showed before.
            if(resultItem.isPass) {
                rwScanResult.setBackgroundColor(ContextCompat.getColor(context, R.color.colorScanPass))
            } else {
                rwScanResult.setBackgroundColor(ContextCompat.getColor(context, R.color.colorScanFail))
            }
        }
    }

    fun addScanResult(scanResult: EntityScanResult) {
        // HH gives a 24-hour clock read from the device's current time, so a pass at 2:05:09 pm
        // becomes "( 14:05:09 ) Successful".
        val dateFormat = SimpleDateFormat("HH:mm:ss")

        if (scanResult.isPass) {
            scanResult.scanResult = "( " + dateFormat.format(Date()) + " ) Successful"
        } else {
            scanResult.scanResult = "( " + dateFormat.format(Date()) + " ) Failed"
        }

        // The entity passed in is changed in place, so a content of "B123" becomes "- Bundle#
        // :B123".
        scanResult.scanResultContent = "- Bundle# :" + scanResult.scanResultContent

        // Index 0 keeps the newest result at the top.
        listScanResult.add(0, scanResult)

        notifyDataSetChanged()
    }
}
