// Stand-in for the GMS realtime messaging server (the real server can't be had).
// The SDK tests start it in-process (GmsServer(port).start()/stop()); it can also be run alone via main(port).
// All state lives in memory; every request is answered with an ack (null, {"result": code, ...}).
package com.rz.gms.stubs

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class GmsServer(val port: Int, private val tokenLifetimeMs: Long = 0) {
    companion object {
        const val OK = 0
        const val INVALID_ARGUMENT = 1
        const val NOT_LOGGED_IN = 2
        const val INVALID_TOKEN = 3
        const val PEER_OFFLINE = 4
        const val NOT_IN_CHANNEL = 5
    }

    private class Session(val client: SocketIOClient, var token: String)
    private class Channel {
        val members = LinkedHashSet<String>()
        val attrs = LinkedHashMap<String, String>()
    }

    /** One request: the caller's socket, its uid ("" for login) and the data it sent. */
    private class Req(val client: SocketIOClient, val uid: String, val data: Map<*, *>) {
        fun str(k: String) = data[k]?.toString() ?: ""
        fun flag(k: String) = data[k] == true
        fun list(k: String): List<String> = (data[k] as? List<*>)?.map { it?.toString() ?: "" } ?: emptyList()
        fun attrs(): List<Pair<String, String>> = (data["attributes"] as? List<*>)?.mapNotNull { it as? Map<*, *> }
            ?.map { (it["key"]?.toString() ?: "") to (it["value"]?.toString() ?: "") } ?: emptyList()
        /** True if any key in "attributes" or "keys" is empty. */
        fun badKeys() = attrs().any { it.first.isEmpty() } || list("keys").any { it.isEmpty() }
    }

    private val lock = Any()
    private val sessions = HashMap<String, Session>()                 // uid -> session
    private val clientUid = HashMap<UUID, String>()                   // socket sessionId -> uid
    private val channels = HashMap<String, Channel>()
    private val userAttrs = HashMap<String, LinkedHashMap<String, String>>()
    private val statusSubs = HashMap<String, LinkedHashSet<String>>() // subscriber -> watched uids
    private val attrSubs = HashMap<String, LinkedHashSet<String>>()
    private val offline = HashMap<String, MutableList<Map<String, Any?>>>() // uid -> stored peerMessage pushes
    private val timers = HashMap<String, ScheduledFuture<*>>()
    private val handlers = LinkedHashMap<String, (Req) -> Map<String, Any?>>()

    private var server: SocketIOServer? = null
    private var scheduler: ScheduledExecutorService? = null
    /** Pushes produced while handling a request; sent after its ack. */
    private var pending: MutableList<() -> Unit>? = null

    fun start() {
        check(server == null) { "already started" }
        val config = Configuration().apply {
            hostname = "127.0.0.1"
            port = this@GmsServer.port
            socketConfig.isReuseAddress = true
        }
        val srv = SocketIOServer(config)
        for ((event, handler) in handlers) {
            srv.addEventListener(event, Map::class.java) { client, data, ack ->
                synchronized(lock) {
                    val uid = clientUid[client.sessionId]
                    val pushes = ArrayList<() -> Unit>()
                    pending = pushes
                    val answer = try {
                        if (event != "login" && uid == null) err(NOT_LOGGED_IN)
                        else handler(Req(client, uid ?: "", data ?: emptyMap<String, Any>()))
                    } finally {
                        pending = null
                    }
                    ack.sendAckData(null, answer)
                    pushes.forEach { it() }
                }
            }
        }
        srv.addDisconnectListener { client ->
            synchronized(lock) {
                val uid = clientUid.remove(client.sessionId) ?: return@addDisconnectListener
                if (sessions[uid]?.client === client) endSession(uid)
            }
        }
        scheduler = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "gms-token-timer").apply { isDaemon = true } }
        srv.start()
        server = srv
    }

    fun stop() {
        val srv = server ?: return
        server = null
        synchronized(lock) {
            timers.values.forEach { it.cancel(false) }
            listOf(sessions, clientUid, channels, userAttrs, statusSubs, attrSubs, offline, timers).forEach { it.clear() }
        }
        scheduler?.shutdownNow()
        scheduler = null
        srv.stop()
    }

    // ---- helpers (called with lock held) ----

    private fun ok(vararg extra: Pair<String, Any?>): Map<String, Any?> = mapOf("result" to OK, *extra)
    private fun err(code: Int): Map<String, Any?> = mapOf("result" to code)

    private fun push(client: SocketIOClient, event: String, body: Any) {
        val p = pending
        if (p != null) p += { client.sendEvent(event, body) } else client.sendEvent(event, body)
    }

    private fun pushToUid(uid: String, event: String, body: Any) {
        sessions[uid]?.let { push(it.client, event, body) }
    }

    private fun attrList(attrs: Map<String, String>, keys: Collection<String>? = null) =
        attrs.filterKeys { keys == null || it in keys }.map { (k, v) -> mapOf("key" to k, "value" to v) }

    private fun notifyStatus(uid: String, status: Int) {
        for ((sub, watched) in statusSubs) if (uid in watched) pushToUid(sub, "peersOnlineStatus", mapOf(uid to status))
    }

    /** Forgets uid's session (its socket mapping, channel memberships, timer) and tells its subscribers it is offline. */
    private fun endSession(uid: String) {
        val s = sessions.remove(uid) ?: return
        clientUid.remove(s.client.sessionId)
        channels.values.forEach { it.members.remove(uid) }
        cancelTimer(uid)
        notifyStatus(uid, 1)
    }

    private fun cancelTimer(uid: String) {
        timers.remove(uid)?.cancel(false)
    }

    private fun startTimer(uid: String, client: SocketIOClient) {
        cancelTimer(uid)
        val exec = scheduler ?: return
        if (tokenLifetimeMs <= 0) return
        lateinit var future: ScheduledFuture<*>
        future = exec.schedule({
            synchronized(lock) {
                if (timers[uid] === future) {
                    timers.remove(uid)
                    client.sendEvent("tokenExpired", emptyMap<String, Any>())
                }
            }
        }, tokenLifetimeMs, TimeUnit.MILLISECONDS)
        timers[uid] = future
    }

    private fun on(event: String, handler: (Req) -> Map<String, Any?>) {
        handlers[event] = handler
    }

    private fun channelAttrOp(event: String, change: (LinkedHashMap<String, String>, Req) -> Unit) = on(event) { r ->
        val id = r.str("channelId")
        if (id.isEmpty() || r.badKeys()) return@on err(INVALID_ARGUMENT)
        val ch = channels.getOrPut(id) { Channel() }
        change(ch.attrs, r)
        if (r.flag("enableNotificationToChannelMembers")) {
            val body = mapOf("channelId" to id, "attributes" to attrList(ch.attrs))
            for (m in ch.members) if (m != r.uid) pushToUid(m, "channelAttributesUpdated", body)
        }
        ok()
    }

    private fun userAttrOp(event: String, change: (LinkedHashMap<String, String>, Req) -> Unit) = on(event) { r ->
        if (r.badKeys()) return@on err(INVALID_ARGUMENT)
        val attrs = userAttrs.getOrPut(r.uid) { LinkedHashMap() }
        val before = LinkedHashMap(attrs)
        change(attrs, r)
        val diff = ArrayList<Map<String, Any>>()
        for ((k, v) in attrs) {
            val old = before[k]
            if (old == null) diff += mapOf("key" to k, "value" to v, "state" to 0)
            else if (old != v) diff += mapOf("key" to k, "value" to v, "state" to 1)
        }
        for ((k, v) in before) if (k !in attrs) diff += mapOf("key" to k, "value" to v, "state" to 2)
        if (diff.isNotEmpty()) {
            for ((sub, watched) in attrSubs) if (r.uid in watched) pushToUid(sub, "peersUserAttributes", mapOf(r.uid to diff))
        }
        ok()
    }

    private fun subscriptionOp(event: String, subs: HashMap<String, LinkedHashSet<String>>, add: Boolean) = on(event) { r ->
        val ids = r.list("userIds")
        if (ids.any { it.isEmpty() }) return@on err(INVALID_ARGUMENT)
        val set = subs.getOrPut(r.uid) { LinkedHashSet() }
        if (add) set.addAll(ids) else set.removeAll(ids.toSet())
        ok()
    }

    // ---- requests ----

    init {
        on("login") { r ->
            val uid = r.str("uid")
            val token = r.str("token")
            if (uid.isEmpty()) return@on err(INVALID_ARGUMENT)
            if (token.isEmpty()) return@on err(INVALID_TOKEN)
            // This socket logged in as someone else before: that user goes offline.
            clientUid[r.client.sessionId]?.let { if (it != uid) endSession(it) }
            val old = sessions[uid]
            if (old != null && old.client !== r.client) {
                // Same user on another socket: kick it without an offline notification.
                sessions.remove(uid)
                clientUid.remove(old.client.sessionId)
                cancelTimer(uid)
                old.client.sendEvent("remoteLogin", emptyMap<String, Any>())
                old.client.disconnect()
            }
            sessions[uid] = Session(r.client, token)
            clientUid[r.client.sessionId] = uid
            offline.remove(uid)?.forEach { push(r.client, "peerMessage", it) }
            notifyStatus(uid, 0)
            startTimer(uid, r.client)
            ok()
        }
        on("logout") { r ->
            endSession(r.uid)
            ok()
        }
        on("renewToken") { r ->
            val token = r.str("token")
            if (token.isEmpty()) return@on err(INVALID_TOKEN)
            sessions[r.uid]?.token = token
            startTimer(r.uid, r.client)
            ok()
        }
        on("peerMessage") { r ->
            val peer = r.str("peerId")
            if (peer.isEmpty()) return@on err(INVALID_ARGUMENT)
            val body = mapOf("from" to r.uid, "message" to r.data["message"])
            when {
                sessions.containsKey(peer) -> pushToUid(peer, "peerMessage", body)
                r.flag("enableOfflineMessaging") -> offline.getOrPut(peer) { ArrayList() } += body
                else -> return@on err(PEER_OFFLINE)
            }
            ok()
        }

        // channels
        on("joinChannel") { r ->
            val id = r.str("channelId")
            if (id.isEmpty()) return@on err(INVALID_ARGUMENT)
            channels.getOrPut(id) { Channel() }.members += r.uid
            ok()
        }
        on("leaveChannel") { r ->
            val id = r.str("channelId")
            if (id.isEmpty()) return@on err(INVALID_ARGUMENT)
            if (channels[id]?.members?.remove(r.uid) != true) return@on err(NOT_IN_CHANNEL)
            ok()
        }
        on("channelMessage") { r ->
            val id = r.str("channelId")
            if (id.isEmpty()) return@on err(INVALID_ARGUMENT)
            val ch = channels[id]
            if (ch == null || r.uid !in ch.members) return@on err(NOT_IN_CHANNEL)
            val body = mapOf("channelId" to id, "from" to r.uid, "message" to r.data["message"])
            for (m in ch.members) if (m != r.uid) pushToUid(m, "channelMessage", body)
            ok()
        }
        on("getChannelMembers") { r ->
            val id = r.str("channelId")
            if (id.isEmpty()) return@on err(INVALID_ARGUMENT)
            val ch = channels[id]
            if (ch == null || r.uid !in ch.members) return@on err(NOT_IN_CHANNEL)
            ok("members" to ch.members.toList())
        }
        on("getChannelMemberCount") { r ->
            ok("counts" to r.list("channelIds").associateWith { channels[it]?.members?.size ?: 0 })
        }

        // channel attributes
        channelAttrOp("setChannelAttributes") { attrs, r -> attrs.clear(); attrs.putAll(r.attrs()) }
        channelAttrOp("addOrUpdateChannelAttributes") { attrs, r -> attrs.putAll(r.attrs()) }
        channelAttrOp("deleteChannelAttributesByKeys") { attrs, r -> r.list("keys").forEach { attrs.remove(it) } }
        channelAttrOp("clearChannelAttributes") { attrs, _ -> attrs.clear() }
        on("getChannelAttributes") { r ->
            val id = r.str("channelId")
            if (id.isEmpty()) return@on err(INVALID_ARGUMENT)
            ok("attributes" to attrList(channels[id]?.attrs ?: emptyMap()))
        }
        on("getChannelAttributesByKeys") { r ->
            val id = r.str("channelId")
            if (id.isEmpty()) return@on err(INVALID_ARGUMENT)
            ok("attributes" to attrList(channels[id]?.attrs ?: emptyMap(), r.list("keys").toSet()))
        }

        // user attributes
        userAttrOp("setLocalUserAttributes") { attrs, r -> attrs.clear(); attrs.putAll(r.attrs()) }
        userAttrOp("addOrUpdateLocalUserAttributes") { attrs, r -> attrs.putAll(r.attrs()) }
        userAttrOp("deleteLocalUserAttributesByKeys") { attrs, r -> r.list("keys").forEach { attrs.remove(it) } }
        userAttrOp("clearLocalUserAttributes") { attrs, _ -> attrs.clear() }
        on("getUserAttributes") { r ->
            val id = r.str("userId")
            if (id.isEmpty()) return@on err(INVALID_ARGUMENT)
            ok("attributes" to attrList(userAttrs[id] ?: emptyMap()))
        }
        on("getUserAttributesByKeys") { r ->
            val id = r.str("userId")
            if (id.isEmpty()) return@on err(INVALID_ARGUMENT)
            ok("attributes" to attrList(userAttrs[id] ?: emptyMap(), r.list("keys").toSet()))
        }
        subscriptionOp("subscribePeersUserAttributes", attrSubs, add = true)
        subscriptionOp("unSubscribePeersUserAttributes", attrSubs, add = false)
        on("getPeersUserAttributes") { r ->
            val ids = r.list("userIds")
            if (ids.any { it.isEmpty() }) return@on err(INVALID_ARGUMENT)
            ok("attributes" to ids.associateWith { attrList(userAttrs[it] ?: emptyMap()) })
        }
        on("getPeersUserAttributesByKeys") { r ->
            val ids = r.list("userIds")
            if (ids.any { it.isEmpty() }) return@on err(INVALID_ARGUMENT)
            val keys = r.list("keys").toSet()
            ok("attributes" to ids.associateWith { attrList(userAttrs[it] ?: emptyMap(), keys) })
        }

        // online status
        on("queryPeersOnlineStatus") { r ->
            ok("status" to r.list("userIds").associateWith { sessions.containsKey(it) })
        }
        subscriptionOp("subscribePeersOnlineStatus", statusSubs, add = true)
        subscriptionOp("unsubscribePeersOnlineStatus", statusSubs, add = false)
        on("queryPeersBySubscriptionOption") { r ->
            val subs = when ((r.data["option"] as? Number)?.toInt()) {
                0 -> statusSubs
                1 -> attrSubs
                else -> return@on err(INVALID_ARGUMENT)
            }
            ok("userIds" to (subs[r.uid]?.toList() ?: emptyList()))
        }
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 9090
    GmsServer(port).start()
    println("GMS stand-in server listening on 127.0.0.1:$port")
    Thread.currentThread().join()
}
