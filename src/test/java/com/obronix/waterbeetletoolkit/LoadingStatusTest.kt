/*
 * Checks the loading-status query page, whose three RecyclerViews are linked. ryMain lists article
 * and size totals for an order; rySecond and ryDetail show the cut parts and the bundles of the
 * selected main row. Scans and a defect are seeded into Stand.api before the page opens, so the
 * sewn and loaded counts can be traced back to them. query types the order number and clicks
 * Query. rows reads a list's cells as text after forcing a layout.
 */
package com.obronix.waterbeetletoolkit

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.obronix.waterbeetletoolkit.fragment.FragmentQueryLoadingStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import webapistub.WebApiStub

@RunWith(RobolectricTestRunner::class)
class LoadingStatusTest {

    /** The rows a list shows, each as the texts of the given cells. */
    private fun rows(page: FragmentQueryLoadingStatus, list: Int, vararg cells: Int): List<List<String>> {
        val view = page.requireView().findViewById<RecyclerView>(list)
        // Without measure and layout no view holders are bound. The 1000x2000 area must have room
        // for all rows, or the !! below fails.
        view.measure(0, 0); view.layout(0, 0, 1000, 2000)
        return (0 until view.adapter!!.itemCount).map { i ->
            val row = view.findViewHolderForAdapterPosition(i)!!.itemView
            cells.map { row.findViewById<TextView>(it).text.toString() }
        }
    }

    private fun query(page: FragmentQueryLoadingStatus, order: String) {
        page.requireView().findViewById<TextInputEditText>(R.id.editSP).setText(order)
        page.requireView().findViewById<Button>(R.id.btnQuery).performClick()
    }

    @Test
    fun loadingStatusFillsThreeLinkedLists() {
        val main = openMain()
        val api = Stand.api
        // Two SEWINGLINE scans and a CUTTING defect on B00003 are seeded before the page opens.
        api.scans.add(WebApiStub.Scan("B00001", "SEWINGLINE", "1", "MAI", "L01"))
        api.scans.add(WebApiStub.Scan("B00002", "SEWINGLINE", "1", "MAI", "L01"))
        api.defects["B00003" to "CUTTING"] = WebApiStub.Defect(2, "C01", "")
        val page = main.page<FragmentQueryLoadingStatus>(R.id.menuQueryLoadingStatus, "loading")

        // An empty order number is refused with a message, not a toast.
        query(page, "")
        assertEquals(main.getString(R.string.OrderIDNotEmpty), latestMessage())

        query(page, "SP001")
        // The adapter is set only when the answer arrives, so its presence marks the end of the
        // query.
        waitFor("the lists") { page.requireView().findViewById<RecyclerView>(R.id.ryMain).adapter != null }
        assertEquals("20", page.requireView().findViewById<TextView>(R.id.txtLoadedQty).text.toString())
        // At first the first main row (A100, M) is treated as selected, so rySecond and ryDetail
        // show its parts and its single bundle, B00001.
        assertEquals(listOf(listOf("A100", "M", "20", "20"), listOf("A100", "L", "13", "0")),
            rows(page, R.id.ryMain, R.id.txtArticle, R.id.txtSize, R.id.txtLoadPCS, R.id.txtSewPCS))
        assertEquals(listOf(listOf("FRONT", "20", "20"), listOf("BACK", "20", "20")),
            rows(page, R.id.rySecond, R.id.txtCutPart, R.id.txtSewPCS, R.id.txtLoadPCS))
        assertEquals(listOf(listOf("B00001", "20", "20", "20", "Loaded")),
            rows(page, R.id.ryDetail, R.id.txtBundleNo, R.id.txtPCS, R.id.txtSewPCS, R.id.txtLoadPCS, R.id.txtRemark))

        val mainList = page.requireView().findViewById<RecyclerView>(R.id.ryMain)
        // Clicking the second main row reloads both linked lists for A100 size L.
        mainList.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.rowMain).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(listOf("FRONT", "13", "0"), listOf("BACK", "15", "0")),
            rows(page, R.id.rySecond, R.id.txtCutPart, R.id.txtSewPCS, R.id.txtLoadPCS))
        assertEquals(listOf(listOf("B00003", "15", "13", "0")),
            rows(page, R.id.ryDetail, R.id.txtBundleNo, R.id.txtPCS, R.id.txtSewPCS, R.id.txtLoadPCS))
        val detail = page.requireView().findViewById<RecyclerView>(R.id.ryDetail).findViewHolderForAdapterPosition(0)!!.itemView
        // PCS 15 and sewn 13 differ, so the PCS cell gets the pcs_different_border background.
        assertEquals(R.drawable.pcs_different_border, shadowOf(detail.findViewById<TextView>(R.id.txtPCS).background).createdFromResId)
        val selected = mainList.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.rowMain)
        // The selected main row is marked with the colorRowSelected background.
        assertEquals(R.color.colorRowSelected, shadowOf(selected.background).createdFromResId)

        // An order with no data shows the NoDataFound toast.
        query(page, "SP999")
        waitFor("the no-data toast") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.NoDataFound) }
    }
}
