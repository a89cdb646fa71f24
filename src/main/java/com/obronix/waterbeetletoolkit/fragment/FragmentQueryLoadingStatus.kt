/*
 * Takes an order ID, fetches its bundle loading status from a web API on a background thread, and
 * shows the result as three linked lists. The response holds main, pattern and detail rows, and
 * each set gets its own adapter. Selecting a main row filters the pattern adapter by article and
 * size. Selecting a pattern row filters the detail adapter by article, size and pattern code. A
 * progress dialog opens before the request and is dismissed on each outcome that still finds the
 * view.
 */
package com.obronix.waterbeetletoolkit.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.obronix.waterbeetletoolkit.R
import com.obronix.waterbeetletoolkit.adapter.BundleStatusDetailAdapter
import com.obronix.waterbeetletoolkit.adapter.BundleStatusMainAdapter
import com.obronix.waterbeetletoolkit.adapter.BundleStatusPatternAdapter
import com.obronix.waterbeetletoolkit.utility.MessageDialog
import com.obronix.waterbeetletoolkit.utility.WBTProgressDialog
import com.obronix.waterbeetletoolkit.web.WaterBeetleToolKitWebAPI
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class FragmentQueryLoadingStatus : SciFragment() {

    /**
     * These three are lateinit and assigned only after a non-empty response, so reading any of
     * them before the first successful query throws.
     */
    lateinit var bundleStatusMainAdapter: BundleStatusMainAdapter
    lateinit var bundleStatusPatternAdapter: BundleStatusPatternAdapter
    lateinit var bundleStatusDetailAdapter: BundleStatusDetailAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_query_loading_status, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initial()
        // The entry animation starts only after the query button has been wired up.
        requireView().findViewById<ConstraintLayout>(R.id.constraintLayout_StatusQuery).startAnimation(AnimationUtils.loadAnimation(context, R.anim.fragment_change))
    }

    @SuppressLint("ResourceType")
    private fun initial() {

        var layout = requireView().findViewById<ConstraintLayout>(R.id.constraintLayout_StatusQuery)
        this.setupUI(layout)

        requireView().findViewById<Button>(R.id.btnQuery).setOnClickListener {

            val strOrderID = requireView().findViewById<TextInputEditText>(R.id.editSP).text.toString()

            // Only a truly empty string is rejected here, so input made only of spaces is still
            // sent to the server.
            if(strOrderID.isEmpty()){
                MessageDialog.Show("", getString(R.string.OrderIDNotEmpty), context!!)
                return@setOnClickListener
            }

            // The dialog opens on the main thread before the background work starts, and each
            // uiThread branch below is responsible for closing it.
            WBTProgressDialog.show()

            doAsync {
                try{
                    // execute() makes the call synchronously, so this background thread waits
                    // until the response arrives or an exception is thrown.
                    val response = WaterBeetleToolKitWebAPI.getBundleLoadStatus(strOrderID).execute()
                    // A non-2xx status puts the server's error body in the dialog and ends the
                    // background block without reading a body.
                    if (!response.isSuccessful) {
                        uiThread {
                            if (view == null) return@uiThread
                            WBTProgressDialog.dismiss()
                            MessageDialog.Show("Get BundleLoadStatus", response.errorBody()!!.string(), context!!)
                        }
                        return@doAsync
                    }
                    // If the body is null, the resulting exception is caught below and shown as a
                    // message.
                    val loadingStatus = response.body()!!
                    val bundleStatusDetailObj =  loadingStatus.bundleStatusDetail
                    val bundleStatusMainObj = loadingStatus.bundleStatusMain
                    val bundleStatusPatternObj = loadingStatus.bundleStatusPattern

                    uiThread {
                        // The page may have been left, and its view destroyed, while the query ran.
                        if (view == null) return@uiThread
                        // Only the main list is checked. When it is empty, the lists and total of
                        // any earlier query are cleared, so none of them seems to be this order's.
                        if(bundleStatusMainObj.isEmpty()){
                            requireView().findViewById<TextView>(R.id.txtLoadedQty).text = ""
                            listOf(R.id.ryMain, R.id.rySecond, R.id.ryDetail).forEach { requireView().findViewById<RecyclerView>(it).adapter = null }
                            Toast.makeText(context, getString(R.string.NoDataFound), Toast.LENGTH_LONG).show()
                            WBTProgressDialog.dismiss()
                            return@uiThread
                        }

                        // The loaded quantity is the PCS total over the main rows, so rows with
                        // PCS 10 and 25 display "35".
                        requireView().findViewById<TextView>(R.id.txtLoadedQty).text = bundleStatusMainObj.sumBy { s -> s.PCS }.toString()
                        // The callback passes the chosen article and size to the pattern adapter,
                        // which is assigned a few lines later; it works only because the callback
                        // runs after that assignment.
                        bundleStatusMainAdapter = BundleStatusMainAdapter(context!!, bundleStatusMainObj, { article, size ->
                            bundleStatusPatternAdapter.filterBundleStatusPattern(article, size)
                        })
                        requireView().findViewById<RecyclerView>(R.id.ryMain).adapter = bundleStatusMainAdapter
                        requireView().findViewById<RecyclerView>(R.id.ryMain).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

                        bundleStatusPatternAdapter = BundleStatusPatternAdapter(context!!, bundleStatusPatternObj, { article, size, patterncode ->
                            bundleStatusDetailAdapter.filterBundleStatusDetail(article, size, patterncode)
                        })
                        requireView().findViewById<RecyclerView>(R.id.rySecond).adapter = bundleStatusPatternAdapter
                        requireView().findViewById<RecyclerView>(R.id.rySecond).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

                        // The detail adapter receives no callback and is the end of the chain.
                        bundleStatusDetailAdapter = BundleStatusDetailAdapter(context!!, bundleStatusDetailObj)
                        requireView().findViewById<RecyclerView>(R.id.ryDetail).adapter = bundleStatusDetailAdapter
                        requireView().findViewById<RecyclerView>(R.id.ryDetail).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

                        // Rows are selected only after all three adapters exist, because the main
                        // and pattern callbacks read fields assigned after them; selecting earlier
                        // would throw.
                        bundleStatusMainAdapter.setRowSelected(0)

                        bundleStatusPatternAdapter.setRowSelected(0)

                        WBTProgressDialog.dismiss()

                        // All three lists fade in together once their data is in place.
                        requireView().findViewById<RecyclerView>(R.id.ryMain).startAnimation(AnimationUtils.loadAnimation(context, R.anim.alpha))
                        requireView().findViewById<RecyclerView>(R.id.rySecond).startAnimation(AnimationUtils.loadAnimation(context, R.anim.alpha))
                        requireView().findViewById<RecyclerView>(R.id.ryDetail).startAnimation(AnimationUtils.loadAnimation(context, R.anim.alpha))
                    }
                }catch (e: Exception){
                    // This catches only failures raised on the background thread, such as network
                    // errors or a null body; code inside the uiThread blocks runs later and is
                    // outside this try.
                    e.printStackTrace()
                    uiThread {
                        if (view == null) return@uiThread
                        WBTProgressDialog.dismiss()
                        // If the exception has no message, its toString() is shown instead, so the
                        // dialog is never left empty.
                        MessageDialog.Show("Get BundleLoadStatus", e.message ?: e.toString(), context!!)
                    }
                }
            }



        }
    }

}
