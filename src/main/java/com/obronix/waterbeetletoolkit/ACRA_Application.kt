/*
 * Sets up ACRA crash reporting when the app starts. Reports go through CrashReportSenderFactory,
 * and a long toast shows the acra_toast_text message.
 */
package com.obronix.waterbeetletoolkit

import android.app.Application
import android.content.Context
import android.widget.Toast
import com.obronix.waterbeetletoolkit.utility.CrashReportSenderFactory
import org.acra.ACRA
import org.acra.annotation.AcraCore
import org.acra.annotation.AcraToast

@AcraCore(reportSenderFactoryClasses = [CrashReportSenderFactory::class])
@AcraToast(length = Toast.LENGTH_LONG, resText = R.string.acra_toast_text)
class ACRA_Application : Application() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // ACRA is initialised here, in attachBaseContext, so crash reporting is already active
        // before the application's onCreate runs.
        ACRA.init(this)
    }
}
