/*
 * Tests MainActivity's drawer and pages. The header shows the logged-in user, each page is a
 * fragment found by a fixed tag, and Back returns to the page shown before. The last two tests
 * hold Stand.api's monitor so the server's answer arrives while the activity is stopped or being
 * recreated. They check that pages still get built and that the scan and loading pages are not
 * added twice. visible returns the one fragment that is added and not hidden.
 */
package com.obronix.waterbeetletoolkit

import android.os.Looper
import android.widget.Spinner
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.obronix.waterbeetletoolkit.fragment.FragmentQueryLoadingStatus
import com.google.android.material.navigation.NavigationView
import com.obronix.waterbeetletoolkit.entity.WBTInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun headerShowsUserAndPagesComeFromTheSubProcessList() {
        val main = openMain()
        val header = main.findViewById<NavigationView>(R.id.navigation_view).getHeaderView(0)
        assertEquals("1.0", header.findViewById<android.widget.TextView>(R.id.NavigationHeaderVersion).text.toString())
        assertEquals("W001", header.findViewById<android.widget.TextView>(R.id.NavigationHeaderUserID).text.toString())
        assertEquals("Alice Chen", header.findViewById<android.widget.TextView>(R.id.NavigationHeaderUserName).text.toString())
        // The sub-process list keeps the server's order, and the scan page's spinner gets one
        // entry for each of the four.
        assertEquals(listOf("CUTTING", "EMBROIDERY", "SEWINGLINE", "INSPECTION"), WBTInfo.listSubProcess.map { it.ID })
        assertEquals(main.getString(R.string.toolBarTitleScan), main.text(R.id.toolbarTitle))
        val scan = main.supportFragmentManager.findFragmentByTag("scan")!!
        assertEquals(4, scan.requireView().findViewById<Spinner>(R.id.spinnerSubProcess).count)
    }

    @Test
    fun drawerShowsEachPageAndBackReturnsToThePreviousOne() {
        val main = openMain()
        val menu = main.findViewById<NavigationView>(R.id.navigation_view).menu
        val pages = listOf(
            Triple(R.id.menuBundleDefectRecording, "defect", R.string.menuBundleDefectRecording),
            Triple(R.id.menuBundleReplacement, "replace", R.string.menuBundleReplacement),
            Triple(R.id.menuQueryLoadingStatus, "loading", R.string.toolBarTitleQueryLoadingStatus),
            Triple(R.id.menuSetFactoryWorkLine, "SetFactoryWorkLine", R.string.toolBarTitleSetFactoryWorkLine))
        // Each menu item must show its page under the expected tag and set the matching toolbar
        // title.
        for ((item, tag, title) in pages) {
            menu.performIdentifierAction(item, 0)
            waitFor("page $tag") { visible(main)?.tag == tag }
            assertEquals(main.getString(title), main.text(R.id.toolbarTitle))
        }
        // Back from the factory page returns to the loading page, which was shown before it.
        main.onBackPressed()
        waitFor("the page before") { visible(main)?.tag == "loading" }
        assertEquals(main.getString(R.string.toolBarTitleQueryLoadingStatus), main.text(R.id.toolbarTitle))

        // The keyboard item opens the system hardware-keyboard settings and leaves the current
        // page unchanged.
        menu.performIdentifierAction(R.id.menuSetKeyboardPage, 0)
        assertEquals("android.settings.HARD_KEYBOARD_SETTINGS", shadowOf(main).nextStartedActivity.action)
        assertEquals("loading", visible(main)?.tag)
    }

    @Test
    fun logoutClearsTheUserAndCloses() {
        val main = openMain()
        main.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.menuLogout, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // Logout finishes the activity and empties the user, name and factory in WBTInfo.
        assertTrue(main.isFinishing)
        assertEquals("", WBTInfo.userID)
        assertEquals("", WBTInfo.Name)
        assertEquals("", WBTInfo.factory)
    }

    @Test
    fun pagesAreBuiltWhenTheListArrivesWhileTheAppIsInTheBackground() {
        Stand.reset()
        val login = logIn("W001", "pass1", "MAI")
        val intent = started(login, MainActivity::class.java)
        // Holding the stand-in keeps the sub-process list from arriving until the app is stopped.
        val main = synchronized(Stand.api) {
            Robolectric.buildActivity(MainActivity::class.java, intent).setup().pause().stop()
        }
        // listFragment fills while the activity is stopped. After start and resume, the scan page
        // is the one shown.
        waitFor("the pages to be built") { main.get().listFragment.isNotEmpty() }
        main.start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("scan", visible(main.get())?.tag)
    }

    @Test
    fun recreatedScreenBuildsEachPageOnceWhileAQueryIsStillRunning() {
        val controller = openMainController()
        val page = controller.get().page<FragmentQueryLoadingStatus>(R.id.menuQueryLoadingStatus, "loading")
        page.requireView().findViewById<TextInputEditText>(R.id.editSP).setText("SP001")
        // The query is clicked and the activity recreated under the monitor, so the first query is
        // answered only after the old instance is gone.
        synchronized(Stand.api) {
            page.requireView().findViewById<Button>(R.id.btnQuery).performClick()
            controller.recreate()
        }
        val main = controller.get()
        waitFor("the pages to be built again") { main.listFragment.isNotEmpty() }
        val query = main.page<FragmentQueryLoadingStatus>(R.id.menuQueryLoadingStatus, "loading")
        query.requireView().findViewById<TextInputEditText>(R.id.editSP).setText("SP001")
        query.requireView().findViewById<Button>(R.id.btnQuery).performClick()
        waitFor("the lists") { query.requireView().findViewById<RecyclerView>(R.id.ryMain).adapter != null }
        // Only the scan and loading fragments exist, one of each. Neither the recreation nor the
        // late answer to the first query added a page twice.
        assertEquals(listOf("scan", "loading"), main.supportFragmentManager.fragments.map { it.tag })
        assertEquals("loading", visible(main)?.tag)
    }

    /**
     * singleOrNull gives null when no page or more than one page is visible, so the tag checks
     * also fail if two pages show at once.
     */
    private fun visible(main: MainActivity): Fragment? =
        main.supportFragmentManager.fragments.singleOrNull { it.isAdded && !it.isHidden }
}
