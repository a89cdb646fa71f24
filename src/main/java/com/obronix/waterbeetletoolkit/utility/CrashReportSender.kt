/*
 * Sends ACRA crash reports to the toolkit's web API as a JSON body that holds the factory and a
 * multi-line error description. Before sending, it opens the shared preferences and the web API
 * client if they are not already set, so both are ready even if nothing else in this process set
 * them up. The request runs synchronously with execute, and its outcome is only logged.
 */
package com.obronix.waterbeetletoolkit.utility

import android.content.Context
import android.util.Log
import com.obronix.waterbeetletoolkit.entity.WBTInfo
import com.obronix.waterbeetletoolkit.web.WaterBeetleToolKitWebAPI
import okhttp3.MediaType
import okhttp3.RequestBody
import org.acra.ReportField
import org.acra.data.CrashReportData
import org.acra.sender.ReportSender
import org.json.JSONObject

class CrashReportSender : ReportSender {

    override fun send(context: Context, errorContent: CrashReportData) {
        if (AccessSharedPreferences.sharedPreferencesIsNull())
            AccessSharedPreferences.setSharedPreferences(context)

        // The same factory value configures the web API client and is sent in the body.
        val factory: String = WBTInfo.factory

        if (WaterBeetleToolKitWebAPI.sciWebApiIsNull()) {
            WaterBeetleToolKitWebAPI.SetWebAPI(factory)
        }


        val device = "Device : " + errorContent.getString(ReportField.BRAND) + "-" + errorContent.getString(ReportField.PHONE_MODEL)
        val androidVersion = "Android Version :" + errorContent.getString(ReportField.ANDROID_VERSION)
        val appVersionCode = "App Version Code: " + errorContent.getString(ReportField.APP_VERSION_CODE)
        val appVersion = "App Version : " + errorContent.getString(ReportField.APP_VERSION_NAME)
        val stack = "STACK TRACE : \n" + errorContent.getString(ReportField.STACK_TRACE)

        // JSONObject escapes quotes, backslashes and the stack trace's newlines and tabs, so the
        // errorDesc string value stays valid JSON.
        val msg = JSONObject().put("factory", factory).put("errorDesc",
                device + "\n" + androidVersion + "\n" + appVersionCode + "\n" + appVersion + "\n" + stack).toString()

        val requestBody = RequestBody.create(MediaType.parse("application/json"), msg)
        val sendReq = WaterBeetleToolKitWebAPI.UpdateCrashInfo(requestBody)
        val apiResp = sendReq.execute()
        Log.i("CrashReportSender", msg)

        // Retrofit gives a null body for an unsuccessful response, which carries the server's
        // message in errorBody instead.
        if (apiResp.body() != null) {
            Log.i("CrashReportSender", "send: OK")
        } else {
            Log.i("CrashReportSender", "send: Fail(" + apiResp.errorBody()!!.string() + ")")
        }

    }

}
