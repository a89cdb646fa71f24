/*
 * Checks a web service for a build of the app whose version differs from the installed one and, if
 * found, offers to download and install it. The outer task shows the shared progress dialog and
 * asks for storage write permission on the UI thread. It then fetches and parses the version JSON
 * in the background and, back on the UI thread, either shows the update prompt or runs the
 * afterCheckDo callback. Pressing OK starts the inner download task, which streams the APK to
 * external storage with a horizontal progress bar, compares its signing certificates with the
 * installed app and hands the file to the package installer. Results cross threads as strings,
 * where "OK" means success and any other text is shown as a warning.
 */
package com.obronix.waterbeetletoolkit.utility

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.obronix.waterbeetletoolkit.R
import com.obronix.waterbeetletoolkit.entity.EntityVersionInfo
import com.obronix.waterbeetletoolkit.web.WaterBeetleToolKitWebAPI
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * afterCheckDo runs only when the check succeeds and finds no differing version; it is not called
 * on error or when the update prompt appears.
 */
class VersionUpdate(val context: Activity, val afterCheckDo: () -> Unit) :
    AsyncTask<Void, Int, Boolean>() {
    /**
     * Set to true only by versionCheck, and read in onPostExecute to choose between the prompt and
     * the callback.
     */
    private var canDoUpdateFlag = false
    /**
     * Holds "OK" or the error text; onPostExecute's parameter shadows it, hence this.result there.
     */
    private var result = ""
    /**
     * Replaced only when an update is found, so apkInfo is read from it only when canDoUpdateFlag
     * is true.
     */
    private var entityVersionInfo: EntityVersionInfo = EntityVersionInfo()
    internal var apiURL = ""

    override fun onPreExecute() {
        // Does nothing unless WBTProgressDialog.initial was called earlier.
        WBTProgressDialog.show()
        apiURL = WaterBeetleToolKitWebAPI.GetWebAPI()

        // The permission request does not block, so the check goes on regardless; the OK handler
        // checks the permission again before downloading.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissions: Array<String> = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            for (str in permissions) {
                if (context.checkSelfPermission(str) != PackageManager.PERMISSION_GRANTED) {
                    context.requestPermissions(permissions, 101)
                }
            }
        }
    }

    override fun doInBackground(vararg p0: Void?): Boolean {
        result = versionCheck()
        return (result == "OK")
    }

    override fun onPostExecute(result: Boolean) {
        WBTProgressDialog.dismiss()
        if (!result) {
            MessageDialog.Show("Warning", this.result, context)
        } else {
            if (canDoUpdateFlag) {
                // Not null here: versionCheck copies whichever of apkData or apkInfo was present
                // into the other before setting the flag.
                val version = entityVersionInfo.apkInfo!!.versionName
                val dialog: AlertDialog = AlertDialog.Builder(context)
                    .setTitle(context.resources.getString(R.string.version_update_title))
                    .setMessage(
                        context.resources.getString(R.string.version_update_hint, version)
                    )
                    .setPositiveButton(R.string.ok, null).create()
                // The button exists only once the dialog is shown. Replacing its click listener
                // stops the automatic dismiss, so the prompt stays open while the permission hint
                // is shown.
                dialog.setOnShowListener(object : DialogInterface.OnShowListener {
                    override fun onShow(di: DialogInterface?) {
                        val buttonOK: Button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        buttonOK.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(pView: View) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (context.checkSelfPermission(
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    ) != PackageManager.PERMISSION_GRANTED)
                                ) {
                                    showHintOpenPermission()
                                } else {
                                    // Built on the same base as output.json, so a base ending in
                                    // "/" gives "<base>APK/WBT.apk".
                                    val apkUrl = "${apiURL}APK/WBT.apk"
                                    // A new task object is made per click, since one task instance
                                    // can run only once.
                                    downloadAPK(apkUrl).execute()
                                    dialog.dismiss()
                                }
                            }
                        })
                    }
                })
                dialog.show()
            } else {
                afterCheckDo()
            }
        }
    }

    /**
     * Runs on the background thread and returns "OK" whether or not an update exists. Any
     * exception, including a null entry, becomes an error string passed through
     * errorMessageFilter.
     */
    fun versionCheck(): String {
        try {
            apiURL = WaterBeetleToolKitWebAPI.GetWebAPI()
            val url: URL = URL("${apiURL}APK/output.json")
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            // Only the read timeout is set here, to 8000 ms.
            connection.readTimeout = 8000
            val inputStream = connection.inputStream
            val isr = InputStreamReader(inputStream)
            val bufR = BufferedReader(isr)
            // use closes the reader and the stream under it; the connection is then let go.
            val responseData: String = bufR.use { it.readText() }
            connection.disconnect()
            // strip the enclosing JSON array brackets
            val jsonString = responseData.trimEnd(']').trimStart('[')
            val gson: Gson = Gson()
            val versionInfo: EntityVersionInfo =
                gson.fromJson(jsonString, EntityVersionInfo::class.java)

            val currentVersionCode =
                context.packageManager.getPackageInfo(context.packageName, 0).versionCode
            val currentVersionName =
                context.packageManager.getPackageInfo(context.packageName, 0).versionName

            var isVC = false
            var isVN = false

            // The entry may fill either apkData or apkInfo. The one present is compared and then
            // copied into the other, so both fields point at the same object. If both are null,
            // apkInfo!! throws into the catch.
            if (versionInfo.apkData != null) {
                // A code of 0 or less is ignored; any other difference counts, higher or lower.
                if (versionInfo.apkData!!.versionCode > 0 && versionInfo.apkData!!.versionCode != currentVersionCode) {
                    isVC = true
                }

                // Names are compared as exact strings, so "1.2" against "1.2.0" counts as
                // different; a null or empty name is ignored.
                if (!versionInfo.apkData!!.versionName.isNullOrEmpty() && versionInfo.apkData!!.versionName != currentVersionName) {
                    isVN = true
                }

                versionInfo.apkInfo = versionInfo.apkData
            } else {
                if (versionInfo.apkInfo!!.versionCode > 0 && versionInfo.apkInfo!!.versionCode != currentVersionCode) {
                    isVC = true
                }

                if (!versionInfo.apkInfo!!.versionName.isNullOrEmpty() && versionInfo.apkInfo!!.versionName != currentVersionName) {
                    isVN = true
                }

                versionInfo.apkData = versionInfo.apkInfo
            }

            // Either a code or a name difference alone enables the prompt.
            if (isVC || isVN) {
                entityVersionInfo = versionInfo
                canDoUpdateFlag = true
            }
            return "OK"
        } catch (e: Exception) {
            return "VersionUpdate Error: ${e.toString().errorMessageFilter()}"
        }
    }

    /**
     * Opens this app's settings page so the user can grant storage permission. It uses the same
     * on-show listener pattern so that the dialog closes only after the settings screen is
     * started.
     */
    fun showHintOpenPermission() {
        val dialog = AlertDialog.Builder(context)
            .setTitle(context.resources.getString(R.string.version_update_title))
            .setMessage(context.resources.getString(R.string.permission_hint))
            .setPositiveButton(R.string.ok, null).create()
        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(di: DialogInterface?) {
                val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                button.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(pView: View) {
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        // The "package:<name>" URI tells the details-settings action which app to
                        // open.
                        intent.data = Uri.fromParts("package", context.packageName, null)
                        context.startActivity(intent)
                        dialog.dismiss()
                    }
                })
            }
        })
        dialog.show()
    }

    /**
     * Declared inner so it can use the outer context for the dialog, the package manager and
     * starting the installer.
     */
    inner class downloadAPK(private val apkUrl: String) :
        AsyncTask<Void, Int, Boolean>() {

        /**
         * Created when the task is constructed, which happens in the click handler on the UI
         * thread.
         */
        val pd: ProgressDialog = ProgressDialog(context)

        var result: String = ""

        override fun onPreExecute() {
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            pd.setMessage("Downloading....")
            pd.show()
        }

        /**
         * Receives -1 first and then running byte totals, measured against the max taken from the
         * content length.
         */
        override fun onProgressUpdate(vararg p0: Int?) {
            pd.progress = p0[0]!!
        }

        override fun doInBackground(vararg p0: Void?): Boolean {
            result = downloadApk(apkUrl)
            return (result == "OK")
        }

        override fun onPostExecute(result: Boolean) {
            pd.dismiss()
            if (!result) {
                MessageDialog.Show("Warning", this.result, context)
            }
        }

        private fun downloadApk(apkUrl: String): String {
            try {
                publishProgress(-1)
                var file: File? = getFileFromServer(apkUrl, pd)
                // If storage is not mounted, file is null, the signature check is skipped and
                // file!! below throws into the catch.
                if (file != null && !hasSameSignature(file)) {
                    file.delete()
                    return "DownloadApk error : package signature does not match the installed application"
                }
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                // From API 24, a file Uri cannot be passed to another app. A content Uri from
                // FileProvider with a read grant is used instead; the authority must match the
                // provider declared in the manifest.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent.flags = (Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    val contentUri = FileProvider.getUriForFile(
                        context,
                        "com.obronix.waterbeetletoolkit.fileProvider",
                        file!!
                    )
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive")
                } else {
                    intent.setDataAndType(
                        Uri.fromFile(file!!),
                        "application/vnd.android.package-archive"
                    )
                }
                context.startActivity(intent)
                // "OK" means the installer was started, not that installation finished.
                return "OK"
            } catch (e: Exception) {
                e.printStackTrace()
                return "DownloadApk error : $e"
            }
        }

        /**
         * Returns false if the archive cannot be parsed, names another package, or either
         * signature array is null. Comparing as sets ignores order and duplicates, and an empty
         * archive array never matches.
         */
        private fun hasSameSignature(file: File): Boolean {
            val pm = context.packageManager
            val archiveInfo =
                pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES)
                    ?: return false
            if (archiveInfo.packageName != context.packageName) return false
            val archiveSignatures = archiveInfo.signatures ?: return false
            val installedSignatures =
                pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
                    ?: return false
            return archiveSignatures.isNotEmpty() &&
                    archiveSignatures.toSet() == installedSignatures.toSet()
        }

        @Throws(IOException::class)
        private fun getFileFromServer(path: String, pd: ProgressDialog): File? {
            // Returns null when external storage is not mounted, leaving the caller to handle it.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                val url = URL(path)
                val conn = url.openConnection()
                // Only a connect timeout of 5000 ms is set; reads have none.
                conn.connectTimeout = 5000
                // URLConnection reports -1 when the server sends no length.
                pd.max = conn.contentLength // 取得檔案長度
                val inputStream: InputStream = conn.getInputStream()
                // Fixed name in the storage root, so each download overwrites the last.
                val file =
                    File(
                        Environment.getExternalStorageDirectory(),
                        "WBT.apk"
                    )
                val fos = FileOutputStream(file)
                // 由於讀取檔案是一段一段讀取，所以要加總計算目前的數值
                var total: Int = 0
                val mInputStream = BufferedInputStream(inputStream)
                val buf = ByteArray(1024)
                try {
                    var len = mInputStream.read(buf)

                    // 開始讀取
                    while (len != -1) {
                        fos.write(buf, 0, len)
                        total += len
                        // 每次增加數值更新更新進度條
                        publishProgress(total)
                        len = mInputStream.read(buf)
                    }
                } finally {
                    // Closed also when the read or the write fails.
                    fos.close()
                    mInputStream.close()
                    inputStream.close()
                }
                return file
            }
            return null
        }
    }
}

/**
 * The matches are case-sensitive, which is why both spellings of "failed to connect" are listed.
 * For example, "ConnectException: Failed to connect to ..." becomes the fixed message, while other
 * text is returned unchanged.
 */
fun String.errorMessageFilter(): String {
    return if (this.contains("Failed to connect", false) || this.contains(
            "failed to connect",
            false
        ) || this.contains("Network is unreachable", false) || this.contains(
            "connect timed out",
            false
        )
    )
        "Currently not in the available wireless"
    else this
}
