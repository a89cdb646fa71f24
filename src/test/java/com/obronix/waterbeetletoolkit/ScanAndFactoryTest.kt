/*
 * Exercises the bundle scan page and the factory and work-line page. The sub-process chosen in the
 * scan page's spinner decides which stock types are offered and whether a factory is needed. Scans
 * are then sent to Stand.api, and each outcome is added at the head of the page's result list. The
 * factory page loads work lines when the factory field loses focus, and Save writes WBTInfo only
 * when the typed factory matches the loaded work lines. choose selects a sub-process by ID without
 * animation and idles the main looper so the selection handling runs.
 */
package com.obronix.waterbeetletoolkit

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.view.View
import com.obronix.waterbeetletoolkit.entity.WBTInfo
import com.obronix.waterbeetletoolkit.fragment.FragmentBundleScan
import com.obronix.waterbeetletoolkit.fragment.FragmentSetFactoryWorkLine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScanAndFactoryTest {

    /**
     * This returns null when the stock-type spinner has no adapter, as happens for INSPECTION.
     */
    private fun stockTypes(page: FragmentBundleScan): List<String>? =
        page.requireView().findViewById<Spinner>(R.id.spinnerStockType).adapter?.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    private fun choose(page: androidx.fragment.app.Fragment, subProcess: String) {
        val spinner = page.requireView().findViewById<Spinner>(R.id.spinnerSubProcess)
        // The index comes from WBTInfo.listSubProcess, which the spinner's entries follow.
        spinner.setSelection(WBTInfo.listSubProcess.indexOfFirst { it.ID == subProcess }, false)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun factoryPageLoadsWorkLinesAndSavesThem() {
        val main = openMain()
        val page = main.page<FragmentSetFactoryWorkLine>(R.id.menuSetFactoryWorkLine, "SetFactoryWorkLine")
        val view = page.requireView()
        val factory = view.findViewById<EditText>(R.id.editTextFactory)
        val workLine = view.findViewById<Spinner>(R.id.spinnerWorkLine)

        // With the factory empty, Save is refused before the work line is looked at.
        view.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals(main.getString(R.string.saveFactoryEmpty), latestMessage())

        // Focus is taken and then dropped so the loss of focus starts the work-line lookup. MA2
        // has none, so Save is then refused on the work line and WBTInfo stays unset.
        factory.requestFocus(); factory.setText("MA2"); factory.clearFocus()
        waitFor("the no-work-line toast") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.workLineNotFound) }
        view.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals(main.getString(R.string.saveWorkLineEmpty), latestMessage())
        assertEquals("", WBTInfo.workfactory)

        factory.requestFocus(); factory.setText("MAI"); factory.clearFocus()
        // MAI has two work lines; index 1 is L02.
        waitFor("the work lines") { workLine.adapter?.count == 2 }
        workLine.setSelection(1, false)
        // Another factory typed without leaving the field has none of these work lines loaded.
        factory.setText("VT1")
        view.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals(main.getString(R.string.saveWorkLineEmpty), latestMessage())
        assertEquals("", WBTInfo.workfactory)
        // Typing MAI back without leaving the field matches the loaded lines again. Save then
        // stores MAI and L02 and returns to the scan page.
        factory.setText("MAI")
        view.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("MAI", WBTInfo.workfactory)
        assertEquals("L02", WBTInfo.workLine)
        waitFor("the page before") { main.supportFragmentManager.findFragmentByTag("scan")?.isHidden == false }
    }

    @Test
    fun scanPageSetsStockTypesAndRecordsScans() {
        val main = openMain()
        val page = main.supportFragmentManager.findFragmentByTag("scan") as FragmentBundleScan
        val field = page.requireView().findViewById<EditText>(R.id.editScan)
        val results = page.scanResultAdapter.listScanResult

        // INSPECTION offers no stock types. EMBROIDERY offers only IN and hides the factory, and
        // CUTTING offers only Out.
        choose(page, "INSPECTION")
        assertNull(stockTypes(page))
        choose(page, "EMBROIDERY")
        assertEquals(listOf("IN"), stockTypes(page))
        assertEquals(View.INVISIBLE, page.requireView().findViewById<TextView>(R.id.txtFactory).visibility)
        choose(page, "CUTTING")
        assertEquals(listOf("Out"), stockTypes(page))

        // A good scan is shown as passed, is recorded with stock type "2" for Out, and clears the
        // field for the next code.
        scan(field, "SP001-B00001-01")
        waitFor("the scan result") { results.size == 1 }
        assertTrue(results[0].isPass)
        assertEquals("- Bundle# :B00001, CUTTING - Out", results[0].scanResultContent)
        assertEquals("2", Stand.api.scans.single().stockType)
        assertEquals("", field.text.toString())

        // New results are inserted at index 0, so results[0] is always the latest one.
        scan(field, "SP001-ZZZ999-01")
        waitFor("the not-found result") { results.size == 2 }
        assertFalse(results[0].isPass)
        assertEquals("- Bundle# :ZZZ999 cannot found.", results[0].scanResultContent)

        // A code without dashes adds a failed result at once, using the ScanBundleFormatWrong
        // text.
        scan(field, "SP001B0000101")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, results.size)
        assertFalse(results[0].isPass)
        assertEquals("- Bundle# :" + main.getString(R.string.ScanBundleFormatWrong, "SP001B0000101"), results[0].scanResultContent)

        // This code adds no result, leaves its text in the field and records no scan.
        scan(field, "SP001-B0001")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, results.size)
        assertEquals("SP001-B0001", field.text.toString())
        assertEquals(1, Stand.api.scans.size)

        // While Stand.down is in effect, the scan still adds a result, marked as failed.
        Stand.down {
            scan(field, "SP001-B00001-01")
            waitFor("the failed result") { results.size == 4 }
        }
        assertFalse(results[0].isPass)
    }

    @Test
    fun sewingLineNeedsTheFactoryAndSendsIt() {
        val main = openMain()
        val page = main.supportFragmentManager.findFragmentByTag("scan") as FragmentBundleScan
        // SEWINGLINE with no work factory set shows notSetFactory and switches to the factory
        // page.
        choose(page, "SEWINGLINE")
        assertEquals(main.getString(R.string.notSetFactory), latestMessage())
        waitFor("the factory page") { main.supportFragmentManager.findFragmentByTag("SetFactoryWorkLine")?.isHidden == false }
        assertEquals(main.getString(R.string.toolBarTitleSetFactoryWorkLine), main.text(R.id.toolbarTitle))

        // WBTInfo is set directly instead of through the factory page's Save.
        WBTInfo.workfactory = "MAI"
        WBTInfo.workLine = "L01"
        main.onBackPressed()
        waitFor("the scan page") { !page.isHidden }
        assertEquals("MAI", page.requireView().findViewById<TextView>(R.id.txtFactory).text.toString())
        // SEWINGLINE shows the factory and offers both IN and Out.
        assertEquals(listOf("IN", "Out"), stockTypes(page))
        scan(page.requireView().findViewById(R.id.editScan), "SP001-B00002-01")
        waitFor("the scan result") { page.scanResultAdapter.listScanResult.isNotEmpty() }
        assertTrue(page.scanResultAdapter.listScanResult[0].isPass)
        val recorded = Stand.api.scans.single()
        // The first stock type, IN, is sent as "1", while Out was sent as "2" above. The factory
        // and line come from WBTInfo.
        assertEquals(listOf("SEWINGLINE", "1", "MAI", "L01"), listOf(recorded.subProcess, recorded.stockType, recorded.factory, recorded.line))
    }
}
