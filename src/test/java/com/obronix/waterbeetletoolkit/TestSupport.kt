package com.obronix.waterbeetletoolkit

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.obronix.waterbeetletoolkit.entity.WBTInfo
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import webapistub.WebApiStub
import java.io.File

/** The web API stand-in on this machine, started once for all tests; the app is pointed at it. */
object Stand {
    val api: WebApiStub by lazy {
        System.setProperty("wbt.webapi.host", "127.0.0.1")
        WebApiStub(File("stubs/webapi-data.json")).start("127.0.0.1", 9665, 9666)
    }

    /** Fresh stand-in data and a logged-out app. */
    fun reset(): WebApiStub {
        api.reset()
        WBTInfo.clear()
        return api
    }

    /** Runs the block with the stand-in off the network, as when the server can't be reached. */
    fun <T> down(block: () -> T): T {
        api.stop()
        try { return block() } finally { api.start("127.0.0.1", 9665, 9666) }
    }
}

/** Runs the main looper until the background work the app started has shown its result. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(10)
    }
}

/** Logs in from the launcher activity as a worker would, and returns the log-in screen. */
fun logIn(user: String, password: String, factory: String): LoginActivity {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.txtLoginUserID).setText(user)
    login.findViewById<EditText>(R.id.txtLoginPassword).setText(password)
    login.findViewById<EditText>(R.id.txtLoginFactory).setText(factory)
    login.findViewById<Button>(R.id.login_button).performClick()
    return login
}

/** Waits for the activity to start an intent that matches (passing by others, such as the permission request). */
fun started(from: Activity, what: String, matches: (Intent) -> Boolean): Intent {
    var intent: Intent? = null
    waitFor(what) {
        while (intent == null) {
            val next = shadowOf(from).nextStartedActivity ?: break
            if (matches(next)) intent = next
        }
        intent != null
    }
    return intent!!
}

fun started(from: Activity, cls: Class<*>): Intent = started(from, "${cls.simpleName} to start") { it.component?.className == cls.name }

/** Logs in with a good user and opens the main screen that the log-in started. */
fun openMain(): MainActivity = openMainController().get()

fun openMainController(): ActivityController<MainActivity> {
    Stand.reset()
    val login = logIn("W001", "pass1", "MAI")
    val main = Robolectric.buildActivity(MainActivity::class.java, started(login, MainActivity::class.java)).setup()
    waitFor("the pages to be built") { main.get().listFragment.isNotEmpty() }
    return main
}

fun <T : Activity> T.text(id: Int): String = findViewById<android.widget.TextView>(id).text.toString()

/** Opens a page from the drawer as a worker would, and returns it once it shows. */
fun <T : androidx.fragment.app.Fragment> MainActivity.page(menuItem: Int, tag: String): T {
    findViewById<com.google.android.material.navigation.NavigationView>(R.id.navigation_view).menu.performIdentifierAction(menuItem, 0)
    waitFor("page $tag") { supportFragmentManager.findFragmentByTag(tag)?.let { it.isAdded && !it.isHidden && it.view != null } == true }
    @Suppress("UNCHECKED_CAST")
    return supportFragmentManager.findFragmentByTag(tag) as T
}

/** Types a scan into the field and ends it with Enter, as the hardware scanner does. */
fun scan(field: android.widget.EditText, content: String) {
    field.setText(content)
    field.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER))
}

fun latestMessage(): String? = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
    ?.takeIf { it.isShowing }?.let { shadowOf(it).message?.toString() }
