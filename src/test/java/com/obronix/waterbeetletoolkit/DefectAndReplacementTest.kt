/*
 * Exercises the defect-recording and replacement pages against Stand.api. Scanning a bundle code
 * fills the bundle fields, an unknown bundle leaves the shown bundle in place, and Send checks the
 * reason, the quantity and the remark before anything is recorded. The small extensions read and
 * type into a page's views by id. send clicks Send and returns the latest message, so each
 * validation text can be compared directly. Steps within a test depend on their order, because
 * records written by one step, or set on Stand.api, drive the next check.
 */
package com.obronix.waterbeetletoolkit

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.obronix.waterbeetletoolkit.fragment.DialogDefectReason
import com.obronix.waterbeetletoolkit.fragment.FragmentBundleDefectRecording
import com.obronix.waterbeetletoolkit.fragment.FragmentBundleReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DefectAndReplacementTest {

    private fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()
    private fun Fragment.type(id: Int, value: String) = requireView().findViewById<EditText>(id).setText(value)
    /**
     * The message is read right after the click, so only a message shown at once is caught; a
     * successful send is confirmed later with waitFor on the toast.
     */
    private fun Fragment.send(): String? {
        requireView().findViewById<Button>(R.id.btnSend).performClick()
        return latestMessage()
    }

    /**
     * Any alert dialog left from an earlier step is dismissed first, then the code goes into the
     * page's editScan field.
     */
    private fun scanBundle(page: Fragment, content: String) {
        (org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())?.dismiss()
        scan(page.requireView().findViewById(R.id.editScan), content)
    }

    @Test
    fun defectRecordingChecksAndSendsTheDefect() {
        val main = openMain()
        val page = main.page<FragmentBundleDefectRecording>(R.id.menuBundleDefectRecording, "defect")
        waitFor("the defect reasons") { page.listDefectReason.isNotEmpty() }
        // The reasons come from Stand.api in this order, before any bundle is scanned.
        assertEquals(listOf("C01", "C02"), page.listDefectReason.map { it.ID })
        // Send stays disabled until a bundle is shown.
        assertFalse(page.requireView().findViewById<Button>(R.id.btnSend).isEnabled)

        // The code is lowercase, yet the page shows SP001 and B00001. The parts between the dashes
        // are matched without regard to case.
        scanBundle(page, "sp001-b00001-01")
        waitFor("the bundle") { page.text(R.id.txtSP) == "SP001" }
        assertEquals(listOf("B00001", "NORDIC", "ST100", "25SS", "A100", "M", "20"),
            listOf(R.id.txtBundle, R.id.txtBrand, R.id.txtStyle, R.id.txtSeason, R.id.txtArticle, R.id.txtSize, R.id.txtQty).map { page.text(it) })
        assertTrue(page.requireView().findViewById<Button>(R.id.btnSend).isEnabled)

        // An unknown bundle leaves the one shown, and Send below still records that one.
        scanBundle(page, "SP001-ZZZ999-01")
        waitFor("not found") { latestMessage() == main.getString(R.string.BundleNotFound, "ZZZ999") }
        assertEquals("B00001", page.text(R.id.txtBundle))

        // With a quantity typed but no reason chosen, the reason check is the one that fails.
        page.type(R.id.editDefectQty, "2")
        assertEquals(main.getString(R.string.DefectReasonNotEmpty), page.send())

        page.requireView().findViewById<TextView>(R.id.txtDefectReason).performClick()
        // Clicking the reason text opens DialogDefectReason under the tag "dialog"; its view
        // exists only once the transaction has run, hence the wait.
        waitFor("the reason list") { main.supportFragmentManager.findFragmentByTag("dialog")?.view != null }
        val dialog = main.supportFragmentManager.findFragmentByTag("dialog") as DialogDefectReason
        // Only C02's description, Fabric hole, contains "hole", so the filter leaves one row.
        dialog.requireView().findViewById<TextInputEditText>(R.id.editFilter).setText("hole")
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.ryDefectReason)
        // A RecyclerView binds no rows until it is measured and laid out; without this,
        // findViewHolderForAdapterPosition returns null and the !! fails.
        list.measure(0, 0); list.layout(0, 0, 600, 600)
        assertEquals(1, list.adapter!!.itemCount)
        // Picking the row copies the reason ID and description into the page and dismisses the
        // dialog, which may still be removing when checked.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.txtReasonID).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("C02", page.text(R.id.txtDefectReason))
        assertEquals("Fabric hole", page.text(R.id.txtDefectReasonDesc))
        assertTrue(dialog.isRemoving || !dialog.isAdded)

        // 0 is rejected as empty, and 21 is rejected because it exceeds the bundle's quantity of
        // 20 shown in txtQty.
        page.type(R.id.editDefectQty, "0")
        assertEquals(main.getString(R.string.DefectQtytEmpty), page.send())
        page.type(R.id.editDefectQty, "21")
        assertEquals(main.getString(R.string.DefectQtytMoreBundleQty), page.send())

        // 5 lies between 1 and 20 and a reason is set, so this send is accepted.
        page.type(R.id.editDefectQty, "5")
        page.type(R.id.editRemark, "torn at hem")
        page.send()
        waitFor("the sent toast") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.SendSuccess) }
        // After a successful send the page clears the bundle, resets the quantity to "0" and
        // disables Send until the next scan.
        assertEquals("", page.text(R.id.txtBundle))
        assertEquals("0", page.text(R.id.editDefectQty))
        assertFalse(page.requireView().findViewById<Button>(R.id.btnSend).isEnabled)
        // Stand.api keys defects by bundle and sub-process; this page records under CUTTING.
        val defect = Stand.api.defects["B00001" to "CUTTING"]!!
        assertEquals(listOf<Any>(5, "C02", "torn at hem"), listOf(defect.qty, defect.reasonID, defect.remark))

        // A replacement recorded for the bundle bounds the defect qty from below.
        defect.replacementQty = 3
        scanBundle(page, "SP001-B00001-01")
        waitFor("the bundle") { page.text(R.id.txtSP) == "SP001" }
        // The quantity recorded above, 5, comes back with the bundle as DefectQty.
        assertEquals(5.0, page.bundleInfo.DefectQty, 0.0)
        // The reason is written straight into the text view so the reason check passes without
        // opening the dialog.
        page.requireView().findViewById<TextView>(R.id.txtDefectReason).text = "C02"
        page.type(R.id.editDefectQty, "2")
        assertEquals(main.getString(R.string.DefectQtytSmallReplacementQty, "3.0"), page.send())
    }

    @Test
    fun reasonListOpensWhenTheReasonsCouldNotBeLoaded() {
        val main = openMain()
        // Only the opening of the page runs inside Stand.down. The reason download fails, but the
        // later bundle scan still succeeds.
        val page = Stand.down {
            main.page<FragmentBundleDefectRecording>(R.id.menuBundleDefectRecording, "defect").also {
                waitFor("the download error") { latestMessage() != null }
            }
        }
        scanBundle(page, "SP001-B00001-01")
        waitFor("the bundle") { page.text(R.id.txtSP) == "SP001" }
        page.requireView().findViewById<TextView>(R.id.txtDefectReason).performClick()
        waitFor("the reason list") { main.supportFragmentManager.findFragmentByTag("dialog")?.view != null }
        val dialog = main.supportFragmentManager.findFragmentByTag("dialog") as DialogDefectReason
        // With no reasons loaded, the dialog still opens; its list is simply empty.
        assertEquals(0, dialog.requireView().findViewById<RecyclerView>(R.id.ryDefectReason).adapter!!.itemCount)
    }

    @Test
    fun replacementShowsTheDefectAndRecordsTheReplacement() {
        val main = openMain()
        // A defect on B00003 is seeded before the page opens, so the replacement page has a defect
        // to show for that bundle.
        Stand.api.defects["B00003" to "CUTTING"] = webapistub.WebApiStub.Defect(4, "C01", "cut wrong")
        val page = main.page<FragmentBundleReplacement>(R.id.menuBundleReplacement, "replace")
        // Reading listDefectReason is retried until it no longer throws, which marks the reasons
        // as loaded.
        waitFor("the defect reasons") { runCatching { page.listDefectReason }.isSuccess }

        scanBundle(page, "SP001-B00003-02")
        waitFor("the bundle") { page.text(R.id.txtSP) == "SP001" }
        // The unknown bundle must leave B00003 and its defect on screen, which the next assertion
        // checks.
        scanBundle(page, "SP001-ZZZ999-01")
        waitFor("not found") { latestMessage() == main.getString(R.string.BundleNotFound, "ZZZ999") }
        // Size and quantity come from the bundle. Defect quantity 4, reason C01 and the remark
        // "cut wrong" come from the seeded defect, and the description comes from the reason list.
        // The replacement quantity starts at 0.
        assertEquals(listOf("L", "15", "4", "C01", "Wrong shape", "cut wrong", "0"),
            listOf(R.id.txtSize, R.id.txtQty, R.id.txtDefectQty, R.id.txtDefectReason, R.id.txtDefectReasonDesc, R.id.editRemark, R.id.editReplacementQty).map { page.text(it) })

        // 5 is more than the defect quantity of 4 and is rejected; 4 itself is allowed, and then
        // an empty remark is rejected.
        page.type(R.id.editReplacementQty, "5")
        assertEquals(main.getString(R.string.ReplacementQtytMoreDefectQty), page.send())
        page.type(R.id.editReplacementQty, "4")
        page.type(R.id.editRemark, "")
        assertEquals(main.getString(R.string.ReplacementRemarkNotEmpty), page.send())

        page.type(R.id.editRemark, "recut")
        page.send()
        waitFor("the sent toast") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.SendSuccess) }
        assertEquals("", page.text(R.id.txtBundle))
        assertFalse(page.requireView().findViewById<Button>(R.id.btnSend).isEnabled)
        val defect = Stand.api.defects["B00003" to "CUTTING"]!!
        // The replacement quantity is stored, and the remark typed here replaces the defect's
        // earlier "cut wrong".
        assertEquals(listOf<Any>(4, "recut"), listOf(defect.replacementQty, defect.remark))
    }
}
