/*
 * Tests peer messages, channel membership and messaging, channel attributes and member counts,
 * with several clients logged in to one local server. Each client's events arrive in queues that
 * the tests read in order, so an assertion on the next event also checks what came before it.
 * joined is the shared step that creates a channel and waits for the join. The attribute test also
 * swaps in a collect API to catch the report of a failed call.
 */
package com.rz.gms

import com.rz.gms.bean.LoginParams
import com.rz.gms.channel.GMSChannel
import com.rz.gms.channel.bean.ChannelAttributeOptions
import com.rz.gms.channel.bean.GMSChannelAttribute
import com.rz.gms.client.GMSClient
import com.rz.gms.client.impl.GMSClientImpl
import com.rz.gms.statistics.LogCollectApi
import com.rz.gms.statistics.LoganUtilWrapper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue

/**
 * Peer messages, channels, channel attributes and member counts, against the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class MessagingTest : StandInTest() {

    /**
     * Creates the channel on the client and joins it, waiting for the join to succeed before the
     * channel is used.
     */
    private fun joined(client: GMSClient, id: String, events: ChannelEvents = ChannelEvents()): GMSChannel {
        val channel = client.createChannel(id, events)!!
        call<Void> { channel.join(it) }.await()
        return channel
    }

    @Test
    fun peerMessages() {
        val a = newClient(port).apply { loginAs("a") }
        val bEvents = Events()
        val b = newClient(port, bEvents).apply { loginAs("b") }

        // A text message reaches b's message events as the pair of sender uid and message.
        call<Void> { a.sendMessageToPeer("b", a.createMessage("hello"), resultCallback = it) }.await()
        val text = bEvents.messages.next()
        assertEquals("a" to "hello", text.first to text.second!!.text)
        // A raw message keeps its bytes, so 1, 2 and 3 arrive unchanged in rawMessage.
        call<Void> { a.sendMessageToPeer("b", a.createMessage(ByteBuffer.wrap(byteArrayOf(1, 2, 3))), resultCallback = it) }.await()
        assertArrayEquals(byteArrayOf(1, 2, 3), bEvents.messages.next().second!!.rawMessage)

        // Sending to c, which is not logged in, fails with PEER_OFFLINE.
        assertEquals("SEND_MESSAGE_TO_PEER_ERR_PEER_OFFLINE",
            call<Void> { a.sendMessageToPeer("c", a.createMessage("lost"), resultCallback = it) }.awaitFailure().errorDescription)
        // With SendMessageOptions(true, false) the same send to offline c succeeds, and c receives
        // it from a once it logs in.
        call<Void> { a.sendMessageToPeer("c", a.createMessage("kept"), SendMessageOptions(true, false), it) }.await()
        val cEvents = Events()
        newClient(port, cEvents).loginAs("c")
        val kept = cEvents.messages.next()
        assertEquals("a" to "kept", kept.first to kept.second!!.text)
        b.release()
    }

    @Test
    fun channels() {
        val a = newClient(port)
        // Before login, createChannel still returns a channel, but its join fails with -2.
        val early = a.createChannel("early", ChannelEvents())!!
        assertEquals(-2, call<Void> { early.join(it) }.awaitFailure().errorCode)
        // Another channel with an id already in use, or with an empty id, gives null.
        assertNull(a.createChannel("early", ChannelEvents()))
        assertNull(a.createChannel("", ChannelEvents()))
        a.loginAs("a")
        val b = newClient(port).apply { loginAs("b") }

        val inA = joined(a, "room")
        val bEvents = ChannelEvents()
        val inB = joined(b, "room", bEvents)
        call<Void> { inA.sendMessage(a.createMessage("hi room"), it) }.await()
        assertEquals("a" to "hi room", bEvents.messages.next())
        // Members are compared as a set, ignoring their order.
        assertEquals(setOf("a", "b"), call<MutableList<String>> { inB.getChannelMembers(it) }.await()!!.toSet())
        // Joining a channel that is already joined fails with -4.
        assertEquals(-4, call<Void> { inA.join(it) }.awaitFailure().errorCode)

        call<Void> { inA.leave(it) }.await()
        // After leave the state is STATE_IDEL, and both leaving again and sending then fail with
        // NOT_IN_CHANNEL.
        assertEquals(inA.STATE_IDEL, inA.channelState)
        assertEquals("LEAVE_CHANNEL_ERR_NOT_IN_CHANNEL", call<Void> { inA.leave(it) }.awaitFailure().errorDescription)
        assertEquals("CHANNEL_MESSAGE_ERR_NOT_IN_CHANNEL", call<Void> { inA.sendMessage(a.createMessage("x"), it) }.awaitFailure().errorDescription)

        // The client's own list of channels, from which release must remove the channel.
        val channels = (a as GMSClientImpl).gmsClientImplLoginState.gmsChannelsList
        inA.release()
        assertFalse(channels.contains(inA))
        (1..20).forEach { joined(a, "many$it") }
        // After a joins twenty more channels, the early channel's join is refused with
        // EXCEED_LIMIT.
        assertEquals("JOIN_CHANNEL_ERR_EXCEED_LIMIT", call<Void> { early.join(it) }.awaitFailure().errorDescription)
    }

    @Test
    fun channelAttributes() {
        val a = newClient(port).apply { loginAs("a") }
        val bEvents = ChannelEvents()
        joined(newClient(port).apply { loginAs("b") }, "room", bEvents)
        // The set made with these quiet options sends b no event. The first event b receives is
        // the whole list after the notifying update.
        val quiet = ChannelAttributeOptions(false)
        fun stored() = call<MutableList<GMSChannelAttribute>> { a.getChannelAttributes("room", it) }.await()

        call<Void> { a.setChannelAttributes("room", mutableListOf(GMSChannelAttribute("k1", "v1"), GMSChannelAttribute("k2", "v2")), quiet, it) }.await()
        // Updating k1 keeps k2, so the stored list becomes k1=new and k2=v2.
        call<Void> { a.addOrUpdateChannelAttributes("room", GMSChannelAttribute("k1", "new"), ChannelAttributeOptions(true), it) }.await()
        val whole = listOf(GMSChannelAttribute("k1", "new"), GMSChannelAttribute("k2", "v2"))
        assertEquals(whole, stored())
        assertEquals(whole, bEvents.attributes.next())
        // Keys with no attribute, like "none", are left out of the result.
        assertEquals(listOf(GMSChannelAttribute("k2", "v2")),
            call<MutableList<GMSChannelAttribute>> { a.getChannelAttributesByKeys("room", mutableListOf("k2", "none"), it) }.await())
        call<Void> { a.deleteChannelAttributesByKeys("room", listOf("k1"), quiet, it) }.await()
        assertEquals(listOf(GMSChannelAttribute("k2", "v2")), stored())
        call<Void> { a.clearChannelAttributes("room", quiet, it) }.await()
        assertEquals(emptyList<GMSChannelAttribute>(), stored())

        val failures = LinkedBlockingQueue<HashMap<Any, Any>>()
        // Replaces the collect API so that the report made for a failed attribute call can be
        // checked.
        LoganUtilWrapper.logCollectApi = object : LogCollectApi {
            override fun whenLogin(args: HashMap<Any, Any>) {}
            override fun loginResult(args: HashMap<Any, Any>) {}
            override fun whenLogout(args: HashMap<Any, Any>) {}
            override fun whenJoinChannel(args: HashMap<Any, Any>) {}
            override fun whenLeaveChannel(args: HashMap<Any, Any>) {}
            override fun whenUserAttributes(args: HashMap<Any, Any>) {}
            override fun whenChannelAttributes(args: HashMap<Any, Any>) {
                failures.add(args)
            }
            override fun whenConnectState(args: HashMap<Any, Any>) {}
        }
        // An empty channel id is refused with code 1 and INVALID_ARGUMENT. It is reported with
        // interface setChannelAttributes, result 0 and errorCode 1.
        val error = call<Void> { a.setChannelAttributes("", mutableListOf(GMSChannelAttribute("k", "v")), quiet, it) }.awaitFailure()
        assertEquals(ErrorInfo(1, "SET_CHANNEL_ATTRIBUTES_ERR_INVALID_ARGUMENT"), error)
        val logged = failures.next()
        assertEquals(listOf("setChannelAttributes", 0, 1), listOf(logged["interface"], logged["result"], logged["errorCode"]))
    }

    @Test
    fun memberCount() {
        val a = newClient(port).apply { loginAs("a") }
        joined(a, "room")
        joined(newClient(port).apply { loginAs("b") }, "room")
        // Counts come per requested id: 2 for the room both clients joined and 0 for a channel
        // nobody joined.
        assertEquals(mapOf("room" to 2, "empty" to 0),
            call<MutableMap<String, Int>> { a.getChannelMemberCount(mutableListOf("room", "empty"), it) }.await())
    }
}
