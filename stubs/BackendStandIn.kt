// Stand-in for the parent-control backend (a server that commands devices, not rebuilt here).
// It answers every request the app makes from what it was sent, kept in memory, on this machine
// only, and serves the update check and the update file. The parent's side (tokens, commands,
// limits, rewards, chores, prize codes, messages) is set through its own methods.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

class BackendStandIn : AutoCloseable {
    class Agent(val id: String, val apiKey: String, val accountId: Long, val childId: Long) {
        val commands = ArrayList<JSONObject>()
        var limits = JSONObject()
        var balance = 0
        val chores = JSONArray()
        val messages = JSONArray()
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val ids = AtomicLong(1)
    private val tokens = HashMap<String, Long>()
    private val shortCodes = HashMap<String, String>()
    private val agentsByKey = HashMap<String, Agent>()
    val agents = LinkedHashMap<String, Agent>()
    val rewards = JSONArray()
    val prizeCodes = HashMap<String, Int>()

    /** Every request, as "METHOD /path" with its JSON body (empty for GET). */
    val received = ArrayList<Pair<String, JSONObject>>()
    var latestVersion = "0.10.0"
    var latestVersionCode = 138
    var apk = ByteArray(0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api"

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    override fun close() = server.stop(0)

    /** An enrollment token for a child of [accountId]; the parent hands it over or its short code. */
    @Synchronized
    fun issueToken(accountId: Long = 7, childId: Long = 11): String {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = accountId * 1_000_000 + childId
        shortCodes[token.take(8).uppercase()] = token
        return token
    }

    /** A device the parent has already bound, as a claim makes it. */
    @Synchronized
    fun enroll(accountId: Long = 7, childId: Long = 11): Agent {
        val agent = Agent("agent-${ids.getAndIncrement()}", UUID.randomUUID().toString(), accountId, childId)
        agents[agent.id] = agent
        agentsByKey[agent.apiKey] = agent
        return agent
    }

    fun shortCodeOf(token: String) = shortCodes.entries.first { it.value == token }.key

    @Synchronized
    fun queueCommand(agentId: String, command: JSONObject) { agents.getValue(agentId).commands.add(command) }

    @Synchronized
    fun requests(path: String) = received.filter { it.first.substringBefore('?') == path }.map { it.second }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.removePrefix("/api")
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        received.add("$method $path" to body)
        val agent = exchange.requestHeaders.getFirst("X-Api-Key")?.let { agentsByKey[it] }
        val reply: Pair<Int, Any> = when {
            path == "/agent/claim" -> claim(body)
            path == "/agent/shortcode" ->
                shortCodes[body.optString("code").uppercase()]?.let { 200 to JSONObject().put("token", it) }
                    ?: (404 to error("unknown code"))
            path == "/check_update" -> checkUpdate(query["current_version"].orEmpty())
            path == "/apk" -> 200 to apk
            agent == null -> 401 to error("unknown api key")
            path == "/commands" -> 200 to JSONObject().put("commands", JSONArray(agent.commands).also { agent.commands.clear() })
            path == "/limits" -> 200 to agent.limits
            path == "/stars/my_balance" -> 200 to JSONObject().put("balance", agent.balance).put("rewards", rewards)
            path == "/stars/redeem" -> redeem(agent, body.optLong("reward_id"))
            path == "/chores/my" -> 200 to JSONObject().put("chores", agent.chores)
            path == "/chores/submit" -> submitChore(agent, body)
            path == "/chat/messages" -> 200 to JSONObject().put("messages", agent.messages)
            path == "/chat/send" -> {
                agent.messages.put(JSONObject().put("sender", "child").put("text", body.optString("text")).put("read", true))
                200 to JSONObject().put("ok", true)
            }
            path == "/chat/mark_read" -> {
                for (i in 0 until agent.messages.length()) agent.messages.getJSONObject(i).put("read", true)
                200 to JSONObject().put("ok", true)
            }
            path == "/prize/redeem" -> prizeCodes.remove(body.optString("code"))
                ?.let { 200 to JSONObject().put("minutes", it) } ?: (404 to error("invalid code"))
            path in setOf("/event", "/sos", "/break/completed", "/screenshot") -> 200 to JSONObject().put("ok", true)
            else -> 404 to error("no such path")
        }
        val bytes = (reply.second as? ByteArray) ?: reply.second.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", if (reply.second is ByteArray) "application/octet-stream" else "application/json")
        exchange.sendResponseHeaders(reply.first, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(message: String) = JSONObject().put("error", message)

    private fun claim(body: JSONObject): Pair<Int, Any> {
        val owner = tokens.remove(body.optString("token").lowercase()) ?: return 403 to error("invalid or used token")
        val agent = enroll(owner / 1_000_000, owner % 1_000_000)
        return 200 to JSONObject().put("api_key", agent.apiKey).put("agent_id", agent.id)
            .put("account_id", agent.accountId).put("child_id", agent.childId)
    }

    private fun checkUpdate(current: String): Pair<Int, Any> {
        val newer = compareVersions(latestVersion, current) > 0
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        return 200 to JSONObject().put("has_update", newer).put("latest", latestVersion).put("current", current)
            .put("version_code", latestVersionCode).put("apk_url", "$baseUrl/apk").put("size", apk.size).put("sha256", sha)
    }

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    private fun redeem(agent: Agent, rewardId: Long): Pair<Int, Any> {
        val reward = (0 until rewards.length()).map { rewards.getJSONObject(it) }.firstOrNull { it.optLong("id") == rewardId }
            ?: return 404 to error("no such reward")
        val cost = reward.optInt("cost_stars")
        if (agent.balance < cost) return 409 to error("insufficient stars")
        agent.balance -= cost
        return 200 to JSONObject().put("balance", agent.balance)
    }

    private fun submitChore(agent: Agent, body: JSONObject): Pair<Int, Any> {
        val chore = (0 until agent.chores.length()).map { agent.chores.getJSONObject(it) }
            .firstOrNull { it.optLong("id") == body.optLong("chore_id") } ?: return 404 to error("no such chore")
        if (chore.optInt("needs_photo") == 1 && !body.has("photo_jpeg_b64")) return 400 to error("photo required")
        chore.put("my_status", "submitted")
        return 200 to JSONObject().put("ok", true)
    }
}
