/*
 * Lets the user pick a factory and one of its work lines and stores the pair in WBTInfo. On start
 * the saved factory is put in the text field and its work lines are fetched into the spinner, with
 * the saved work line preselected. Leaving the field with a changed factory fetches that factory's
 * lines in the background and updates the UI on the main thread. The factory field records which
 * factory the spinner's lines belong to, and saving uses it to reject a work line taken from
 * another factory.
 */
package com.obronix.waterbeetletoolkit.fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.obronix.waterbeetletoolkit.R
import com.obronix.waterbeetletoolkit.entity.WBTInfo
import com.obronix.waterbeetletoolkit.entity.WorkLine
import com.obronix.waterbeetletoolkit.utility.MessageDialog
import com.obronix.waterbeetletoolkit.utility.WBTProgressDialog
import com.obronix.waterbeetletoolkit.web.WaterBeetleToolKitWebAPI
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class FragmentSetFactoryWorkLine : SciFragment() {
    /**
     * Set from WBTInfo at start and after each load that returns at least one work line; it is the
     * factory that the spinner's contents belong to.
     */
    var factory: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_set_factory_workline, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initial()
        val fadeIn = AnimationUtils.loadAnimation(context, R.anim.fragment_change)
        requireView().findViewById<ConstraintLayout>(R.id.constraintLayout_setFactoryWorkLine).startAnimation(fadeIn)
    }

    private fun initial() {
        // Reads the text from the view, so clearing the field empties the spinner on any focus
        // change and makes no request.
        requireView().findViewById<EditText>(R.id.editTextFactory).setOnFocusChangeListener { v, hasFocus ->
            val newFactory = requireView().findViewById<EditText>(R.id.editTextFactory).text.toString()

            if (newFactory.isEmpty()) {
                requireView().findViewById<Spinner>(R.id.spinnerWorkLine).adapter = null
                return@setOnFocusChangeListener
            }

            // Loads only on focus loss with a changed value: with factory "F1", leaving "F1" does
            // nothing, while typing "F2" starts a request.
            if (!hasFocus && newFactory != factory) {
                factoryValidating(newFactory)
            }
        }
        requireView().findViewById<Button>(R.id.btnSave).setOnClickListener {
            SaveFactoryWorkLine()
        }

        val mainLayout = requireView().findViewById<ConstraintLayout>(R.id.constraintLayout_setFactoryWorkLine)
        setupUI(mainLayout)

        this.factory = WBTInfo.workfactory
        requireView().findViewById<EditText>(R.id.editTextFactory).setText(this.factory)

        if (this.factory.isNotEmpty()) {
            initialWorkLine(this.factory, WBTInfo.workLine)
        }
    }

    private fun factoryValidating(newFactory: String) {
        // An empty work line matches no item, so nothing saved is preselected.
        initialWorkLine(newFactory, "")
    }

    private fun initialWorkLine(newFactory: String, newWorkLine: String) {
        WBTProgressDialog.show()
        doAsync {
            try {
                // execute() blocks, which is why it runs inside doAsync and not on the main
                // thread.
                val response = WaterBeetleToolKitWebAPI.getWorkLine(newFactory).execute()

                if (!response.isSuccessful) {
                    uiThread {
                        // The view may have been destroyed while the request ran; returning here
                        // skips the UI work, including dismissing the progress dialog.
                        if (view == null) return@uiThread
                        WBTProgressDialog.dismiss()
                        MessageDialog.Show("Get WorkLine", response.errorBody()!!.string(), context!!)
                    }

                    return@doAsync
                }

                uiThread {
                    if (view == null) return@uiThread
                    val workLineInfo: List<WorkLine> = response.body()!!.workLine

                    if (workLineInfo.any()) {
                        val workLineList = workLineInfo.map { it.ID }
                        val adapter = ArrayAdapter<String>(context, R.layout.spinner_item, workLineList)
                        requireView().findViewById<Spinner>(R.id.spinnerWorkLine).adapter = adapter

                        // ArrayAdapter.getPosition returns -1 when the work line is not in the
                        // list.
                        val pos = adapter.getPosition(newWorkLine)
                        requireView().findViewById<Spinner>(R.id.spinnerWorkLine).setSelection(pos)

                        // Only a non-empty result updates factory. After an empty result the
                        // spinner keeps the old lines, and saving the new factory then fails the
                        // work-line check.
                        this@FragmentSetFactoryWorkLine.factory = newFactory
                    } else {
                        Toast.makeText(context, R.string.workLineNotFound, Toast.LENGTH_LONG).show()
                    }

                    WBTProgressDialog.dismiss()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                uiThread {
                    if (view == null) return@uiThread
                    WBTProgressDialog.dismiss()
                    MessageDialog.Show("Get WorkLine", e.message ?: e.toString(), context!!)
                }
            }
        }
    }

    private fun SaveFactoryWorkLine() {
        val newFactory = requireView().findViewById<EditText>(R.id.editTextFactory).text.toString()
        // The spinner has no adapter (and no selection) while the factory is empty, and it holds
        // another factory's work lines until the typed factory has loaded its own.
        val newWorkLine = if (newFactory != factory) "" else requireView().findViewById<Spinner>(R.id.spinnerWorkLine).selectedItem?.toString() ?: ""

        // An empty factory is reported before an empty work line.
        if (newFactory.isEmpty()) {
            MessageDialog.Show("Save Factory WorkLine", getString(R.string.saveFactoryEmpty), context!!)
            return
        }
        if (newWorkLine.isEmpty()) {
            MessageDialog.Show("Save Factory WorkLine", getString(R.string.saveWorkLineEmpty), context!!)
            return
        }

        // These are the values that initial reads the next time this screen opens.
        WBTInfo.workLine = newWorkLine
        WBTInfo.workfactory = newFactory

        // After the confirmation is shown, the fragment is closed through the activity's back
        // handling.
        MessageDialog.Show("Save Factory WorkLine", getString(R.string.saveFactoryWorkLineComplete), context!!)
        (context as Activity).onBackPressed()
    }
}
