/*
 * Shared fixtures for the SDK tests: a base class that runs a GmsServer on a free local port
 * around each test, recorders that turn asynchronous callbacks into blocking waits, and helpers
 * that build and log in clients. A test usually makes a client with newClient, logs it in with
 * loginAs, issues calls through call{} and then blocks on await, awaitFailure or next. Events and
 * ChannelEvents put each callback into a LinkedBlockingQueue, so the test thread reads them in
 * arrival order. Every wait gives up after WAIT_SECONDS.
 */
package com.rz.gms

import com.rz.gms.bean.LoginParams
import com.rz.gms.channel.GMSChannelListener
import com.rz.gms.channel.bean.GMSChannelAttribute
import com.rz.gms.client.GMSClient
import com.rz.gms.client.GMSClientListener
import com.rz.gms.connect.bean.EnvConfig
import com.rz.gms.connect.bean.GMSMessage
import com.rz.gms.connect.bean.Options
import com.rz.gms.stubs.GmsServer
import com.rz.gms.user.GMSAttributeWithState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Upper bound in seconds for every blocking wait here: Recorder latches, expectState and next. A
 * wait that runs out fails the test instead of hanging it.
 */
const val WAIT_SECONDS = 20L

/**
 * Binding port 0 lets the OS pick an unused port, but the socket is closed before returning. The
 * port is therefore only likely to be free, not reserved, when GmsServer binds it later.
 */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

/**
 * A test class with the stand-in server running on a free port of 127.0.0.1 for each test.
 */
abstract class StandInTest(tokenLifetimeMs: Long = 0) {
    /**
     * JUnit 4 builds a new test class instance for each test method, so each test gets its own
     * port and server.
     */
    protected val port = freePort()
    /**
     * tokenLifetimeMs of 0 or less makes GmsServer.startTimer return early, so no tokenExpired
     * push is ever sent.
     */
    protected var server = GmsServer(port, tokenLifetimeMs)

    /**
     * GmsServer.start throws if called twice on one server; the fresh instance per test keeps this
     * to one call.
     */
    @Before
    fun startServer() = server.start()

    @After
    fun stopServer() = server.stop()
}

/**
 * A callback that records its one outcome; await gives the success value, awaitFailure the error.
 */
class Recorder<T> : ResultCallback<T> {
    /**
     * The first outcome counts it down. A later outcome only overwrites value or error.
     */
    private val latch = CountDownLatch(1)
    @Volatile var value: T? = null
    @Volatile var error: ErrorInfo? = null

    override fun onSuccess(responseInfo: T?) {
        value = responseInfo
        latch.countDown()
    }

    override fun onFailure(errorInfo: ErrorInfo) {
        error = errorInfo
        latch.countDown()
    }

    fun await(): T? {
        // check throws if no callback came within WAIT_SECONDS. A recorded error fails the test
        // even if a success also arrived. A null return is normal for a success whose responseInfo
        // was null.
        check(latch.await(WAIT_SECONDS, TimeUnit.SECONDS)) { "no answer" }
        assertNull("unexpected failure", error)
        return value
    }

    fun awaitFailure(): ErrorInfo {
        check(latch.await(WAIT_SECONDS, TimeUnit.SECONDS)) { "no answer" }
        // Fails with AssertionError when the call succeeded instead.
        return error ?: throw AssertionError("expected a failure")
    }
}

/**
 * Records what a client's listener is told, each kind in its own queue.
 */
class Events : GMSClientListener {
    /**
     * Each entry is a (state code, reason) pair, kept in the order onConnectionStateChanged was
     * called.
     */
    val states = LinkedBlockingQueue<Pair<Int, Int>>()
    val messages = LinkedBlockingQueue<Pair<String, GMSMessage?>>()
    val status = LinkedBlockingQueue<Map<String, Int>>()
    val attributes = LinkedBlockingQueue<Map<String, List<GMSAttributeWithState>>>()
    /**
     * A latch, so a test can wait for the first expiry; later expiries change nothing.
     */
    val tokenExpired = CountDownLatch(1)

    override fun onConnectionStateChanged(code: Int, reason: Int) {
        states.add(code to reason)
    }

    override fun onMessageReceived(message: GMSMessage?, userId: String) {
        messages.add(userId to message)
    }

    override fun onPeersOnlineStatusChanged(peersStatus: Map<String, Int>) {
        status.add(peersStatus)
    }

    override fun onTokenExpired() {
        tokenExpired.countDown()
    }

    override fun onPeersUserAttributesChanged(userAttributes: Map<String, List<GMSAttributeWithState>>) {
        attributes.add(userAttributes)
    }

    fun expectState(state: Int, reason: Int) {
        // Removes the oldest recorded state, so tests must expect states in order. A timeout
        // yields null, which fails the comparison.
        assertEquals(state to reason, states.poll(WAIT_SECONDS, TimeUnit.SECONDS))
    }
}

/**
 * Records what a channel's listener is told.
 */
class ChannelEvents : GMSChannelListener {
    val messages = LinkedBlockingQueue<Pair<String, String>>()
    val attributes = LinkedBlockingQueue<List<GMSChannelAttribute>>()

    override fun onMessageReceived(message: GMSMessage, fromMember: String) {
        // Keeps only the message text, paired with the sender id.
        messages.add(fromMember to message.text)
    }

    override fun onAttributesUpdated(attributes: MutableList<GMSChannelAttribute>) {
        this.attributes.add(attributes)
    }
}

/**
 * Blocks up to WAIT_SECONDS and removes the head element. On timeout it throws AssertionError
 * instead of returning null.
 */
fun <T> LinkedBlockingQueue<T>.next(): T = poll(WAIT_SECONDS, TimeUnit.SECONDS) ?: throw AssertionError("nothing came")

fun options(port: Int) = Options(EnvConfig("http://127.0.0.1:$port"))

/**
 * Every client uses app id "app", the value StatisticsTest filters records on.
 */
fun newClient(port: Int, events: Events = Events()): GMSClient =
    GMSClient.createInstance(RuntimeEnvironment.getApplication(), "app", options(port), events)

/**
 * The default token is never empty, so GmsServer's login handler does not refuse it with
 * INVALID_TOKEN. The call blocks until login is answered and fails the test on an error.
 */
fun GMSClient.loginAs(uid: String, token: String = "token-$uid") {
    val result = Recorder<Void>()
    login(LoginParams(uid, token), result)
    result.await()
}

/** Runs a call with a fresh Recorder and returns the recorder. */
fun <T> call(block: (Recorder<T>) -> Unit): Recorder<T> = Recorder<T>().also(block)
