/*
 * Tests the login lifecycle: calls before login, the order of connection state and reason changes,
 * and logins refused or timed out. It also covers a second login of the same uid, reconnection
 * after the server restarts, token renewal and expiry, and release. The base class gets a token
 * lifetime of 1500 ms, which lets the expiry event arrive within the renewal test's wait. Each
 * state check reads the next queued event, so the expected pairs must come in exactly this order.
 */
package com.rz.gms

import com.rz.gms.bean.LoginParams
import com.rz.gms.client.GMSClient
import com.rz.gms.connect.Connect
import com.rz.gms.invite.InvitationManager
import com.rz.gms.stubs.GmsServer
import com.rz.gms.utils.DBAckResultUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

/**
 * Logging in and out, the connection's states and the session's calls, against the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class SessionTest : StandInTest(tokenLifetimeMs = 1500) {

    @Test
    fun logInAndOut() {
        val events = Events()
        val client = newClient(port, events)
        // Before login a call fails with code -2 and the USER_NOT_LOGGED_IN description, prefixed
        // by the call's name.
        assertEquals(-2, call<Void> { client.sendMessageToPeer("b", client.createMessage("hi"), resultCallback = it) }
            .awaitFailure().errorCode)
        assertEquals("SEND_MESSAGE_TO_PEER_ERR_USER_NOT_LOGGED_IN",
            call<Void> { client.sendMessageToPeer("b", client.createMessage("hi"), resultCallback = it) }.awaitFailure().errorDescription)

        client.loginAs("a")
        // A login reports CONNECTING with LOGINING, then CONNECTED with LOGIN_SUCCESS.
        events.expectState(Connect.CONNECTION_STATE_CONNECTING, Connect.CONNECTION_CHANGE_REASON_LOGINING)
        events.expectState(Connect.CONNECTION_STATE_CONNECTED, Connect.CONNECTION_CHANGE_REASON_LOGIN_SUCCESS)
        // A second login while already logged in is refused with -4.
        assertEquals(-4, call<Void> { client.login(LoginParams("a", "t"), it) }.awaitFailure().errorCode)

        call<Void> { client.logout(it) }.await()
        // Logout reports DISCONNECTED with LOGOUT, and a second logout fails as not logged in.
        events.expectState(Connect.CONNECTION_STATE_DISCONNECTED, Connect.CONNECTION_CHANGE_REASON_LOGOUT)
        assertEquals("LOGOUT_ERR_USER_NOT_LOGGED_IN", call<Void> { client.logout(it) }.awaitFailure().errorDescription)
    }

    @Test
    fun emptyTokenIsRefused() {
        val events = Events()
        val client = newClient(port, events)
        // An empty token is refused with INVALID_TOKEN only after the state went to CONNECTING. It
        // ends in DISCONNECTED with reason TOKEN.
        assertEquals("LOGIN_ERR_INVALID_TOKEN", call<Void> { client.login(LoginParams("a", ""), it) }.awaitFailure().errorDescription)
        events.expectState(Connect.CONNECTION_STATE_CONNECTING, Connect.CONNECTION_CHANGE_REASON_LOGINING)
        events.expectState(Connect.CONNECTION_STATE_DISCONNECTED, Connect.CONNECTION_CHANGE_REASON_TOKEN)
        // the failed login left nothing behind: a good one goes through
        client.loginAs("a")
    }

    @Test
    fun serverThatDoesNotAnswerTimesOut() {
        val events = Events()
        val client = newClient(freePort(), events)
        // Nothing answers on this port, so the login ends with REQUEST_API_TIMEOUT, then
        // DISCONNECTED with LOGIN_TIMEOUT.
        val error = call<Void> { client.login(LoginParams("a", "t"), it) }.awaitFailure()
        assertEquals(DBAckResultUtils.REQUEST_API_TIMEOUT, error.errorCode)
        events.expectState(Connect.CONNECTION_STATE_CONNECTING, Connect.CONNECTION_CHANGE_REASON_LOGINING)
        events.expectState(Connect.CONNECTION_STATE_DISCONNECTED, Connect.CONNECTION_CHANGE_REASON_LOGIN_TIMEOUT)
    }

    @Test
    fun secondLoginOfTheSameUidLogsTheFirstOut() {
        val first = Events()
        val client = newClient(port, first)
        client.loginAs("a")
        // Logging in as a from another client pushes the first out. After its two login states it
        // gets REMOTE_LOGIN, and its renewToken then fails with -2.
        newClient(port).loginAs("a")
        first.states.next()
        first.states.next()
        first.expectState(Connect.CONNECTION_STATE_DISCONNECTED, Connect.CONNECTION_CHANGE_REASON_REMOTE_LOGIN)
        assertEquals(-2, call<Void> { client.renewToken(LoginParams("a", "t2"), it) }.awaitFailure().errorCode)
    }

    @Test
    fun reconnectsAndJoinsItsChannelsAgain() {
        val events = Events()
        val a = newClient(port, events)
        a.loginAs("a")
        val received = ChannelEvents()
        val channel = a.createChannel("room", received)!!
        call<Void> { channel.join(it) }.await()
        // Clears the login states so that the next expected state is the one caused by stopping
        // the server.
        events.states.clear()

        server.stop()
        events.expectState(Connect.CONNECTION_STATE_RECONNECTING, Connect.CONNECTION_CHANGE_REASON_INTERRUPTED)
        // While the server is down, the channel reports state 2 instead of losing its membership.
        assertEquals(2, channel.channelState)
        // A new server on the same port lets the socket reconnect. The client logs in again with
        // RECONECT_LOGINING and rejoins its channel, shown by STATE_JOINED and by b's message
        // reaching it.
        server = GmsServer(port)
        server.start()
        events.expectState(Connect.CONNECTION_STATE_RECONNECTING, Connect.CONNECTION_CHANGE_REASON_RECONECT_LOGINING)
        events.expectState(Connect.CONNECTION_STATE_CONNECTED, Connect.CONNECTION_CHANGE_REASON_LOGIN_SUCCESS)

        val b = newClient(port)
        b.loginAs("b")
        val other = b.createChannel("room", ChannelEvents())!!
        call<Void> { other.join(it) }.await()
        assertEquals(channel.STATE_JOINED, channel.channelState)
        call<Void> { other.sendMessage(b.createMessage("back"), it) }.await()
        assertEquals("b" to "back", received.messages.next())
    }

    @Test
    fun renewTokenAndTokenExpiry() {
        val events = Events()
        val client = newClient(port, events)
        client.loginAs("a")
        // An empty token is refused for renewal just as for login.
        assertEquals("RENEW_TOKEN_ERR_INVALID_TOKEN", call<Void> { client.renewToken(LoginParams("a", ""), it) }.awaitFailure().errorDescription)
        call<Void> { client.renewToken(LoginParams("a", "renewed"), it) }.await()
        // After renewal, the token-expired event must still arrive within WAIT_SECONDS.
        assertTrue(events.tokenExpired.await(WAIT_SECONDS, TimeUnit.SECONDS))
    }

    @Test
    fun releaseDebugInfoAndCallManager() {
        val events = Events()
        val client = newClient(port, events)
        // The call manager exists only while logged in: it is null before login and after release.
        assertNull(client.getGMSCallManager())
        client.loginAs("a")
        assertTrue(client.getGMSCallManager() is InvitationManager)
        val info = client.getDebugInfo()
        assertEquals(listOf("app", "a", Connect.CONNECTION_STATE_CONNECTED, "http://127.0.0.1:$port"),
            listOf(info.appId, info.uid, info.connectionState, info.server))
        assertEquals("1.5.0", GMSClient.getSdkVersion())
        val impl = client as com.rz.gms.client.impl.GMSClientImpl
        client.createChannel("room", ChannelEvents())
        events.states.clear()

        // release reports DISCONNECTED with LOGOUT, empties the channel list and drops the call
        // manager. Another client then sees a as offline.
        client.release()
        events.expectState(Connect.CONNECTION_STATE_DISCONNECTED, Connect.CONNECTION_CHANGE_REASON_LOGOUT)
        assertTrue(impl.gmsClientImplLoginState.gmsChannelsList.isEmpty())
        assertNull(client.getGMSCallManager())
        val status = call<MutableMap<String, Boolean>> { newClient(port).also { c -> c.loginAs("b") }.queryPeersOnlineStatus(setOf("a"), it) }
        assertEquals(mapOf("a" to false), status.await())
    }

    @Test
    fun clientWithoutContextLogsInAndOut() {
        val events = Events()
        // A client created without a context still logs in and out, and its logout reason follows
        // the two login states.
        val client = GMSManager.createGMSInstance("app", options(port), events)
        client.loginAs("a")
        call<Void> { client.logout(it) }.await()
        events.states.next()
        events.states.next()
        events.expectState(Connect.CONNECTION_STATE_DISCONNECTED, Connect.CONNECTION_CHANGE_REASON_LOGOUT)
    }
}
