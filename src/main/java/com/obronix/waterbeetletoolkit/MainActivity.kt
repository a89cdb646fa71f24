/*
 * Builds the main screen: a navigation drawer whose menu switches between pages held in one
 * container, with the page title shown in the toolbar. On creation it downloads the sub-process
 * list in the background, and only when that succeeds does initial() build the pages, wire the
 * menu and show the scan page. switchFragment and changeFragment hide the current page and then
 * add or show the new one, and each menu choice pushes a back-stack entry. listFragment and
 * beforeStackEntryCount track the menu history, so that popping the back stack restores the
 * previous page and its checked menu item.
 */
package com.obronix.waterbeetletoolkit

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.google.android.material.navigation.NavigationView
import com.obronix.waterbeetletoolkit.entity.WBTInfo
import com.obronix.waterbeetletoolkit.fragment.FragmentBundleDefectRecording
import com.obronix.waterbeetletoolkit.fragment.FragmentBundleReplacement
import com.obronix.waterbeetletoolkit.fragment.FragmentBundleScan
import com.obronix.waterbeetletoolkit.fragment.FragmentQueryLoadingStatus
import com.obronix.waterbeetletoolkit.fragment.FragmentSetFactoryWorkLine
import com.obronix.waterbeetletoolkit.utility.AccessSharedPreferences
import com.obronix.waterbeetletoolkit.utility.MessageDialog
import com.obronix.waterbeetletoolkit.utility.VersionUpdate
import com.obronix.waterbeetletoolkit.utility.WBTProgressDialog
import com.obronix.waterbeetletoolkit.web.WaterBeetleToolKitWebAPI

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class MainActivity : AppCompatActivity() {
    /**
     * The five pages are created only in initial(), after the download succeeds, so switchFragment
     * must not run before then.
     */
    private lateinit var fragmentBundleScan: FragmentBundleScan
    private lateinit var fragmentBundleDefectRecording: FragmentBundleDefectRecording
    private lateinit var fragmentBundleReplacement: FragmentBundleReplacement
    private lateinit var fragmentQueryLoadingStatus: FragmentQueryLoadingStatus
    private lateinit var fragmentSetFactoryWorkLine: FragmentSetFactoryWorkLine
    /**
     * Back-stack count seen by the last listener call; a smaller current count means an entry was
     * popped rather than pushed.
     */
    var beforeStackEntryCount: Int = 0
    /**
     * Page shown now, which the next switch hides first.
     */
    private lateinit var beforeFragment: Fragment
    // Menu item history, most recent first
    val listFragment = ArrayList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Pages are built anew once the sub-process list arrives, so none is restored from saved state.
        super.onCreate(null)
        setContentView(R.layout.navigation_drawer)
        setSupportActionBar(findViewById(R.id.toolbar))
        val toggle = ActionBarDrawerToggle(this,
                                           findViewById<DrawerLayout>(R.id.drawer_layout),
                                           findViewById<Toolbar>(R.id.toolbar),
                                           R.string.open_drawer,
                                           R.string.close_drawer)
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()
        // The title goes in the toolbarTitle view instead, which switchFragment sets for each
        // page.
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        AccessSharedPreferences.setSharedPreferences(this)
        var header = findViewById<NavigationView>(R.id.navigation_view).getHeaderView(0)
        var txtVersion = header.findViewById<TextView>(R.id.NavigationHeaderVersion)
        var txtUserID = header.findViewById<TextView>(R.id.NavigationHeaderUserID)
        var txtUserName = header.findViewById<TextView>(R.id.NavigationHeaderUserName)
        // Shows the installed versionName in the drawer header.
        txtVersion.text = packageManager.getPackageInfo(packageName, 0).versionName
        txtUserID.text = WBTInfo.userID
        txtUserName.text = WBTInfo.Name
        // Nothing else happens until the download ends, because initial() is called only from its
        // success path.
        downLoadData()
    }

    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // While the drawer is open, Back only closes it and does not pop a page.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers()
            return
        }
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // Runs a VersionUpdate task only once the web API client exists.
        if(WaterBeetleToolKitWebAPI.sciWebApiIsNull()==false)
        {
            VersionUpdate(this) {}.execute()
        }
    }

    /**
     * Must run on the UI thread, and only once, after WBTInfo.listSubProcess is filled.
     */
    internal fun initial() {
        fragmentBundleScan = FragmentBundleScan(this::switchFragment)
        fragmentBundleDefectRecording = FragmentBundleDefectRecording(this::switchFragment)
        fragmentBundleReplacement = FragmentBundleReplacement(this::switchFragment)
        fragmentQueryLoadingStatus = FragmentQueryLoadingStatus()
        fragmentSetFactoryWorkLine = FragmentSetFactoryWorkLine()
        findViewById<NavigationView>(R.id.navigation_view)
                .setNavigationItemSelectedListener { menuItem ->
                    var menuID = menuItem.itemId
                    // Until a factory is set, any other page is redirected to the factory and work
                    // line page, with a message, and that item is checked by hand.
                    if (WBTInfo.factory.length == 0 && menuItem.itemId != R.id.menuSetFactoryWorkLine) {
                        MessageDialog.Show("", getString(R.string.notSetFactory), this)
                        menuID = R.id.menuSetFactoryWorkLine
                        findViewById<NavigationView>(R.id.navigation_view).setCheckedItem(menuID)
                    }
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                    // Returning false for a redirected tap stops the drawer from checking the
                    // tapped item over the one set above.
                    switchFragment(menuID, true) && menuID == menuItem.itemId
                }
        WBTProgressDialog.initial(this)
        // Seeds the history with the start page, which gets no back-stack entry, so the history is
        // never emptied below one page.
        listFragment.add(0, R.id.menuBundleScan)
        switchFragment(R.id.menuBundleScan, false)
        supportFragmentManager.addOnBackStackChangedListener {
            // Example: with history [defect, scan] and one entry, Back pops to zero entries, so
            // "defect" is removed and scan is shown and checked again without a new entry.
            if (beforeStackEntryCount > supportFragmentManager.backStackEntryCount
                && listFragment.size > 1) {
                listFragment.removeAt(0)
                switchFragment(listFragment[0], false)
                findViewById<NavigationView>(R.id.navigation_view).setCheckedItem(listFragment[0])
            }
            beforeStackEntryCount = supportFragmentManager.backStackEntryCount
        }
    }

    private fun downLoadData() {
        WBTProgressDialog.show()
        doAsync {
            try {
                // A blocking call, so it runs on the doAsync background thread, while dialogs and
                // views are touched only inside uiThread.
                val response = WaterBeetleToolKitWebAPI.getSubProcess().execute()
                if (!response.isSuccessful) {
                    uiThread {
                        WBTProgressDialog.dismiss()
                        // Shows the server's error body text as the message.
                        MessageDialog.Show("Get SubProcess", response.errorBody()!!.string(), this@MainActivity)
                    }
                    // Leaves the pages unbuilt and the menu unwired after a failed response.
                    return@doAsync
                }
                WBTInfo.listSubProcess = response.body()!!.subProcess
                uiThread {
                    WBTProgressDialog.dismiss()
                    initial()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                uiThread {
                    WBTProgressDialog.dismiss()
                    // Falls back to toString() when the exception has no message.
                    MessageDialog.Show("Get SubProcess", e.message ?: e.toString(), this@MainActivity)
                }
            }
        }
    }

    private fun switchFragment(fragmentID: Int, addToBackStack: Boolean): Boolean {
        // Nothing is hidden on the very first switch, since no page has been shown yet.
        if (::beforeFragment.isInitialized && fragmentID != R.id.menuSetKeyboardPage) {
            supportFragmentManager
                .beginTransaction()
                .hide(beforeFragment)
                .commitAllowingStateLoss()
        }
        // The keyboard item opens a system settings screen, so it neither hides the current page
        // nor enters the history, and switches made with addToBackStack false, such as restores
        // after Back, leave the history unchanged.
        if (fragmentID != R.id.menuSetKeyboardPage && addToBackStack) {
            listFragment.add(0, fragmentID)
        }
        when (fragmentID) {
            R.id.menuBundleScan -> {
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.toolBarTitleScan)
                changeFragment(fragmentBundleScan, "scan", addToBackStack)
                return true
            }
            R.id.menuBundleDefectRecording -> {
                findViewById<TextView>(R.id.toolbarTitle).text =
                    getString(R.string.menuBundleDefectRecording)
                changeFragment(fragmentBundleDefectRecording, "defect", addToBackStack)
                return true
            }
            R.id.menuBundleReplacement -> {
                findViewById<TextView>(R.id.toolbarTitle).text =
                    getString(R.string.menuBundleReplacement)
                changeFragment(fragmentBundleReplacement, "replace", addToBackStack)
                return true
            }
            R.id.menuQueryLoadingStatus -> {
                findViewById<TextView>(R.id.toolbarTitle).text =
                    getString(R.string.toolBarTitleQueryLoadingStatus)
                changeFragment(fragmentQueryLoadingStatus, "loading", addToBackStack)
                return true
            }
            R.id.menuSetFactoryWorkLine -> {
                findViewById<TextView>(R.id.toolbarTitle).text =
                    getString(R.string.toolBarTitleSetFactoryWorkLine)
                changeFragment(fragmentSetFactoryWorkLine, "SetFactoryWorkLine", addToBackStack)
                return true
            }
            R.id.menuSetKeyboardPage -> {
                // Opens the Android hardware keyboard settings screen.
                startActivity(Intent(Settings.ACTION_HARD_KEYBOARD_SETTINGS, null))
                return true
            }
            R.id.menuLogout -> {
                // Clears the stored user info and finishes this activity.
                WBTInfo.clear()
                finish()
                return true
            }
        }
        // Unknown IDs return false, which the menu listener passes on as unhandled.
        return false
    }

    private fun changeFragment(fragment: Fragment, tag: String, addToBackStack: Boolean) {
        val fm = supportFragmentManager.beginTransaction()
        // Each page is added to the container once, under its tag, and later only shown again, so
        // its view and state are kept between visits.
        if (fragment.isAdded) {
            fm.show(fragment)
        } else {
            fm.add(R.id.fragment_container, fragment, tag).show(fragment)
        }
        if (addToBackStack) {
            // The back-stack entry holds this add or show, so popping it reverses that step and
            // fires the listener in initial().
            fm.addToBackStack(tag)
        }
        beforeFragment = fragment
        // The pages may be built after the app has gone to the background, when state is saved.
        fm.commitAllowingStateLoss()
    }
}
