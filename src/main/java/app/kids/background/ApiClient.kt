package app.kids.background

import android.content.Context
import json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import app.work2.toRequestBody
import java.util.concurrent.TimeUnit

val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

/** HTTP client of the parent-control backend. */
object ApiClient {
    /** Base address of the backend; runs and tests point it elsewhere with -Ddordelin.api.base=URL. */
    var baseUrl: String = System.getProperty("dordelin.api.base") ?: "https://updates.example/winsysmon/api"

    private val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

    /** Sends [body] as JSON (none for GET) with the agent's api_key; the caller closes the response. */
    fun executeRequest(ctx: Context, method: String, path: String, body: JsonObject?): Response {
        val builder = Request.Builder().url(baseUrl.trimEnd('/') + path)
        KidAgent.getPrefs(ctx).getString("api_key", null)?.let { builder.header("X-Api-Key", it) }
        val requestBody = if (method == "GET" || method == "HEAD") null else (body ?: JsonObject()).toString().toRequestBody()
        return client.newCall(builder.method(method, requestBody).build()).execute()
    }

    fun sendSos(ctx: Context, message: String, latitude: Double?, longitude: Double?, accuracy: Float?, batteryLevel: Int) {
        val body = JsonObject()
            .put(KidAgent.getAgentId(ctx), "agent_id")
            .put(message, "message")
            .put(latitude, "lat")
            .put(longitude, "lon")
            .put(accuracy, "accuracy_m")
            .put(batteryLevel, "battery")
        executeRequest(ctx, "POST", "/sos", body).use { check(it.isSuccessful) { "HTTP ${it.code}" } }
    }
}
