package com.rz.gms

import com.rz.gms.logan.sdk.DBLogConfig
import com.rz.gms.statistics.LogCollectLoganImp
import com.rz.gms.statistics.LoganUtilWrapper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger

/**
 * The statistics records, written through the native writer, and their upload. The native handle
 * keeps the file path of the first init in its JVM, and Robolectric gives each test its own files
 * folder, so this test runs in a JVM of its own (surefire does not reuse forks).
 */
@RunWith(RobolectricTestRunner::class)
class StatisticsTest : StandInTest() {

    /**
     * Uploads fail first and succeed later, and records are written before and after turning
     * uploads off, so all three stages share one test and one log folder.
     */
    @Test
    fun statisticsAreWrittenAndUploaded() {
        // Every request body is kept, including refused ones, so the later checks also see lines
        // from uploads that failed.
        val bodies = LinkedBlockingQueue<String>()
        // Starts at 500, so the uploads made during login are refused and their copies stay on
        // disk until it is set to 200.
        val answer = AtomicInteger(500)
        val web = MockWebServer()
        web.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                bodies.add(request.body.readUtf8())
                return MockResponse().setResponseCode(answer.get())
            }
        })
        web.start()
        val app = RuntimeEnvironment.getApplication()
        val client = newClient(port)
        val folder = app.getExternalFilesDir("logan")!!
        LoganUtilWrapper.init(app, LogCollectLoganImp(), DBLogConfig.Builder().setFilePath(folder.path)
            .setShouldUpload(true).setLogServerUrl(web.url("/collect").toString()).build())
        // The day's log name uses the yyyy_MM_dd pattern in the default locale. Copies are named
        // after it, so the checks below match on this prefix.
        val logName = SimpleDateFormat("yyyy_MM_dd", Locale.getDefault()).format(Date()) + "_GMSStatisticsLog.txt"
        // a copy kept from an earlier run, under the name this run's first copy would take
        File(folder, logName + "0_GMSStatisticsLog.copy").writeText("{\"kept\":1}\n")

        client.loginAs("a")
        val channel = client.createChannel("room", ChannelEvents())!!
        call<Void> { channel.join(it) }.await()
        call<Void> { channel.leave(it) }.await()
        call<Void> { client.logout(it) }.await()
        // uploads wait on the pipeline's clock, which Robolectric moves only when told
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))

        // the upload at login time failed: its copy is kept beside the day's log file
        bodies.next()
        // Any copy counts, whether the kept one or one made by this run.
        assertTrue(folder.listFiles()!!.any { it.name.startsWith(logName) && it.name.endsWith(".copy") })

        answer.set(200)
        // an upload sends the kept copies only when the log has new lines: a refused join writes one
        call<Void> { channel.join(it) }.awaitFailure()
        LoganUtilWrapper.updateImmediate()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // waitFor gives up at its deadline without failing, so the assert below does the checking.
        waitFor { folder.listFiles()!!.none { it.name.endsWith(".copy") } }
        assertFalse(folder.listFiles()!!.any { it.name.endsWith(".copy") })
        assertTrue(bodies.any { it.contains("{\"kept\":1}") })

        // Each record line is JSON whose content field is itself JSON text, hence the two parses.
        // The kept line does not start with {"logType", so it is left out here.
        val records = bodies.flatMap { it.lines() }.filter { it.startsWith("{\"logType\"") }
            .map { JSONObject(JSONObject(it).getString("content")) }
            .filter { it.optString("uid") == "a" && it.optString("appId") == "app" }
        val types = records.map { it.getString("type") }.toSet()
        assertTrue(types.toString(), types.containsAll(listOf("StartLogin", "LoginResult", "ConnectState", "JoinChannel", "LeaveChannel", "Logout")))
        val common = listOf("clientSessionId", "deviceId", "os", "sdkVer", "platform")
        // Every record, whatever its type, carries each common field.
        assertTrue(records.all { record -> common.all { record.has(it) } })

        // with uploads left off, an upload run only flushes: the lines stay in the log, no copy is made
        LoganUtilWrapper.init(app, LogCollectLoganImp(), DBLogConfig.Builder().setFilePath(folder.path).build())
        call<Void> { channel.join(it) }.awaitFailure()
        LoganUtilWrapper.updateImmediate()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // Without uploads the flushed lines stay in the day's file, so its length grows above
        // zero.
        waitFor { File(folder, logName).length() > 0 }
        assertTrue(File(folder, logName).length() > 0)
        assertFalse(folder.listFiles()!!.any { it.name.endsWith(".copy") })
        web.shutdown()
    }

    /**
     * Polls every 100 ms for up to WAIT_SECONDS (20 × 1000 = 20000 ms). It never throws, so the
     * caller must assert afterwards.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + WAIT_SECONDS * 1000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
        }
    }
}
