package com.obronix.waterbeetletoolkit

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Environment
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import webapistub.WebApiStub
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VersionUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var download: File

    @Before
    fun setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        download = File(Environment.getExternalStorageDirectory(), "WBT.apk")
        // The installed package's signature is set here. The first two tests give the downloaded
        // archive either this same signature or a different one.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0a0b0c"))
    }

    private fun updateDialog(): AlertDialog {
        // Polls until the latest dialog is a showing AlertDialog with non-empty message text, so a
        // dismissed dialog or one without a message does not end the wait.
        waitFor("the update dialog") {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.isNotEmpty() == true
        }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Logs in while the stand-in offers version 1.1, and presses OK on the update dialog. */
    private fun logInAndAcceptUpdate(): LoginActivity {
        // Reset comes first because it reloads the data file's apk and would overwrite this
        // offered version.
        Stand.reset().apk = WebApiStub.Apk(2, "1.1")
        // The bytes served as APK/WBT.apk come from this file, and the first test compares the
        // download with it byte for byte.
        Stand.api.apkFile = File("target/aapt/resources.ap_")
        // Granting write permission lets the download go ahead. The resume test denies it to reach
        // the permission hint instead.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val login = logIn("W001", "pass1", "MAI")
        val dialog = updateDialog()
        assertEquals(app.getString(R.string.version_update_hint, "1.1"), dialog.message())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return login
    }

    @Test
    fun newVersionIsDownloadedAndInstalledWhenSignaturesMatch() {
        // Robolectric returns this PackageInfo for the archive at the download path, so the
        // signature match depends on this array and not on the file's content.
        shadowOf(app.packageManager).setPackageArchiveInfo(download.absolutePath,
            PackageInfo().apply { packageName = app.packageName; signatures = arrayOf(Signature("0a0b0c")) })
        val login = logInAndAcceptUpdate()
        // Skips other started intents, such as a permission request, and takes the first
        // ACTION_VIEW one.
        val install = started(login, "the installer") { it.action == Intent.ACTION_VIEW }
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The authority shows that the APK is handed to the installer through the app's
        // FileProvider content URI.
        assertEquals("com.obronix.waterbeetletoolkit.fileProvider", install.data!!.authority)
        assertArrayEquals(File("target/aapt/resources.ap_").readBytes(), download.readBytes())
    }

    @Test
    fun otherSignatureIsRefusedAndTheDownloadDeleted() {
        shadowOf(app.packageManager).setPackageArchiveInfo(download.absolutePath,
            PackageInfo().apply { packageName = app.packageName; signatures = arrayOf(Signature("0d0e0f")) })
        logInAndAcceptUpdate()
        // The download and check run in the background, so the test waits for the alert message to
        // appear.
        waitFor("the signature message") {
            latestMessage() == "DownloadApk error : package signature does not match the installed application"
        }
        assertFalse(download.exists())
    }

    @Test
    fun resumeReadsTheOlderFormAndAsksForThePermission() {
        // The version and form are changed after the main screen is open, so the pause and resume
        // cycle is what picks them up.
        val controller = openMainController()
        Stand.api.apk = WebApiStub.Apk(1, "1.0-beta")
        // This key makes output.json wrap the version under apkInfo, the older form.
        Stand.api.apkForm = "apkInfo"
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        controller.pause().resume()
        val dialog = updateDialog()
        assertEquals(app.getString(R.string.version_update_hint, "1.0-beta"), dialog.message())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val hint = updateDialog()
        assertEquals(app.getString(R.string.permission_hint), hint.message())
        hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // OK on the hint should open this package's application details settings.
        val settings = shadowOf(controller.get()).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
    }

    @Test
    fun unreachableServerShowsTheWarning() {
        val controller = openMainController()
        Stand.api.stop()
        try {
            controller.pause().resume()
            waitFor("the warning") { latestMessage()?.startsWith("VersionUpdate Error: ") == true }
        } finally {
            Stand.api.start("127.0.0.1", 9665, 9666)
        }
    }
}
