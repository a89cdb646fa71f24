/*
 * Drives ACRA end to end under Robolectric. A crash on a background thread must show the ACRA
 * toast and leave one pending job for JobSenderService. Once the test starts that job by hand,
 * exactly one crash report must reach Stand.api, with the app version, the device and the stack
 * trace in its description. KeepTestProcess answers false whenever ACRA asks whether to kill the
 * crashed process, so the assertions still run in the same JVM. The steps must run in this order:
 * the job has to be pending before its parameters can be built, and the report reaches Stand.api
 * only after onStartJob runs.
 */
package com.obronix.waterbeetletoolkit

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.os.Looper
import org.acra.builder.ReportBuilder
import org.acra.config.CoreConfiguration
import org.acra.config.ReportingAdministrator
import org.acra.data.CrashReportData
import org.acra.sender.JobSenderService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

/** Keeps the test JVM alive where ACRA would end the crashed app's process. */
class KeepTestProcess : ReportingAdministrator {
    override fun shouldKillApplication(context: Context, config: CoreConfiguration, reportBuilder: ReportBuilder, crashReportData: CrashReportData?) = false
}

@RunWith(RobolectricTestRunner::class)
class CrashReportTest {

    @Test
    fun uncaughtCrashShowsTheToastAndPostsTheReport() {
        openMain()
        val app = RuntimeEnvironment.getApplication()
        // The message holds quotes and a backslash so the last assertion can check that they
        // appear in the report exactly as thrown.
        val crash = Thread { throw IllegalStateException("scanner \"jammed\" at C:\\dock") }
        crash.start()
        val scheduler = app.getSystemService(JobScheduler::class.java)
        // Each poll advances the main looper by 500 ms of virtual time, so main-thread work such
        // as the toast runs before the next check for a pending job.
        waitFor("the report to be scheduled") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            scheduler.allPendingJobs.isNotEmpty()
        }
        assertEquals(app.getString(R.string.acra_toast_text), ShadowToast.getTextOfLatestToast())

        // The device's job scheduler runs ACRA's sender job, which hands the report to CrashReportSender.
        val job = scheduler.allPendingJobs.single()
        assertEquals(JobSenderService::class.java.name, job.service.className)
        // JobParameters has no public constructor, so it is built by reflection. Only the job id
        // and the extras are taken from the pending job; every other argument is null, zero or
        // false. The argument list must match the constructor signature of the Android level
        // Robolectric runs, or callConstructor fails.
        val params = ReflectionHelpers.callConstructor(JobParameters::class.java,
            ClassParameter.from(android.os.IBinder::class.java, null), ClassParameter.from(String::class.java, null),
            ClassParameter.from(Int::class.javaPrimitiveType, job.id), ClassParameter.from(android.os.PersistableBundle::class.java, job.extras),
            ClassParameter.from(android.os.Bundle::class.java, null), ClassParameter.from(android.content.ClipData::class.java, null),
            ClassParameter.from(Int::class.javaPrimitiveType, 0), ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false), ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            ClassParameter.from(Array<android.net.Uri>::class.java, null), ClassParameter.from(Array<String>::class.java, null),
            ClassParameter.from(android.net.Network::class.java, null))
        // setupService creates the service outside the scheduler, and calling onStartJob directly
        // is what starts the sending.
        Robolectric.setupService(JobSenderService::class.java).onStartJob(params)
        waitFor("the report to reach the web API") { Stand.api.crashReports.isNotEmpty() }

        val report = Stand.api.crashReports.single()
        assertEquals("MAI", report.factory)
        assertTrue(report.errorDesc, report.errorDesc.contains("App Version : 1.0"))
        assertTrue(report.errorDesc, report.errorDesc.contains("Device : "))
        // The trace begins with the exception class and message, then a newline and a tab before
        // the first frame, so this checks both the text and the trace layout.
        assertTrue(report.errorDesc, report.errorDesc.contains("java.lang.IllegalStateException: scanner \"jammed\" at C:\\dock\n\tat "))
    }
}
