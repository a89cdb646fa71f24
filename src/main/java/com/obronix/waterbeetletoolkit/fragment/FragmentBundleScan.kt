/*
 * Records bundle scans: text typed into the scan field, typically by a scanner that ends with
 * Enter, is checked, sent to the web API together with the chosen sub-process and stock direction,
 * and each outcome is added as a row to a list. initial() wires the list, the key and touch
 * listeners and both spinners once the view exists. Picking a sub-process rebuilds the stock type
 * choices through initialStockType and shows or hides the factory and work line. sendScanResult
 * makes the blocking API call on a background thread and updates the list on the UI thread. The
 * code reads factory, work line and the sub-process list from the shared WBTInfo fields.
 */
package com.obronix.waterbeetletoolkit.fragment

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obronix.waterbeetletoolkit.R
import com.obronix.waterbeetletoolkit.adapter.ScanResultAdapter
import com.obronix.waterbeetletoolkit.entity.EntityScanResult
import com.obronix.waterbeetletoolkit.entity.WBTInfo
import com.obronix.waterbeetletoolkit.utility.MessageDialog
import com.obronix.waterbeetletoolkit.utility.WBTProgressDialog
import com.obronix.waterbeetletoolkit.web.WaterBeetleToolKitWebAPI

import java.net.HttpURLConnection

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * The callback switches to another screen by menu id. It is used only when the sewing line is
 * chosen with no factory set, and its Boolean result is ignored.
 */
class FragmentBundleScan(val callSwitchFragment: (fragmentID: Int, isPushToStack: Boolean) -> Boolean) : SciFragment() {


    /**
     * Assigned in initial() and used by sendScanResult to append each outcome; it must be set
     * before any scan is handled.
     */
    lateinit var scanResultAdapter: ScanResultAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bundle_scan, container, false)
    }

    /**
     * initial() is called here, not in onCreateView, because every step in it uses requireView(),
     * which only works once the view has been created.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initial()
    }

    /**
     * When the fragment is shown again, the factory and work line are read back from WBTInfo. This
     * makes values changed while it was hidden appear, for example in the screen opened from the
     * sub-process handler.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if(!hidden){
            requireView().findViewById<TextView>(R.id.txtFactory).text= WBTInfo.workfactory
            requireView().findViewById<TextView>(R.id.txtWorkLine).text= WBTInfo.workLine

        }
    }

    private fun initial() {

        // The list starts empty on each view creation, so results from an earlier view are not
        // kept.
        var scanResultList = ArrayList<EntityScanResult>()
        scanResultAdapter = ScanResultAdapter(scanResultList, requireContext())
        requireView().findViewById<RecyclerView>(
            R.id.ryScanResult
        ).adapter = scanResultAdapter

        requireView().findViewById<RecyclerView>(
            R.id.ryScanResult
        ).layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)


        // The listener returns true for every touch, so the EditText's own touch handling does not
        // run. The field only takes focus when the finger lifts.
        requireView().findViewById<EditText>(R.id.editScan)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    when (event.action) {

                        MotionEvent.ACTION_UP -> {
                            requireView().findViewById<EditText>(R.id.editScan).requestFocus()
                        }
                    }
                    return true
                }

            });


        requireView().findViewById<EditText>(R.id.editScan)
            .setOnKeyListener(object : View.OnKeyListener {
                override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {

                    // Only key-down events are acted on, and key-up always falls through to return
                    // false. A null event would throw here.
                    if (event!!.action == KeyEvent.ACTION_DOWN) {
                        // The character is only used in the debug log below.
                        val unicodeChar: Char = event.getUnicodeChar(event.metaState).toChar()

                        // Enter is always consumed. A scan under 12 characters is not sent and not
                        // cleared, so it stays in the field and later keys append to it.
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {

                            val scanText =
                                requireView().findViewById<EditText>(R.id.editScan).text

                            // scans shorter than 12 characters are ignored
                            if (scanText.length >= 12) {
                                // The text is upper-cased before sending, so "ab-12345678" goes
                                // out as "AB-12345678".
                                sendScanResult(
                                    requireView().findViewById<EditText>(R.id.editScan).text.toString()
                                        .toUpperCase()
                                )
                            }

                            return true
                        } else {
                            Log.d("dialog keypressed", "DEBUG MESSAGE KEY=$unicodeChar KEYCODE=$keyCode")
                        }

                    }

                    return false
                }
            });

        requireView().findViewById<Spinner>(R.id.spinnerSubProcess).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {

                    // position indexes WBTInfo.listSubProcess directly. This works because the
                    // spinner adapter below is built by mapping that same list to its IDs, so
                    // positions match one to one.
                    val selectItemInOutRule = WBTInfo.listSubProcess[position].InOutRule

                    val selectItemID = WBTInfo.listSubProcess[position].ID

                    // Handle selection from simple spinner
                    initialStockType(selectItemInOutRule)

                    // Only the "SEWINGLINE" sub-process uses a factory and work line. If the
                    // factory is blank, a message is shown and the factory/work line screen is
                    // opened and pushed onto the back stack.
                    when(selectItemID){
                        "SEWINGLINE" ->{
                            requireView().findViewById<TextView>(R.id.titleFactory).visibility= View.VISIBLE
                            requireView().findViewById<TextView>(R.id.txtFactory).visibility= View.VISIBLE
                            requireView().findViewById<TextView>(R.id.titleWorkLine).visibility= View.VISIBLE
                            requireView().findViewById<TextView>(R.id.txtWorkLine).visibility= View.VISIBLE

                            requireView().findViewById<TextView>(R.id.txtFactory).text= WBTInfo.workfactory
                            requireView().findViewById<TextView>(R.id.txtWorkLine).text= WBTInfo.workLine

                            if(WBTInfo.workfactory.isNullOrBlank()){

                                val msg= getString(R.string.notSetFactory)
                                MessageDialog.Show("", msg, requireContext())

                                callSwitchFragment(R.id.menuSetFactoryWorkLine, true)
                                return
                            }
                        }
                        else ->{
                            // INVISIBLE rather than GONE keeps the space of these views in the
                            // layout.
                            requireView().findViewById<TextView>(R.id.titleFactory).visibility= View.INVISIBLE
                            requireView().findViewById<TextView>(R.id.txtFactory).visibility= View.INVISIBLE
                            requireView().findViewById<TextView>(R.id.titleWorkLine).visibility= View.INVISIBLE
                            requireView().findViewById<TextView>(R.id.txtWorkLine).visibility= View.INVISIBLE
                        }

                    }

                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

        // Setting the adapter after the listener matters, because Spinner reports its first
        // selection (position 0) once laid out, which fills the stock type spinner. With an empty
        // list nothing is selected, and sendScanResult rejects scans.
        requireView().findViewById<Spinner>(R.id.spinnerSubProcess).adapter =
            ArrayAdapter<String>(
                requireContext(),
                R.layout.spinner_item,
                WBTInfo.listSubProcess.map { it.ID }
            )


        requireView().findViewById<EditText>(R.id.editScan)
            .requestFocus()

    }

    /**
     * Maps the rule to stock type choices. With 0 there is no adapter, so selectedItem is null and
     * every scan is rejected with scanMissStockType. With 1 only "IN" is offered, with 2 only
     * "Out", and any other value offers both with "IN" selected first.
     */
    private fun initialStockType(inOutRule: Int) {
        when (inOutRule) {
            0 -> {
                requireView().findViewById<Spinner>(R.id.spinnerStockType).adapter = null
            }
            1 -> {
                requireView().findViewById<Spinner>(R.id.spinnerStockType).adapter =
                    ArrayAdapter<String>(
                        requireContext(), R.layout.spinner_item, arrayOf("IN")
                    )
            }
            2 -> {
                requireView().findViewById<Spinner>(R.id.spinnerStockType).adapter =
                    ArrayAdapter<String>(
                        requireContext(), R.layout.spinner_item, arrayOf("Out")
                    )
            }

            else -> {
                requireView().findViewById<Spinner>(R.id.spinnerStockType).adapter =
                    ArrayAdapter<String>(
                        requireContext(),
                        R.layout.spinner_item, arrayOf("IN", "Out")
                    )
            }
        }


    }

    /**
     * The field is cleared first so the next scan starts empty, even when this one is rejected
     * below.
     */
    private fun sendScanResult(scanContent: String) {

        requireView().findViewById<EditText>(R.id.editScan).setText("")

        //check data
        if (requireView().findViewById<Spinner>(R.id.spinnerSubProcess).selectedItem == null) {
            Toast.makeText(
                requireContext(),
                getString(R.string.scanMissSubProcess),
                Toast.LENGTH_LONG
            ).show()
            return
        }

        if (requireView().findViewById<Spinner>(R.id.spinnerStockType).selectedItem == null) {
            Toast.makeText(
                requireContext(),
                getString(R.string.scanMissStockType),
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // From here on every path dismisses the progress dialog: the format check, the failed call
        // and the response handler.
        WBTProgressDialog.show()


        // A scan without "-" is recorded as a failed row, and the API is not called.
        if (!scanContent.contains("-")) {//check is valid qrcode format
            val scanResult =
                getString(R.string.ScanBundleFormatWrong, scanContent)
            scanResultAdapter.addScanResult(EntityScanResult(scanResult, false))
            WBTProgressDialog.dismiss()
            return
        }

        doAsync {

            // The API gets "1" for "IN" and "2" for anything else, which here means "Out".
            val stockType: String =
                if (requireView().findViewById<Spinner>(R.id.spinnerStockType).selectedItem.toString() == "IN") {
                    "1"
                } else {
                    "2"
                }

            // Takes the text between the first and second hyphen. For example, "AB-123-X" gives
            // "123", and "AB-" gives an empty string.
            var bundleNo = scanContent.split("-")[1]
            // The row text reads like "123, SEWINGLINE - IN". It is reused for both success and
            // failure rows.
            var resultLabel =
                "$bundleNo, ${requireView().findViewById<Spinner>(R.id.spinnerSubProcess).selectedItem.toString()} - ${
                    requireView().findViewById<Spinner>(
                        R.id.spinnerStockType
                    ).selectedItem
                }"


            // execute() is a blocking call, so it runs inside doAsync, and the result list is only
            // changed in uiThread. A call that fails (no network, a timeout) is shown as a failure
            // with the same label, and the progress dialog closes as on every other path.
            val response = try {
                WaterBeetleToolKitWebAPI.SaveBundle(
                    WBTInfo.workfactory,
                    WBTInfo.workLine,
                    requireView().findViewById<Spinner>(R.id.spinnerSubProcess).selectedItem.toString(),
                    stockType,
                    scanContent
                ).execute()
            } catch (e: Exception) {
                e.printStackTrace()
                uiThread {
                    scanResultAdapter.addScanResult(EntityScanResult(resultLabel, false))
                    WBTProgressDialog.dismiss()
                }
                return@doAsync
            }
            uiThread {
                // 200 adds a success row with the label. 404 adds a failure row naming only the
                // bundle number. Any other code adds a failure row with the label.
                when (response.code()) {
                    HttpURLConnection.HTTP_OK -> {

                        scanResultAdapter.addScanResult(EntityScanResult(resultLabel, true))
                    }
                    HttpURLConnection.HTTP_NOT_FOUND -> {
                        scanResultAdapter.addScanResult(EntityScanResult("$bundleNo cannot found.", false))
                    }
                    else -> {

                        scanResultAdapter.addScanResult(EntityScanResult(resultLabel, false))
                    }
                }

                WBTProgressDialog.dismiss()

            }

        }


    }
}
