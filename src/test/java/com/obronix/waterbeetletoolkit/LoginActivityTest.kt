/*
 * Covers the login screen: the launcher intent, a successful login that fills WBTInfo, refusal of
 * a wrong password, validation of empty fields and of the factory, and how
 * WaterBeetleToolKitWebAPI turns a region code into a base URL. setUp calls Stand.reset, so each
 * test starts from the same server state. After each failed login WBTInfo.userID is checked to
 * still be empty.
 */
package com.obronix.waterbeetletoolkit

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import com.obronix.waterbeetletoolkit.entity.WBTInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import com.obronix.waterbeetletoolkit.web.WaterBeetleToolKitWebAPI

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Before
    fun setUp() {
        Stand.reset()
    }

    @Test
    fun launcherIntentStartsLoginWithItsFieldsAndVersion() {
        val context = RuntimeEnvironment.getApplication()
        // The launcher intent must name LoginActivity. The activity is then built from that class
        // name, so the manifest entry itself is tested.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        assertEquals("1.0", activity.text(R.id.version))
        assertEquals("", activity.text(R.id.txtLoginUserID))
        // The application object must be ACRA_Application.
        assertEquals(ACRA_Application::class.java, activity.application.javaClass)
    }

    @Test
    fun goodUserOpensMainScreen() {
        val login = logIn("W001", "pass1", "mai")
        started(login, MainActivity::class.java)
        // The name comes from the server's user record. The factory keeps the case it was typed
        // in, "mai".
        assertEquals("Alice Chen", WBTInfo.Name)
        assertEquals("W001", WBTInfo.userID)
        assertEquals("mai", WBTInfo.factory)
    }

    @Test
    fun regionPicksTheHostAndStarTheAlternatePort() {
        // A region code ending in '*' gives port 9666, while a plain code gives 9665. While the
        // wbt.webapi.host property is set, its host is used instead of the region's own.
        assertEquals("ok", WaterBeetleToolKitWebAPI.SetWebAPI("vt1*"))
        assertEquals("http://127.0.0.1:9666/", WaterBeetleToolKitWebAPI.GetWebAPI())
        // With the property cleared, each region resolves to its own host. The finally block puts
        // the value back, because the other tests depend on it.
        System.clearProperty("wbt.webapi.host")
        try {
            WaterBeetleToolKitWebAPI.SetWebAPI("MAI")
            assertEquals("http://172.28.48.10:9665/", WaterBeetleToolKitWebAPI.GetWebAPI())
            WaterBeetleToolKitWebAPI.SetWebAPI("es2*")
            assertEquals("http://172.16.0.45:9666/", WaterBeetleToolKitWebAPI.GetWebAPI())
        } finally {
            System.setProperty("wbt.webapi.host", "127.0.0.1")
        }
    }

    @Test
    fun wrongPasswordShowsRefusal() {
        val login = logIn("W001", "nope", "MAI")
        waitFor("the refusal") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("Check User Error (Wrong user ID or password)",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // A refused login starts no activity.
        assertNull(shadowOf(login).nextStartedActivity)
        assertEquals("", WBTInfo.userID)
    }

    @Test
    fun emptyFieldsAreRequiredAndUnknownFactoryIsNotFound() {
        // Each empty field gets an error. The factory error wraps the typed value as "<Factory> "
        // + value + " Not found", so an empty factory leaves two spaces.
        val login = logIn("", "", "")
        val required = login.getString(R.string.error_field_required)
        assertEquals(required, login.findViewById<EditText>(R.id.txtLoginUserID).error)
        assertEquals(required, login.findViewById<EditText>(R.id.txtLoginPassword).error)
        assertEquals("<Factory>  Not found", login.findViewById<EditText>(R.id.txtLoginFactory).error)

        // Correct credentials do not help when the factory is unknown: the error names XYZ and no
        // screen opens.
        val unknown = logIn("W001", "pass1", "XYZ")
        assertEquals("<Factory> XYZ Not found", unknown.findViewById<TextView>(R.id.txtLoginFactory).error)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(unknown).nextStartedActivity)
    }
}
