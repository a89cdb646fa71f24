/*
 * Lets ACRA build the crash sender; each create call returns a new CrashReportSender and ignores
 * the context and configuration.
 */
package com.obronix.waterbeetletoolkit.utility

import android.content.Context
import org.acra.config.CoreConfiguration
import org.acra.sender.ReportSender
import org.acra.sender.ReportSenderFactory

class CrashReportSenderFactory : ReportSenderFactory {

    override fun create(context: Context, config: CoreConfiguration): ReportSender {
        return CrashReportSender()
    }
}
