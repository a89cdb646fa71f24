/*
 * Records defects against a production bundle: the user picks a sub process, scans a bundle code,
 * enters a defect quantity, reason and remark, and sends them to the web API. Picking a sub
 * process downloads its defect reasons and sets the stock type choices; pressing Enter in the scan
 * field looks the bundle up, fills the left-hand fields and enables the right-hand inputs and the
 * send button. sendClick validates the inputs against the bundle found, posts them as JSON and
 * resets the screen. bundleInfo and scanContentFinal are shared state, set only when a lookup
 * finds a bundle and read when sending. Each network call runs in doAsync and returns to the UI
 * thread, where a destroyed view makes it skip its UI work.
 */
package com.obronix.waterbeetletoolkit.fragment

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.gson.Gson
import com.obronix.waterbeetletoolkit.R
import com.obronix.waterbeetletoolkit.entity.DefectReason
import com.obronix.waterbeetletoolkit.entity.EntityBundleInfo
import com.obronix.waterbeetletoolkit.entity.EntitySaveBundleInfo
import com.obronix.waterbeetletoolkit.entity.WBTInfo
import com.obronix.waterbeetletoolkit.utility.BlockKeyboardEditText
import com.obronix.waterbeetletoolkit.utility.MessageDialog
import com.obronix.waterbeetletoolkit.utility.UtilityFunction
import com.obronix.waterbeetletoolkit.utility.WBTProgressDialog
import com.obronix.waterbeetletoolkit.web.WaterBeetleToolKitWebAPI

import okhttp3.MediaType
import okhttp3.RequestBody

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * callSwitchFragment switches to the menu screen given by fragmentID, optionally pushing it on the
 * back stack; it is called here when no work factory is set.
 */
class FragmentBundleDefectRecording(val callSwitchFragment: (fragmentID: Int, isPushToStack: Boolean) -> Boolean) : SciFragment() {

    /**
     * Assigned only when a lookup returns a non-empty OrderID; sendClick reads Location, Qty and
     * ReplacementQty from it. The send button stays disabled until that assignment, so sendClick
     * never reads it uninitialised.
     */
    lateinit var bundleInfo: EntityBundleInfo
    /**
     * Replaced wholesale by downloadDefectReason. Each reason dialog gets the list as it stands
     * when opened, so a later download does not change a dialog already showing.
     */
    var listDefectReason = ArrayList<DefectReason>()
    /**
     * Zone codes passed to changeBlockStatus, which acts on whichever one matches and does nothing
     * for any other value.
     */
    val LEFT_VALUE_CLEAR = 0
    val RIGHT_VALUE_CLEAR = 1
    val RIGHT_ENABLE = 2
    val RIGHT_DISABLE = 3
    private val SUBPROCESS_CHANGE = 4
    /**
     * Raw scanned text of the bundle on screen. It is the default scanContent of getBundleInfo and
     * the barcode that sendClick sends.
     */
    var scanContentFinal: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_sewing_bundle_scan, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initial()

        // Plays the screen change animation on the root layout once the listeners and spinners are
        // set up.
        requireView().findViewById<ConstraintLayout>(R.id.constraintLayout_BundleScan).startAnimation(AnimationUtils.loadAnimation(context, R.anim.fragment_change))
    }

    private fun initial() {
        requireView().findViewById<TextView>(R.id.txtWorkLine).setText(WBTInfo.workLine)


        requireView().findViewById<TextView>(R.id.txtDefectReason).setOnClickListener() {
            // The callback writes the reason id into txtDefectReason and its text into
            // txtDefectReasonDesc; that id text is the reasonID sent, and whether it is empty
            // drives sendClick's checks.
            var dialog = DialogDefectReason(listDefectReason) { id, reason ->
                requireView().findViewById<TextView>(R.id.txtDefectReason).setText(id)
                requireView().findViewById<TextView>(R.id.txtDefectReasonDesc).setText(reason)

            }

            // Any fragment already tagged "dialog" is removed in the same transaction that shows
            // the new one, so one reason dialog is shown at a time.
            val fragmentTransaction = fragmentManager!!.beginTransaction()
            val prev = fragmentManager!!.findFragmentByTag("dialog")
            if (prev != null) {
                fragmentTransaction.remove(prev)
            }
            // The soft keyboard is hidden before the dialog appears over the form.
            UtilityFunction.hideKeyboard(activity!!)
            dialog.show(fragmentTransaction, "dialog")

        }

        // Consume touches on the scan field and only request focus
        requireView().findViewById<EditText>(R.id.editScan).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    requireView().findViewById<EditText>(R.id.editScan).requestFocus()
                }
                // Returning true also stops the EditText's own touch handling, such as placing the
                // cursor.
                return true;
            }
        })


        requireView().findViewById<Spinner>(R.id.spinnerSubProcess).setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // position indexes WBTInfo.listSubProcess directly; this holds because the spinner
                // adapter is built from that same list in the same order.
                var inOutRule = WBTInfo.listSubProcess[position].InOutRule
                var subProcess = WBTInfo.listSubProcess[position].ID
                // listDefectReason is only replaced once this download succeeds; until then the
                // reason dialog lists none.
                downloadDefectReason(subProcess)
                // The stock type spinner is rebuilt for every selection, so a stock type picked
                // under the previous sub process is lost.
                initialStockType(inOutRule)
                if (subProcess == "SEWINGLINE") {
                    requireView().findViewById<TextView>(R.id.titleWorkLine).setVisibility(View.VISIBLE)
                    requireView().findViewById<TextView>(R.id.txtWorkLine).setVisibility(View.VISIBLE)

                    // With no work factory set, a message is shown and the screen switches to the
                    // factory and work line menu. The return skips the bundle reload below, though
                    // the reason download and stock types above have already started.
                    if (WBTInfo.workfactory.isBlank()) {
                        MessageDialog.Show("", getString(R.string.notSetFactory),context!!)
                        callSwitchFragment(R.id.menuSetFactoryWorkLine, true)
                        return
                    }
                } else {
                    requireView().findViewById<TextView>(R.id.titleWorkLine).setVisibility(View.INVISIBLE)
                    requireView().findViewById<TextView>(R.id.txtWorkLine).setVisibility(View.INVISIBLE)
                }


                // if a bundle is already scanned, reload it for the newly selected sub process
                if (requireView().findViewById<TextView>(R.id.txtBundle).text.toString().isNotBlank()) {
                    // No scanContent is passed here, so the default keeps the barcode from the
                    // earlier scan.
                    getBundleInfo(requireView().findViewById<TextView>(R.id.txtBundle).text.toString(), subProcess)
                    // Only the reason fields are cleared, because reasons belong to one sub
                    // process; defect qty and remark are kept.
                    changeBlockStatus(SUBPROCESS_CHANGE)
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }
        }

        )


        // Only ACTION_DOWN of Enter is consumed. Every other key, including Enter's ACTION_UP,
        // returns false so the EditText still handles it.
        requireView().findViewById<EditText>(R.id.editScan).setOnKeyListener { v, keyCode, event ->

            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                val c = event.getUnicodeChar(event.metaState).toChar()

                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Scans shorter than 12 characters are dropped: an 11-character read is
                    // cleared with no message.
                    if (requireView().findViewById<EditText>(R.id.editScan).text.length < 12) {
                        clearScanContent()
                        return@setOnKeyListener true
                    }

                    // The text is upper-cased before conversion; getBundleInfo then rejects any
                    // result that is not purely letters and digits.
                    var bundleNo = UtilityFunction.convertToBundleNo(requireView().findViewById<EditText>(R.id.editScan).text.toString().toUpperCase())


                    // selectedItem is null when listSubProcess is empty.
                    if (requireView().findViewById<Spinner>(R.id.spinnerSubProcess).selectedItem == null || requireView().findViewById<Spinner>(R.id.spinnerSubProcess).selectedItem.toString().isNullOrBlank()) {
                        Toast.makeText(context!!, getString(R.string.scanMissSubProcess), Toast.LENGTH_LONG).show()
                        clearScanContent()
                        return@setOnKeyListener true
                    }

                    // The raw scanned text is read before getBundleInfo runs, because it clears the
                    // scan field first; this raw text, not the converted bundle number, is sent
                    // later as the barcode once the bundle is found.
                    getBundleInfo(bundleNo, requireView().findViewById<Spinner>(R.id.spinnerSubProcess).selectedItem.toString(),
                        requireView().findViewById<EditText>(R.id.editScan).text.toString())

                    // This runs as soon as the lookup is started, so defect qty, reason and remark
                    // reset even if the lookup is rejected or finds nothing.
                    changeBlockStatus(RIGHT_VALUE_CLEAR)
                    return@setOnKeyListener true
                } else {
                    // Non-Enter key-downs are only logged, with their Unicode character and key
                    // code.
                    Log.d("dialog keypressed", "DEBUG MESSAGE KEY=" + c.toString() + " KEYCODE=" + keyCode)
                }
            }
            return@setOnKeyListener false
        }

        requireView().findViewById<Button>(R.id.btnSend).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                sendClick()
            }
        })



        //initial Spinner
        requireView().findViewById<Spinner>(R.id.spinnerSubProcess).setAdapter(
            ArrayAdapter(
                context,
                R.layout.spinner_item,
                WBTInfo.listSubProcess.map { x -> x.ID }
            )
        )

        // The right-hand inputs and send button start disabled and are enabled only by a found
        // bundle.
        changeBlockStatus(RIGHT_DISABLE)

        setupUI(requireView().findViewById(R.id.constraintLayout_BundleScan))

    }

    private fun clearScanContent() {
        requireView().findViewById<EditText>(R.id.editScan).setText("")
    }

    /**
     * The progress dialog is shown before the request and dismissed on the UI thread when it ends.
     */
    private fun downloadDefectReason(subProcess: String) {
        WBTProgressDialog.show()
        doAsync {
            try {

                val response = WaterBeetleToolKitWebAPI.getDefectReason(subProcess).execute()

                if (!response.isSuccessful) {
                    uiThread {
                        // When the fragment's view is gone, all UI work, dismissing the progress
                        // dialog included, is skipped.
                        if (view == null) return@uiThread
                        WBTProgressDialog.dismiss()
                        // The server's error body text is shown as the message.
                        MessageDialog.Show("Get DefectReason", response.errorBody()!!.string(),it.context!!)

                    }
                    return@doAsync
                }

                uiThread {
                    // On success the list is replaced without a view check, since this step
                    // touches no view.
                    listDefectReason = response.body()!!.defectReason
                    WBTProgressDialog.dismiss()
                }

            } catch (e: Exception) {
                e.printStackTrace()
                uiThread {
                    if (view == null) return@uiThread
                    WBTProgressDialog.dismiss()
                    MessageDialog.Show("Get DefectReason", e.message ?: e.toString(),it.context!!)

                }
            }
        }
    }

    /**
     * The default is read at call time, so calls without a scanContent keep the current
     * scanContentFinal.
     */
    private fun getBundleInfo(bundleNo: String, subProcess: String, scanContent: String = scanContentFinal) {
        // The scan field is cleared before the format check, so rejected input is cleared too.
        clearScanContent()

        // matches needs the whole string to fit, so "AB12-3" is rejected, and the + means an empty
        // bundle number is rejected as well.
        val regex = "[A-Za-z0-9]+".toRegex()
        val isAlphanumeric = regex.matches(bundleNo)
        if (!isAlphanumeric) {
            MessageDialog.Show("", getString(R.string.ScanBundleFormatWrong, bundleNo),context!!)
            return
        }

        WBTProgressDialog.show()
        doAsync {
            try {
                val response = WaterBeetleToolKitWebAPI.getBundleInfo(bundleNo, subProcess).execute()

                if (!response.isSuccessful) {
                    uiThread {
                        if (view == null) return@uiThread
                        WBTProgressDialog.dismiss()
                        MessageDialog.Show("Get BundleInfo", response.errorBody()!!.string(),it.context!!)
                    }
                    return@doAsync
                }

                // bundleInfo is replaced only once the bundle is found, because sendClick reads it
                // for location, qty and replacementQty of the bundle shown.
                val foundInfo = response.body()!!

                uiThread {
                    // The view check runs before any field is set, so a lookup finishing after the
                    // view is destroyed changes no state.
                    if (view == null) return@uiThread
                    // An empty orderID means the bundle was not found. The fields shown for the
                    // previous bundle, and the bundleInfo and scan sent with them, stay as they are.
                    if (foundInfo.OrderID.isNullOrEmpty()) {
                        WBTProgressDialog.dismiss()
                        MessageDialog.Show("",getString(R.string.BundleNotFound, bundleNo),it.context!!)

                        return@uiThread
                    }

                    // State is written before the fields, because the send button enabled below
                    // reads bundleInfo and scanContentFinal.
                    bundleInfo = foundInfo
                    scanContentFinal = scanContent
                    it.requireView().findViewById<TextView>(R.id.txtBundle).setText(bundleNo)
                    it.requireView().findViewById<TextView>(R.id.txtSP).setText(bundleInfo.OrderID)
                    it.requireView().findViewById<TextView>(R.id.txtBrand).setText(bundleInfo.BrandID)
                    it.requireView().findViewById<TextView>(R.id.txtStyle).setText(bundleInfo.StyleID)
                    it.requireView().findViewById<TextView>(R.id.txtSeason).setText(bundleInfo.SeasonID)
                    it.requireView().findViewById<TextView>(R.id.txtArticle).setText(bundleInfo.Article)
                    it.requireView().findViewById<TextView>(R.id.txtSize).setText(bundleInfo.SizeCode)
                    // The quantity is shown as a whole number; sendClick later parses this text
                    // back with toInt.
                    it.requireView().findViewById<TextView>(R.id.txtQty).setText(bundleInfo.Qty.toInt().toString())
                    // Enabling inputs and send here is what makes bundleInfo readable in
                    // sendClick.
                    it.changeBlockStatus(RIGHT_ENABLE)

                    WBTProgressDialog.dismiss()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                uiThread {
                    if (view == null) return@uiThread
                    WBTProgressDialog.dismiss()
                    MessageDialog.Show("Get BundleInfo", e.message ?: e.toString(),it.context!!)
                }
            }
        }
    }

    private fun initialStockType(inOutRule: Int) {
        // 0 no stock type, 1 only stock In, 2 only stock Out, otherwise both
        when (inOutRule) {
            // A null adapter leaves no selection, so sendClick stops with scanMissStockType.
            0 -> requireView().findViewById<Spinner>(R.id.spinnerStockType).setAdapter(null)
            1 -> requireView().findViewById<Spinner>(R.id.spinnerStockType).setAdapter(ArrayAdapter(context, R.layout.spinner_item, arrayOf("IN")))
            2 -> requireView().findViewById<Spinner>(R.id.spinnerStockType).setAdapter(ArrayAdapter(context, R.layout.spinner_item, arrayOf("Out")))
            else -> requireView().findViewById<Spinner>(R.id.spinnerStockType).setAdapter(ArrayAdapter(context, R.layout.spinner_item, arrayOf("IN", "Out")))
        }
    }

    /**
     * When the screen is shown again, it shows any change made to WBTInfo.workLine while it was
     * hidden.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            requireView().findViewById<TextView>(R.id.txtWorkLine).setText(WBTInfo.workLine)
        }
    }


    // 改變輸入或按鈕style
    internal fun changeBlockStatus(zone: Int) {
        // LEFT_VALUE_CLEAR empties the bundle fields, RIGHT_VALUE_CLEAR resets the defect inputs,
        // RIGHT_ENABLE and RIGHT_DISABLE switch the inputs and send button, and SUBPROCESS_CHANGE
        // clears only the reason.
        if (zone == LEFT_VALUE_CLEAR) {

            requireView().findViewById<TextView>(R.id.txtBundle).setText("")
            requireView().findViewById<TextView>(R.id.txtSP).setText("")
            requireView().findViewById<TextView>(R.id.txtBrand).setText("")
            requireView().findViewById<TextView>(R.id.txtStyle).setText("")
            requireView().findViewById<TextView>(R.id.txtSeason).setText("")
            requireView().findViewById<TextView>(R.id.txtArticle).setText("")
            requireView().findViewById<TextView>(R.id.txtSize).setText("")
            requireView().findViewById<TextView>(R.id.txtQty).setText("")

        } else if (zone == RIGHT_VALUE_CLEAR) {

            // The defect quantity resets to "0" rather than blank; sendClick reads both as 0.
            requireView().findViewById<BlockKeyboardEditText>(R.id.editDefectQty).setText("0")
            requireView().findViewById<TextView>(R.id.txtDefectReason).setText("")
            requireView().findViewById<TextView>(R.id.txtDefectReasonDesc).setText("")
            requireView().findViewById<BlockKeyboardEditText>(R.id.editRemark).setText("")

        } else if (zone == RIGHT_ENABLE) {

            requireView().findViewById<BlockKeyboardEditText>(R.id.editDefectQty).setEnabled(true)
            requireView().findViewById<TextView>(R.id.txtDefectReason).setEnabled(true)
            requireView().findViewById<BlockKeyboardEditText>(R.id.editRemark).setEnabled(true)
            requireView().findViewById<Button>(R.id.btnSend).setEnabled(true)

        } else if (zone == RIGHT_DISABLE) {

            requireView().findViewById<BlockKeyboardEditText>(R.id.editDefectQty).setEnabled(false)
            requireView().findViewById<TextView>(R.id.txtDefectReason).setEnabled(false)
            requireView().findViewById<BlockKeyboardEditText>(R.id.editRemark).setEnabled(false)
            requireView().findViewById<Button>(R.id.btnSend).setEnabled(false)

        } else if (zone == SUBPROCESS_CHANGE) {
            requireView().findViewById<TextView>(R.id.txtDefectReason).setText("")
            requireView().findViewById<TextView>(R.id.txtDefectReasonDesc).setText("")
        }
    }

    /**
     * Checks run in order and the first match sets the one error shown; only with no error is the
     * entity built and posted.
     */
    private fun sendClick() {

        var error = ""


        // A null stock type happens when the sub process rule is 0 or nothing is selected.
        if (requireView().findViewById<Spinner>(R.id.spinnerStockType).selectedItem == null) {
            Toast.makeText(context!!, getString(R.string.scanMissStockType), Toast.LENGTH_LONG).show()
            return
        }

        // Blank text counts as zero defects; otherwise the text is parsed as an integer.
        var qty = if(requireView().findViewById<BlockKeyboardEditText>(R.id.editDefectQty).text.isNullOrBlank()) 0 else  requireView().findViewById<BlockKeyboardEditText>(R.id.editDefectQty).text.toString().toInt()

        // A quantity without a reason fails: qty 3 with no reason gives DefectReasonNotEmpty.
        if (requireView().findViewById<TextView>(R.id.txtDefectReason).text.isNullOrEmpty() && qty >0) {
            error = getString(R.string.DefectReasonNotEmpty)
        } else if ((qty == 0) && (requireView().findViewById<TextView>(R.id.txtDefectReason).text.isNotEmpty())) {
            error = getString(R.string.DefectQtytEmpty)
        } else if (qty > requireView().findViewById<TextView>(R.id.txtQty).text.toString().toInt()) {
            error = getString(R.string.DefectQtytMoreBundleQty)
        } else if (bundleInfo.ReplacementQty > 0 && qty < bundleInfo.ReplacementQty.toInt()) {
            error = getString(R.string.DefectQtytSmallReplacementQty, bundleInfo.ReplacementQty.toString())
        }

        if (error.length > 0) {
            MessageDialog.Show("Send Defect Error", error,context!!)
            return
        }

        //"send defect" to webAPI
        var stockType = if( requireView().findViewById<Spinner>(R.id.spinnerStockType).selectedItem.toString() =="IN" ) "1" else "2"
        var factoryID = WBTInfo.workfactory;
        var sewingLineID = WBTInfo.workLine;
        // The bundle number comes from the screen, which getBundleInfo set together with
        // bundleInfo and scanContentFinal.
        var bundleNo = requireView().findViewById<TextView>(R.id.txtBundle).text.toString()
        var locationID = bundleInfo.Location
        var bundleQty = bundleInfo.Qty.toInt()
        var reasonID = requireView().findViewById<TextView>(R.id.txtDefectReason).text.toString()
        var remarkNote = requireView().findViewById<BlockKeyboardEditText>(R.id.editRemark).text.toString()
        var subProcess = requireView().findViewById<Spinner>(R.id.spinnerSubProcess).selectedItem.toString()
        // This is the raw scan kept with the bundle found, not the converted bundle number.
        var barcode = scanContentFinal
        var userID = WBTInfo.userID


        // Arguments are passed by position in EntitySaveBundleInfo's constructor order, so
        // reordering them changes which JSON field gets which value.
        val entity = EntitySaveBundleInfo(factoryID, sewingLineID, bundleNo, locationID, bundleQty, qty, reasonID, remarkNote, subProcess, stockType, barcode, userID)


        WBTProgressDialog.show()
        doAsync {
            try {

                val gson = Gson()
                val json = gson.toJson(entity)
                // Gson's JSON is posted as the request body with media type application/json.
                val body = RequestBody.create(MediaType.parse("application/json"), json)
                val response = WaterBeetleToolKitWebAPI.saveBundleDefect(body).execute()

                if (!response.isSuccessful) {
                    uiThread {
                        if (view == null) return@uiThread
                        WBTProgressDialog.dismiss()
                        MessageDialog.Show("Send BundleInfo", response.errorBody()!!.string(),it.context!!)

                    }
                    return@doAsync
                }

                uiThread {
                    if (view == null) return@uiThread
                    // Clearing the bundle, resetting the inputs, then disabling them means the
                    // next send needs a new scan.
                    changeBlockStatus(LEFT_VALUE_CLEAR)
                    changeBlockStatus(RIGHT_VALUE_CLEAR)
                    changeBlockStatus(RIGHT_DISABLE)

                    WBTProgressDialog.dismiss()

                    // The success toast appears only after the progress dialog is dismissed.
                    Toast.makeText(it.context!!, getString(R.string.SendSuccess), Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                uiThread {
                    if (view == null) return@uiThread
                    WBTProgressDialog.dismiss()
                    // The exception message, or its string form when there is none, is shown under
                    // the same title as server errors.
                    MessageDialog.Show("Send BundleInfo", e.message ?: e.toString(),it.context!!)

                }
            }
        }
    }

}
