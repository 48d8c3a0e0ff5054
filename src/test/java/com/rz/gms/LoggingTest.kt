/*
 * Tests the SDK log file, how server acknowledgements become results, server address checks and
 * the app's storage paths. The log tests drive client calls, then read the file back to see what
 * each filter level and the size limit let through. LogUtils is a process-wide object, so resetLog
 * puts its filter back to INFO and removes the size limit after each test. Without that reset,
 * later tests would inherit these settings.
 */
package com.rz.gms

import com.rz.gms.bean.LoginParams
import com.rz.gms.client.GMSClient
import com.rz.gms.connect.bean.EnvConfig
import com.rz.gms.connect.bean.Options
import com.rz.gms.utils.DBAckResultUtils
import com.rz.gms.utils.LogUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files

/**
 * The SDK log and the rules the calls rest on.
 */
@RunWith(RobolectricTestRunner::class)
class LoggingTest : StandInTest() {
    @After
    fun resetLog() {
        LogUtils.filter = GMSClient.LOG_FILTER_INFO
        LogUtils.fileSizeInKBytes = 0
    }

    /**
     * A logout before login fails and writes a "not logged in" line below ERROR level. The filter
     * checks below rely on that level.
     */
    private fun notLoggedInCall(client: GMSClient) = call<Void> { client.logout(it) }.awaitFailure()

    @Test
    fun sdkLog() {
        val client = newClient(port)
        notLoggedInCall(client)
        // Before setLogFile, lines go to gms_sdk.log in the app storage directory.
        val defaultLog = File(GMSSysUtils.getAppStorageDir(RuntimeEnvironment.getApplication()), "gms_sdk.log")
        assertTrue(defaultLog.readText().contains("LOGOUT: the user is not logged in"))

        // The sub directory does not exist yet, so a successful write shows that parent
        // directories get created.
        val log = File(Files.createTempDirectory("sdklog").toFile(), "sub/sdk.log")
        client.setLogFile(log.path)
        client.loginAs("a")
        call<Void> { client.sendMessageToPeer("nobody", client.createMessage("x"), resultCallback = it) }.awaitFailure()
        // text is the whole file at this point, and later checks strip it as a prefix to see only
        // what was appended.
        val text = log.readText()
        assertTrue(text.contains("login a to http://127.0.0.1:$port"))
        // State 3 with reason 2 is CONNECTED after LOGIN_SUCCESS, by Connect's constants.
        assertTrue(text.contains("connection state 3, reason 2"))
        // The send to an unknown peer gets a nonzero result, which Connect.request logs as an
        // error line.
        assertTrue(text.contains("E/Connect: peerMessage failed"))

        // From here only error lines may be appended. The logout's state change and the
        // not-logged-in line drop out, while the refused login's ack error stays.
        client.setLogFilter(GMSClient.LOG_FILTER_ERROR)
        call<Void> { client.logout(it) }.await()
        notLoggedInCall(client)
        call<Void> { client.login(LoginParams("", "t"), it) }.awaitFailure()
        val filtered = log.readText().removePrefix(text)
        assertFalse(filtered.contains("connection state"))
        assertFalse(filtered.contains("not logged in"))
        assertTrue(filtered.contains("E/Connect: login failed"))

        client.setLogFilter(GMSClient.LOG_FILTER_OFF)
        notLoggedInCall(client)
        // With OFF nothing is appended, so the file equals the two earlier snapshots joined.
        assertEquals(text + filtered, log.readText())

        client.setLogFilter(GMSClient.LOG_FILTER_INFO)
        // With a 1 KB limit, a line that would pass 1024 bytes empties the file first, so thirty
        // lines never grow it beyond the limit.
        client.setLogFileSize(1)
        repeat(30) { notLoggedInCall(client) }
        assertTrue(log.length() in 1..1024)
    }

    @Test
    fun ackResults() {
        // void runs execVoidResult on a given ack array. It returns the result code, the error
        // recorded in the callback and the code handed to the block.
        fun void(vararg answer: Any?, eventType: String? = "X_ERR"): Triple<Int, ErrorInfo?, Int?> {
            val result = Recorder<Void>()
            var blockCode: Int? = null
            @Suppress("UNCHECKED_CAST")
            val code = DBAckResultUtils.execVoidResult(answer as Array<Any>, result, eventType) { blockCode = it }
            return Triple(code, result.error, blockCode)
        }
        // answer(null) builds an object with no result key.
        fun answer(result: Int?) = JSONObject().apply { result?.let { put("result", it) } }

        // A bare string answer is a failure. The time-out text maps to -288, "Too Many Requests"
        // to -296, and other text to -256 with the text kept as description.
        assertEquals(Triple(DBAckResultUtils.REQUEST_FAILED, ErrorInfo(-288, "CALL API TIME OUT"), -288), void("CALL API TIME OUT"))
        assertEquals(Triple(DBAckResultUtils.REQUEST_FAILED, ErrorInfo(-296, "ERR_REQUEST_TOO_OFTEN"), -296), void("Too Many Requests"))
        assertEquals(Triple(DBAckResultUtils.REQUEST_FAILED, ErrorInfo(-256, "boom"), -256), void("boom"))
        // A null first item with result 0 succeeds, with no error and block code 0.
        assertEquals(Triple(DBAckResultUtils.REQUEST_SUCCESS_RESPONSE_SUCCESS, null, 0), void(null, answer(0)))
        // A nonzero result becomes the code and is named through ErrorInfoMap with the event
        // prefix, so 4 gives X_ERR_PEER_OFFLINE. Without an event type, the description is "has
        // error".
        assertEquals(Triple(4, ErrorInfo(4, "X_ERR_PEER_OFFLINE"), 4), void(null, answer(4)))
        assertEquals(Triple(4, ErrorInfo(4, "has error"), 4), void(null, answer(4), eventType = null))
        // A missing result reads as -1, which has no name and so becomes FAILURE.
        assertEquals(Triple(-1, ErrorInfo(-1, "X_ERR_FAILURE"), -1), void(null, answer(null)))

        val failed = Recorder<Void>()
        // checkResponseError returns true for a failing ack and records REQUEST_FAILED under the
        // FAILURE name.
        assertTrue(DBAckResultUtils.checkResponseError(arrayOf("boom"), "Y_ERR", failed))
        assertEquals(ErrorInfo(DBAckResultUtils.REQUEST_FAILED, "Y_ERR_FAILURE"), failed.error)
        @Suppress("UNCHECKED_CAST")
        assertFalse(DBAckResultUtils.checkResponseError(arrayOf<Any?>(null, answer(0)) as Array<Any>, "Y_ERR", Recorder<Void>()))
    }

    @Test
    fun serverAddressCheck() {
        fun create(url: String) = GMSManager.createGMSInstance("app", Options(EnvConfig(url)), Events())
        create("http://127.0.0.1:8080")
        create("https://gms.example.com")
        // Refused in turn: a scheme other than http(s), an uppercase host and an IPv4 octet above
        // 255.
        for (bad in listOf("ftp://gms.example.com", "http://GMS.example.com", "http://300.1.1.1")) {
            val thrown = runCatching { create(bad) }.exceptionOrNull()
            assertTrue(bad, thrown is RuntimeException && thrown.message!!.contains("Illegal Url"))
        }
    }

    @Test
    fun systemPaths() {
        val app = RuntimeEnvironment.getApplication()
        // Paths are checked only by their endings, and the unique id as 16 lowercase hex digits.
        assertTrue(GMSSysUtils.getAppStorageDir(app).endsWith("/log"))
        assertTrue(GMSSysUtils.getCacheDir(app).endsWith("/config/"))
        assertTrue(GMSSysUtils.getUniqueId(app)!!.matches(Regex("[0-9a-f]{16}")))
    }
}
