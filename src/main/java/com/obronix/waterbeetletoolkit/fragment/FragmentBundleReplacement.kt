/*
 * Lets an operator scan a bundle, look it up for the chosen subprocess, and submit a replacement
 * quantity and remark for that bundle's defects. initial wires the views: choosing a subprocess
 * downloads its defect reasons and re-fetches any bundle already shown, and pressing Enter in the
 * scan field checks the scan before calling getBundleInfo. getBundleInfo and sendClick run their
 * web calls on a background thread through doAsync and touch views only inside uiThread. A found
 * bundle fills the views, stores bundleInfo and scanContentFinal, and only then enables Send.
 * sendClick builds the save payload from the views, bundleInfo, scanContentFinal and WBTInfo, then
 * clears the screen and disables Send again on success.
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
 * callSwitchFragment is called with a menu id and whether to push onto the back stack; this
 * fragment uses it only to send the operator to factory setup, and ignores the Boolean it returns.
 */
class FragmentBundleReplacement(val callSwitchFragment: (fragmentID:Int, isPushToStack:Boolean)->Boolean) : SciFragment() {

    /**
     * The zone codes passed to changeBlockStatus; each picks one group of views to clear, enable
     * or disable.
     */
    private val LEFT_VALUE_CLEAR = 0
    private val RIGHT_VALUE_CLEAR = 1
    private val RIGHT_ENABLE = 2
    private val RIGHT_DISABLE = 3
    /**
     * Set only in getBundleInfo when the lookup returns a non-empty OrderID. Reading it before
     * then throws, which sendClick cannot do because Send stays disabled until that assignment.
     */
    lateinit var bundleInfo: EntityBundleInfo
    private val SUBPROCESS_CHANGE = 4
    /**
     * Replaced on each successful defect-reason download for the selected subprocess.
     */
    lateinit var listDefectReason:ArrayList<DefectReason>
    /**
     * The raw scan of the last bundle found. getBundleInfo uses it as its default scanContent, so
     * a re-fetch after a subprocess change keeps the original scan.
     */
    var scanContentFinal = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bundle_replacement, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initial()
        requireView().findViewById<ConstraintLayout>(R.id.constraintLayout_BundleReplacement).startAnimation(AnimationUtils.loadAnimation(context,R.anim.fragment_change))
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // WBTInfo.workLine is shared state that can change while this fragment is hidden, for
        // example on the factory setup screen opened below, so the label is refreshed each time
        // the fragment is shown.
        if (!hidden){
            view!!.findViewById<TextView>(R.id.txtWorkLine).setText(WBTInfo.workLine)
        }
    }

    private fun initial(){

        // Set WorkLine
        view!!.findViewById<TextView>(R.id.txtWorkLine).setText(WBTInfo.workLine)

        // Set request focus to edittext
        requireView().findViewById<EditText>(R.id.editScan).setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                requireView().findViewById<EditText>(R.id.editScan).requestFocus()
            }
            true
        }

        // Initial SubProcess Combo
        requireView().findViewById<Spinner>(R.id.spinnerSubProcess).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parentView: AdapterView<*>?,
                    selectedItemView: View?,
                    position: Int,
                    id: Long
                ) {
                    // The position indexes WBTInfo.listSubProcess directly. This is valid because
                    // the adapter below is built from that same list in the same order.
                    val subProcess = WBTInfo.listSubProcess[position].ID
                    // Download DefectReason
                    downloadDefectReason(subProcess)
                    // Only the SEWINGLINE subprocess shows the work line. It also needs a factory,
                    // so with a blank factory the operator is sent to setup, and the re-fetch
                    // below is skipped. The defect-reason download has already started by then.
                    if (subProcess.equals("SEWINGLINE")){
                        view!!.findViewById<TextView>(R.id.titleWorkLine).visibility = View.VISIBLE
                        view!!.findViewById<TextView>(R.id.txtWorkLine).visibility = View.VISIBLE
                        if (WBTInfo.workfactory.isNullOrBlank()){
                            MessageDialog.Show("", getString(R.string.notSetFactory), context!!)
                            callSwitchFragment(R.id.menuSetFactoryWorkLine,true)
                            return
                        }
                    }
                    else{
                        view!!.findViewById<TextView>(R.id.titleWorkLine).visibility = View.INVISIBLE
                        view!!.findViewById<TextView>(R.id.txtWorkLine).visibility = View.INVISIBLE
                    }
                    // If operator not finish operation, re-download bundle information
                    if (!view!!.findViewById<TextView>(R.id.txtBundle).text.toString().isBlank()) {
                        getBundleInfo(
                            view!!.findViewById<TextView>(R.id.txtBundle).text.toString(),
                            subProcess
                        )
                        changeBlockStatus(SUBPROCESS_CHANGE)
                    }
                }

                override fun onNothingSelected(parentView: AdapterView<*>?) {
                    // do nothing
                }
            }

        // ScanEdit
        requireView().findViewById<EditText>(R.id.editScan).setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // Only ACTION_DOWN is handled, so a single Enter press is not processed twice
                // (once on key down and once on key up).
                if (event!!.action == KeyEvent.ACTION_DOWN) {
                    val aChar = event.getUnicodeChar(event.metaState).toChar()

                    //判斷是否按下enter鍵
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Check Scan Content
                        if (requireView().findViewById<EditText>(R.id.editScan).text.length < 12){

                            // Clear Scan Content
                            clearScanContent()
                            return true
                        }

                        // The bundle number is derived from the upper-cased scan. The raw scan is
                        // kept in scanContentFinal once the bundle is found and sent unchanged as
                        // scanContent when saving.
                        val bundleNo = UtilityFunction.convertToBundleNo(requireView().findViewById<EditText>(R.id.editScan).text.toString().toUpperCase())
                        // This must be read before getBundleInfo runs, because getBundleInfo
                        // clears the scan field first.
                        val scanContent = requireView().findViewById<EditText>(R.id.editScan).text.toString()
                        // Check SubProcess item selected
                        if ((requireView().findViewById<Spinner>(R.id.spinnerSubProcess).selectedItem == null) || (requireView().findViewById<Spinner>(R.id.spinnerSubProcess).selectedItem.toString().isBlank())){

                            Toast.makeText(context!!, getString(R.string.scanMissSubProcess), Toast.LENGTH_LONG).show()
                            // Clear Scan Content
                            clearScanContent()
                            return true
                        }

                        // Download Bundle Information
                        getBundleInfo(bundleNo, requireView().findViewById<Spinner>(R.id.spinnerSubProcess).selectedItem.toString(), scanContent)
                        // Returning true consumes Enter, so no newline reaches the field.
                        return true
                    } else {
                        Log.d("dialog keypressed", "DEBUG MESSAGE KEY=$aChar KEYCODE=$keyCode")
                    }
                }
                // Returning false for other keys and actions lets the EditText handle them
                // normally, so typed characters still appear.
                return false
            }
        })

        // Send Button
        requireView().findViewById<Button>(R.id.btnSend).setOnClickListener{
            sendClick()
        }

        // Subprocess
        requireView().findViewById<Spinner>(R.id.spinnerSubProcess).adapter =
            ArrayAdapter(
                context!!,
                R.layout.spinner_item,
                WBTInfo.listSubProcess.map { m -> m.ID }
            )

        // Block some view
        changeBlockStatus(RIGHT_DISABLE)

        val layout = requireView().findViewById<ConstraintLayout>(R.id.constraintLayout_BundleReplacement)
        setupUI(layout)
    }

    private fun clearScanContent(){
        requireView().findViewById<EditText>(R.id.editScan).setText("")
    }

    /**
     * execute() runs the request synchronously on the doAsync background thread. The result is
     * stored and the dialogs are handled on the UI thread.
     */
    private fun downloadDefectReason(subProcess:String){

        WBTProgressDialog.show()
        doAsync {

            try {

                // A non-successful response shows its error body; a thrown exception shows its
                // message, or its class text when the message is null.
                val response = WaterBeetleToolKitWebAPI.getDefectReason(subProcess).execute()
                if (response.isSuccessful) {
                    uiThread {
                        listDefectReason = response.body()!!.defectReason
                        WBTProgressDialog.dismiss()
                    }
                } else {
                    uiThread {
                        if (view == null) return@uiThread
                        WBTProgressDialog.dismiss()
                        MessageDialog.Show(
                            "Get DefectReason",
                            response.errorBody()!!.string(),
                            context!!
                        )
                    }
                    return@doAsync
                }

            } catch (e: Exception) {
                e.printStackTrace()

                uiThread {
                    if (view == null) return@uiThread
                    WBTProgressDialog.dismiss()
                    MessageDialog.Show("Get DefectReason", e.message ?: e.toString(), context!!)
                }
            }


        }
    }

    /**
     * The scan field is cleared on every call, including when the format check fails, so the next
     * scan starts from an empty field.
     */
    private fun getBundleInfo(bundleNo:String, subProcess:String, scanContent:String = scanContentFinal){

        clearScanContent()

        // The bundle number must be one or more ASCII letters or digits. For example, "AB12-3" is
        // rejected because of the hyphen, and an empty string also fails because of the +.
        if (!bundleNo.matches("[A-Za-z0-9]+".toRegex()))
        {
            // Show Msg
            MessageDialog.Show("", getString(R.string.ScanBundleFormatWrong,bundleNo), context!!)
            return
        }

        WBTProgressDialog.show()
        doAsync {

            try {

                // bundleNo and subProcess are sent as the lookup keys, so the same bundle can
                // return different details under another subprocess.
                val response = WaterBeetleToolKitWebAPI.getBundleInfo(bundleNo,subProcess).execute()
                val foundInfo: EntityBundleInfo
                if (response.isSuccessful) {
                    // bundleInfo takes this only once the bundle is found, because sendClick
                    // reads it for the bundle shown.
                    foundInfo = response.body()!!
                } else {
                    uiThread {
                        if (view == null) return@uiThread
                        WBTProgressDialog.dismiss()
                        MessageDialog.Show(
                            "Get BundleInfo",
                            response.errorBody()!!.string(),
                            context!!
                        )
                    }
                    return@doAsync
                }

                uiThread {
                    // The fragment's view may be gone by the time the response arrives, so every
                    // UI-thread block checks it before touching views.
                    if (view == null) return@uiThread
                    // An empty orderID means the bundle was not found. Previously shown values,
                    // and the bundleInfo and scan sent with them, are then left untouched.
                    if (foundInfo.OrderID.isNullOrEmpty()) {

                        WBTProgressDialog.dismiss()
                        // Show Msg
                        MessageDialog.Show("", getString(R.string.BundleNotFound, bundleNo), context!!)
                    }
                    else
                    {
                        // These are updated together with the displayed values, so the bundle and
                        // scan that sendClick sends always match what is on screen.
                        bundleInfo = foundInfo
                        scanContentFinal = scanContent
                        // Clearing first resets the replacement quantity to "0" and empties the
                        // remark and defect fields. The lines below then overwrite each of them
                        // from the response.
                        changeBlockStatus(RIGHT_VALUE_CLEAR)
                        view!!.findViewById<TextView>(R.id.txtBundle).setText(bundleNo)
                        view!!.findViewById<TextView>(R.id.txtSP).setText(bundleInfo.OrderID)
                        view!!.findViewById<TextView>(R.id.txtBrand).setText(bundleInfo.BrandID)
                        view!!.findViewById<TextView>(R.id.txtStyle).setText(bundleInfo.StyleID)
                        view!!.findViewById<TextView>(R.id.txtSeason).setText(bundleInfo.SeasonID)
                        view!!.findViewById<TextView>(R.id.txtArticle).setText(bundleInfo.Article)
                        view!!.findViewById<TextView>(R.id.txtSize).setText(bundleInfo.SizeCode)
                        view!!.findViewById<TextView>(R.id.txtQty).setText(bundleInfo.Qty.toInt().toString())
                        view!!.findViewById<TextView>(R.id.txtDefectQty).setText(bundleInfo.DefectQty.toInt().toString())
                        view!!.findViewById<TextView>(R.id.txtDefectReason).setText(bundleInfo.ReasonID)
                        view!!.findViewById<TextView>(R.id.txtDefectReasonDesc).setText(bundleInfo.ReasonDesc)
                        requireView().findViewById<BlockKeyboardEditText>(R.id.editRemark).setText(bundleInfo.Remark)
                        requireView().findViewById<BlockKeyboardEditText>(R.id.editReplacementQty).setText(bundleInfo.ReplacementQty.toInt().toString())

                        // Send is enabled only here, after bundleInfo has been assigned.
                        changeBlockStatus(RIGHT_ENABLE)
                        WBTProgressDialog.dismiss()
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()

                uiThread {
                    if (view == null) return@uiThread
                    WBTProgressDialog.dismiss()
                    MessageDialog.Show("Get BundleInfo", e.message ?: e.toString(), context!!)
                }
            }
        }
    }

    /**
     * Each zone code selects one branch. Any other value matches none of the branches and leaves
     * every view as it is.
     */
    public fun changeBlockStatus(zone:Int){

        // The left zone holds the bundle and order identity fields. The defect fields belong to
        // the right zone.
        if (zone==LEFT_VALUE_CLEAR){
            view!!.findViewById<TextView>(R.id.txtBundle).setText("")
            view!!.findViewById<TextView>(R.id.txtSP).setText("")
            view!!.findViewById<TextView>(R.id.txtBrand).setText("")
            view!!.findViewById<TextView>(R.id.txtStyle).setText("")
            view!!.findViewById<TextView>(R.id.txtSeason).setText("")
            view!!.findViewById<TextView>(R.id.txtArticle).setText("")
            view!!.findViewById<TextView>(R.id.txtSize).setText("")
            view!!.findViewById<TextView>(R.id.txtQty).setText("")
        }
        else if (zone==RIGHT_VALUE_CLEAR){
            // The quantity is reset to "0", not empty, so it still shows a number before the next
            // bundle fills it.
            requireView().findViewById<BlockKeyboardEditText>(R.id.editReplacementQty).setText("0")
            requireView().findViewById<BlockKeyboardEditText>(R.id.editRemark).setText("")
            view!!.findViewById<TextView>(R.id.txtDefectQty).setText("")
            view!!.findViewById<TextView>(R.id.txtDefectReason).setText("")
            view!!.findViewById<TextView>(R.id.txtDefectReasonDesc).setText("")
        }
        else if (zone==RIGHT_ENABLE){
            requireView().findViewById<BlockKeyboardEditText>(R.id.editReplacementQty).isEnabled=true
            requireView().findViewById<BlockKeyboardEditText>(R.id.editRemark).isEnabled=true
            requireView().findViewById<Button>(R.id.btnSend).isEnabled=true
        }
        else if (zone==RIGHT_DISABLE){
            requireView().findViewById<BlockKeyboardEditText>(R.id.editReplacementQty).isEnabled=false
            requireView().findViewById<BlockKeyboardEditText>(R.id.editRemark).isEnabled=false
            requireView().findViewById<Button>(R.id.btnSend).isEnabled=false
        }
    }

    /**
     * The replacement quantity is validated against the displayed defect quantity, and the remark
     * must be non-empty. The payload is then posted and the screen is reset on success.
     */
    private fun sendClick(){

        // A blank quantity counts as 0.
        val replacementQty = if (requireView().findViewById<BlockKeyboardEditText>(R.id.editReplacementQty).text.isNullOrBlank()) 0 else requireView().findViewById<BlockKeyboardEditText>(R.id.editReplacementQty).text.toString().toInt()
        var message = ""
        // Only the first failing check is reported. For example, a replacement of 5 against a
        // defect quantity of 3 gives the quantity message; 3 against 3 passes on to the remark
        // check.
        if (replacementQty > view!!.findViewById<TextView>(R.id.txtDefectQty).text.toString().toInt())
        {
            message = getString(R.string.ReplacementQtytMoreDefectQty)
        }
        else if (requireView().findViewById<BlockKeyboardEditText>(R.id.editRemark).text.isEmpty()) {
            message = getString(R.string.ReplacementRemarkNotEmpty)
        }

        // Check ReplacementQty and Remark
        if (message.isNotEmpty()) {
            MessageDialog.Show("Send Replacement Error", message, context!!)
            return
        }

        // The payload mixes global WBTInfo values, the text currently shown, bundleInfo fields and
        // the stored raw scan.
        val workFactory = WBTInfo.workfactory
        val workLine = WBTInfo.workLine
        val bundle = view!!.findViewById<TextView>(R.id.txtBundle).text.toString()
        val location = bundleInfo.Location
        val qty = bundleInfo.Qty.toInt()
        val defectQty = view!!.findViewById<TextView>(R.id.txtDefectQty).text.toString().toInt()
        val defectReason = view!!.findViewById<TextView>(R.id.txtDefectReason).text.toString()
        val remark = requireView().findViewById<BlockKeyboardEditText>(R.id.editRemark).text.toString()
        val subProcess = requireView().findViewById<Spinner>(R.id.spinnerSubProcess).selectedItem.toString()
        val scanContent = scanContentFinal
        val operatorID = WBTInfo.userID
        // All the arguments are positional, so their order must follow EntitySaveBundleInfo's
        // constructor exactly.
        val saveBundleInfo = EntitySaveBundleInfo(
            workFactory,workLine,bundle,location,qty,defectQty,
        defectReason,remark,subProcess,"",scanContent,replacementQty,operatorID)

        WBTProgressDialog.show()
        doAsync {

            try {

                // Gson uses the entity's field names as the JSON keys sent to the server.
                val jsonValue = Gson().toJson(saveBundleInfo)
                val requestBody = RequestBody.create(MediaType.parse("application/json"), jsonValue)
                val response = WaterBeetleToolKitWebAPI.SaveBundleReplacement(requestBody).execute()
                // On failure the server's error body is shown and the screen is left as it is, so
                // the operator can correct the entry and send again.
                if (!response.isSuccessful) {
                    uiThread {
                        if (view == null) return@uiThread
                        WBTProgressDialog.dismiss()
                        MessageDialog.Show("Send BundleReplacement", response.errorBody()!!.string(), context!!)
                    }
                    return@doAsync
                }

                uiThread {
                    if (view == null) return@uiThread
                    // Clearing the bundle label also stops a later subprocess change from
                    // re-fetching. Disabling Send means the next save needs a new scan. bundleInfo
                    // and scanContentFinal keep their old values until then.
                    changeBlockStatus(LEFT_VALUE_CLEAR)
                    changeBlockStatus(RIGHT_VALUE_CLEAR)
                    changeBlockStatus(RIGHT_DISABLE)
                    WBTProgressDialog.dismiss()

                    Toast.makeText(context!!, getString(R.string.SendSuccess), Toast.LENGTH_LONG).show()
                }

            } catch (e: Exception) {
                e.printStackTrace()
                uiThread {
                if (view == null) return@uiThread
                WBTProgressDialog.dismiss()
                MessageDialog.Show("Send BundleInfo", e.message ?: e.toString(), context!!)
                }
            }
        }
    }
}
