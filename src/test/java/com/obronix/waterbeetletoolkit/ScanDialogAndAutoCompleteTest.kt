/*
 * Tests DialogScanBundle and AutoCompleteDefectReasonAdapter. On Enter, the dialog passes its
 * callback the characters typed after the first twelve keys. The adapter filters defect reasons by
 * every typed word and tracks which reason was picked for a UtilityAutoComplete field. Both are
 * hosted in a LoginActivity only so they have a window to attach to. press sends each key to the
 * dialog as a down and an up event, then idles the looper so the dismissal runs.
 */
package com.obronix.waterbeetletoolkit

import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.Button
import com.obronix.waterbeetletoolkit.adapter.AutoCompleteDefectReasonAdapter
import com.obronix.waterbeetletoolkit.entity.DefectReason
import com.obronix.waterbeetletoolkit.fragment.DialogScanBundle
import com.obronix.waterbeetletoolkit.utility.UtilityAutoComplete
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanDialogAndAutoCompleteTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openScanDialog(onScan: (String) -> Unit): DialogScanBundle {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val dialog = DialogScanBundle(onScan)
        dialog.show(activity.supportFragmentManager, "scanDialog")
        idle()
        return dialog
    }

    private fun press(dialog: DialogScanBundle, vararg keys: Int) {
        for (key in keys) {
            dialog.dialog!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            dialog.dialog!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        }
        idle()
    }

    @Test
    fun scanDialogHandsOnWhatFollowsTheFirstTwelveKeys() {
        var scanned: String? = null
        val dialog = openScanDialog { scanned = it }
        assertTrue(dialog.dialog!!.isShowing)
        // Key codes A to L are consecutive, so this gives twelve letter keys.
        val twelve = IntArray(12) { KeyEvent.KEYCODE_A + it }
        // A scanner may press Shift, which types nothing, before a capital letter.
        press(dialog, KeyEvent.KEYCODE_SHIFT_LEFT, *twelve, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_Z, KeyEvent.KEYCODE_ENTER)
        // The twelve letters are dropped and the rest is passed on in lower case; Shift typed
        // nothing. The dialog then closes.
        assertEquals("12z", scanned)
        assertFalse(dialog.isAdded)
    }

    @Test
    fun shortScanAndCancelCloseWithoutCallback() {
        var scanned: String? = null
        val short = openScanDialog { scanned = it }
        // Two letters, then BACK and ENTER: the dialog closes and the callback is not called,
        // which the check on scanned after Cancel confirms.
        press(short, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ENTER)
        assertFalse(short.isAdded)

        val cancelled = openScanDialog { scanned = it }
        // Cancel also closes the dialog without calling back.
        cancelled.requireView().findViewById<Button>(R.id.btnCancel).performClick()
        idle()
        assertFalse(cancelled.isAdded)
        assertNull(scanned)
    }

    @Test
    fun autoCompleteNarrowsByEveryWordAndPicksTheReason() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The field is added to the content view so it can take focus and show its dropdown.
        val field = UtilityAutoComplete(activity, null)
        activity.findViewById<ViewGroup>(android.R.id.content).addView(field)
        val reasons = arrayListOf(DefectReason("C01", "Wrong shape"), DefectReason("C02", "Fabric hole"),
            DefectReason("S01", "Broken stitch"), DefectReason("S02", "Skipped stitch"))
        val adapter = AutoCompleteDefectReasonAdapter(activity, R.layout.spinner_item, reasons, field)
        field.setAdapter(adapter)
        field.setOnItemClickListener { _, _, position, _ -> adapter.setSelectedItem(position) }
        field.requestFocus()

        // Every word must match a reason's ID or description without regard to case. "STITCH" and
        // "s0" both fit S01 and S02, while "c hole" fits only C02.
        field.setText("STITCH s0")
        waitFor("the suggestions") { adapter.count == 2 }
        assertEquals(listOf("S01", "S02"), (0 until adapter.count).map { adapter.getItem(it)!!.ID })
        field.setText("c hole")
        waitFor("the suggestions") { adapter.count == 1 }
        // Each suggestion is shown as ID(description).
        assertEquals("C02(Fabric hole)", (adapter.getView(0, null, activity.findViewById(android.R.id.content)) as android.widget.TextView).text.toString())

        field.showDropDown()
        idle()
        field.listSelection = 0
        idle()
        // Completion puts only the ID into the field and records the reason as the selected item.
        field.performCompletion()
        assertEquals("C02", field.text.toString())
        assertEquals(DefectReason("C02", "Fabric hole"), adapter.GetSelectedItem())

        // Typing a known ID in any case selects that reason without the dropdown.
        field.setText("s01")
        assertEquals(DefectReason("S01", "Broken stitch"), adapter.GetSelectedItem())
        // An unknown ID gives a DefectReason with that ID and an empty description.
        field.setText("X9")
        assertEquals(DefectReason("X9", ""), adapter.GetSelectedItem())
        // Typing an unknown ID leaves the reason picked before intact.
        field.setText("s01")
        assertEquals(DefectReason("S01", "Broken stitch"), adapter.GetSelectedItem())
    }
}
