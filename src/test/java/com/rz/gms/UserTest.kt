/*
 * Checks user attributes, attribute subscriptions and online-status subscriptions. Several clients
 * log into the same server: one changes things and another observes. Each change is awaited with
 * call{}.await() and then read back through the other client's queries or its Events queues. Every
 * assertion relies on the previous step having finished, so the order of calls matters.
 */
package com.rz.gms

import com.rz.gms.user.GMSAttribute
import com.rz.gms.user.GMSAttributeWithState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

/**
 * User attributes and online status, against the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class UserTest : StandInTest() {

    @Test
    fun localUserAttributes() {
        val a = newClient(port).apply { loginAs("a") }
        val b = newClient(port).apply { loginAs("b") }
        // Reads all of a's attributes through the other client b, which shows that the changes
        // reached the server.
        fun readByB() = call<MutableList<GMSAttribute>> { b.getUserAttributes("a", it) }.await()

        call<Void> { a.setLocalUserAttributes(listOf(GMSAttribute("k1", "v1"), GMSAttribute("k2", "v2")), it) }.await()
        call<Void> { a.addOrUpdateLocalUserAttributes(listOf(GMSAttribute("k2", "new"), GMSAttribute("k3", "v3")), it) }.await()
        // The server stores attributes in a LinkedHashMap, and putAll on an existing key keeps its
        // position. k2 keeps second place with its new value and k3 is appended, which gives k1,
        // k2, k3.
        assertEquals(listOf(GMSAttribute("k1", "v1"), GMSAttribute("k2", "new"), GMSAttribute("k3", "v3")), readByB())
        call<Void> { a.deleteLocalUserAttributesByKeys(listOf("k1"), it) }.await()
        // Only keys that exist are returned, in stored order: asking for k3 and k1 after k1 was
        // deleted gives just k3.
        assertEquals(listOf(GMSAttribute("k3", "v3")),
            call<MutableList<GMSAttribute>> { b.getUserAttributesByKeys("a", listOf("k3", "k1"), it) }.await())
        call<Void> { a.clearLocalUserAttributes(it) }.await()
        assertEquals(emptyList<GMSAttribute>(), readByB())

        // An empty key is rejected by the server's badKeys check. The SDK is expected to report
        // code 1 with a message naming the call.
        assertEquals(ErrorInfo(1, "ADD_OR_UPDATE_LOCAL_USER_ATTRIBUTES_ERR_INVALID_ARGUMENT"),
            call<Void> { a.addOrUpdateLocalUserAttributes(listOf(GMSAttribute("", "v")), it) }.awaitFailure())
    }

    @Test
    fun peersUserAttributes() {
        val a = newClient(port).apply { loginAs("a") }
        val bEvents = Events()
        val b = newClient(port, bEvents).apply { loginAs("b") }
        // c sets its attribute before b subscribes to anything. It therefore shows up only in the
        // direct queries further down, never as a push.
        newClient(port).apply { loginAs("c") }.also { c ->
            call<Void> { c.setLocalUserAttributes(listOf(GMSAttribute("ck", "cv")), it) }.await()
        }

        // The server pushes only to users subscribed at the moment of a change, so b subscribes
        // before a makes any changes.
        call<Void> { b.subscribePeersUserAttributes(mutableSetOf("a"), it) }.await()
        call<Void> { a.setLocalUserAttributes(listOf(GMSAttribute("k", "v1")), it) }.await()
        // State 0 marks an added key, 1 a changed value and 2 a removed key. The removal at 292
        // still carries the last value v2.
        assertEquals(mapOf("a" to listOf(GMSAttributeWithState("k", "v1", 0))), bEvents.attributes.next())
        call<Void> { a.addOrUpdateLocalUserAttributes(listOf(GMSAttribute("k", "v2")), it) }.await()
        assertEquals(mapOf("a" to listOf(GMSAttributeWithState("k", "v2", 1))), bEvents.attributes.next())
        call<Void> { a.deleteLocalUserAttributesByKeys(listOf("k"), it) }.await()
        assertEquals(mapOf("a" to listOf(GMSAttributeWithState("k", "v2", 2))), bEvents.attributes.next())

        call<Void> { b.unSubscribePeersUserAttributes(setOf("a"), it) }.await()
        call<Void> { a.setLocalUserAttributes(listOf(GMSAttribute("k", "v3")), it) }.await()
        // Once b has unsubscribed, no push should come. A one-second poll that returns null is the
        // check.
        assertNull(bEvents.attributes.poll(1, TimeUnit.SECONDS))

        // Queries read the current state whether or not b is subscribed, so a shows v3, which was
        // set after unsubscribing.
        assertEquals(mapOf("a" to listOf(GMSAttribute("k", "v3")), "c" to listOf(GMSAttribute("ck", "cv"))),
            call<MutableMap<String, MutableList<GMSAttribute>>> { b.getPeersUserAttributes(setOf("a", "c"), it) }.await())
        // a has no ck key, so a maps to an empty list instead of being left out.
        assertEquals(mapOf("a" to emptyList<GMSAttribute>(), "c" to listOf(GMSAttribute("ck", "cv"))),
            call<MutableMap<String, MutableList<GMSAttribute>>> { b.getPeersUserAttributesByKeys(setOf("a", "c"), setOf("ck"), it) }.await())
    }

    @Test
    fun onlineStatus() {
        val bEvents = Events()
        val b = newClient(port, bEvents).apply { loginAs("b") }
        newClient(port).loginAs("online")
        // "a" has not logged in yet, so it is reported offline while "online" is reported online.
        assertEquals(mapOf("online" to true, "a" to false),
            call<MutableMap<String, Boolean>> { b.queryPeersOnlineStatus(setOf("online", "a"), it) }.await())

        call<Void> { b.subscribePeersOnlineStatus(mutableSetOf("a"), it) }.await()
        call<Void> { b.subscribePeersUserAttributes(mutableSetOf("c"), it) }.await()
        // Option 0 lists the status subscriptions and option 1 the attribute subscriptions. Each
        // holds only the ids b subscribed to for that kind.
        assertEquals(setOf("a"), call<MutableSet<String>> { b.queryPeersBySubscriptionOption(0, it) }.await())
        assertEquals(setOf("c"), call<MutableSet<String>> { b.queryPeersBySubscriptionOption(1, it) }.await())

        val a = newClient(port).apply { loginAs("a") }
        // a logging in pushes status 0 to b; logging out at 319 pushes status 1.
        assertEquals(mapOf("a" to 0), bEvents.status.next())
        call<Void> { a.logout(it) }.await()
        assertEquals(mapOf("a" to 1), bEvents.status.next())

        call<Void> { b.unsubscribePeersOnlineStatus(mutableSetOf("a"), it) }.await()
        a.loginAs("a")
        // After b unsubscribes, a's new login produces no push within one second.
        assertNull(bEvents.status.poll(1, TimeUnit.SECONDS))
    }
}
