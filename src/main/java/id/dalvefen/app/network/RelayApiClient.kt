/*
 * A blocking HTTP client for a message relay server. It covers registration and session recovery,
 * user search, backup of contacts and groups, sending and pulling messages, receipts and stories,
 * uploading mesh gateway packets, and a push WebSocket. Every HTTP URL is built by buildUrl, which
 * switches to query-string routing when the base URL contains relay.php. Every request except the
 * health checks and the WebSocket goes through authed, and POSTs go through postJson, which
 * returns a Result holding the body text or an exception with the HTTP status. The session token
 * is read through tokenProvider and handed out through onTokenMinted after registration or
 * recovery.
 */
package id.dalvefen.app.network

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import id.dalvefen.app.crypto.CryptoManager
import id.dalvefen.app.crypto.LocalIdentity
import id.dalvefen.app.data.local.ContactEntity
import id.dalvefen.app.data.local.GroupEntity
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The base URL and token come from providers that are called on each request, so a changed setting
 * or a newly minted token applies to the next call without building a new client. The defaults
 * send no token and ignore minted ones.
 */
class RelayApiClient(
    private val baseUrlProvider: () -> String,
    private val tokenProvider: () -> String = { "" },
    private val onTokenMinted: (String) -> Unit = {}
) {
    // One OkHttp client serves both the HTTP calls and the WebSocket. A connect that takes longer
    // than 5 s, or a read or write that takes longer than 10 s, raises an exception, which each
    // public method turns into false, null, empty or a failed Result.
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    // Holds at most one push socket: connectWebSocket replaces it and disconnectWebSocket clears
    // it.
    private var activeWebSocket: WebSocket? = null
    private val gson = Gson()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    // Attach the session token (when we have one) to any relay request.
    private fun authed(builder: Request.Builder): Request.Builder {
        // The provider is read on every request, so a token passed to onTokenMinted takes effect
        // on the next call if the provider returns it. A blank token means no header is sent and
        // the request goes out unauthenticated.
        val token = tokenProvider()
        if (token.isNotBlank()) builder.header("X-Banua-Token", token)
        return builder
    }

    private fun buildUrl(path: String): String {
        val baseUrl = baseUrlProvider().trim().trimEnd('/')
        // A relay.php endpoint gets clean path patterns as query-based routing (relay.php?route=...).
        if (!baseUrl.contains("relay.php")) {
            return "$baseUrl$path"
        }

        val questionIndex = path.indexOf('?')
        val actualRoute = if (questionIndex >= 0) path.substring(0, questionIndex) else path
        val queryParams = if (questionIndex >= 0) path.substring(questionIndex + 1) else ""

        return if (queryParams.isBlank()) {
            "$baseUrl?route=$actualRoute"
        } else {
            "$baseUrl?route=$actualRoute&$queryParams"
        }
    }

    // A single unauthenticated GET. It returns true only for a 2xx status, and any exception
    // returns false, including a malformed base URL, a timeout or a refused connection.
    fun probeHealth(): Boolean {
        return try {
            val request = Request.Builder()
                .url(buildUrl("/health"))
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                response.isSuccessful
            }
        } catch (_: Throwable) {
            false
        }
    }

    // Makes two calls in order. A non-2xx /health throws into the catch and reports the relay as
    // unreachable. A non-2xx /stats still counts as reachable but with zero counts. Latency covers
    // both calls together.
    fun checkHealthAndStats(): RelayHealthResult {
        val start = System.currentTimeMillis()
        return try {
            // 1. Ping health endpoint
            val healthReq = Request.Builder()
                .url(buildUrl("/health"))
                .get()
                .build()
            client.newCall(healthReq).execute().use { healthRes ->
                if (!healthRes.isSuccessful) {
                    throw IllegalStateException("HTTP ${healthRes.code} pada /health")
                }
            }

            // 2. Fetch statistics
            val statsReq = authed(Request.Builder())
                .url(buildUrl("/api/v1/stats"))
                .get()
                .build()
            var users = 0
            var pending = 0
            client.newCall(statsReq).execute().use { statsRes ->
                if (statsRes.isSuccessful) {
                    val bodyText = statsRes.body?.string()
                    if (!bodyText.isNullOrBlank()) {
                        // A stats body that is not a JSON object, or a field that is not numeric,
                        // throws here and makes the whole result unreachable, even though /health
                        // succeeded.
                        val stats = gson.fromJson(bodyText, JsonObject::class.java)
                        users = stats.get("registered_users")?.asInt ?: 0
                        pending = stats.get("queued_messages")?.asInt ?: 0
                    }
                }
            }
            // On success the latency is clamped to at least 1 ms, so a reachable result never
            // shows 0. The failure path below does not clamp.
            val pingMs = (System.currentTimeMillis() - start).coerceAtLeast(1L)
            RelayHealthResult(true, pingMs, users, pending)
        } catch (e: Throwable) {
            val pingMs = System.currentTimeMillis() - start
            RelayHealthResult(
                reachable = false,
                latencyMs = pingMs,
                registeredUsers = 0,
                queuedMessages = 0,
                errorMessage = e.message ?: e.javaClass.simpleName
            )
        }
    }

    fun registerUser(
        identity: LocalIdentity,
        fcmToken: String? = null
    ): Boolean {
        // Reduces the Result to a Boolean, dropping both the response body and the error.
        return registerUserResult(identity, fcmToken).isSuccess
    }

    fun registerUserResult(
        identity: LocalIdentity,
        fcmToken: String? = null,
        clearAvatar: Boolean = false
    ): Result<String> {
        // The username is sent as the user ID. With Gson's default settings, map entries whose
        // value is null, such as a missing fcm_token, are left out of the JSON instead of being
        // written as null.
        return postJson(
            "/api/v1/users/register",
            mapOf(
                "user_id" to identity.userId,
                "username" to identity.userId,
                "display_name" to identity.displayName,
                "public_key" to identity.publicKeyB64,
                "mesh_id_hex" to identity.meshIdHex,
                "fcm_token" to fcmToken,
                "avatar_b64" to identity.avatarB64,
                "clear_avatar" to clearAvatar
            )
        ).onSuccess { response ->
            // The register response may carry an auth token for this identity; remember it.
            runCatching {
                // Parsing the token is wrapped in runCatching, so a body without auth_token, or a
                // body that is not JSON, still leaves the registration successful. onSuccess
                // returns the original Result unchanged.
                val obj = gson.fromJson(response, JsonObject::class.java)
                val token = obj?.get("auth_token")?.asString
                if (!token.isNullOrBlank()) onTokenMinted(token)
            }
        }
    }

    fun recoverUserSession(identity: LocalIdentity): Result<String> {
        // Recovery runs three steps that depend on each other: request a challenge, sign it with
        // the identity's private key, then submit the signature. Any failed step returns its
        // failure right away, and onTokenMinted is called only once a non-blank token comes back.
        val challengeResponse = postJson(
            "/api/v1/users/recovery/challenge",
            mapOf("user_id" to identity.userId)
        ).getOrElse { return Result.failure(it) }
        val challenge = runCatching {
            // If the challenge field is missing, get returns null and asString throws. That lands
            // in getOrElse and produces the challenge error.
            gson.fromJson(challengeResponse, JsonObject::class.java).get("challenge").asString
        }.getOrElse {
            return Result.failure(IllegalStateException("Tantangan pemulihan Relay tidak valid"))
        }
        val signature = runCatching {
            CryptoManager.signRelayRecoveryChallenge(identity.userId, challenge, identity.privateKeyB64)
        }.getOrElse { return Result.failure(it) }
        val completeResponse = postJson(
            "/api/v1/users/recovery/complete",
            mapOf(
                "user_id" to identity.userId,
                "challenge" to challenge,
                "signature_b64" to signature
            )
        ).getOrElse { return Result.failure(it) }
        val token = runCatching {
            // A missing or non-JSON token falls back to an empty string, so the blank check below
            // handles every case where no token is received.
            gson.fromJson(completeResponse, JsonObject::class.java).get("auth_token")?.asString.orEmpty()
        }.getOrDefault("")
        if (token.isBlank()) {
            return Result.failure(IllegalStateException("Relay tidak memberikan sesi pemulihan"))
        }
        onTokenMinted(token)
        return Result.success(token)
    }

    /** Search the relay directory for a user; null when none is found or the request fails. */
    fun searchUser(query: String): RemoteUserDto? = searchUserResult(query).getOrNull()

    fun searchUserResult(query: String): Result<RemoteUserDto?> {
        // URLEncoder does form encoding, so a query of "a b" is sent as "a+b".
        val url = buildUrl("/api/v1/users/search?q=" + URLEncoder.encode(query, "UTF-8"))
        val request = authed(Request.Builder())
            .url(url)
            .get()
            .build()
        return runCatching {
            client.newCall(request).execute().use { response ->
            if (response.code == 404) return@use null
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
            val bodyText = response.body?.string() ?: return@use null
            val json = gson.fromJson(bodyText, JsonObject::class.java)
            val user = json.getAsJsonObject("user") ?: return@use null
            // user_id, display_name and public_key are required, and a missing one throws, making
            // the Result a failure. username falls back to user_id, and the mesh ID and avatar
            // fall back to empty strings.
            RemoteUserDto(
                userId = user.get("user_id").asString,
                username = user.get("username")?.asString ?: user.get("user_id").asString,
                displayName = user.get("display_name").asString,
                publicKey = user.get("public_key").asString,
                meshIdHex = user.get("mesh_id_hex")?.asString ?: "",
                avatarB64 = user.get("avatar_b64")?.asString ?: "",
            )
            }
        }
    }

    /** Upload local contacts + groups to the server-side backup for this identity. */
    fun pushContacts(
        ownerId: String,
        contacts: List<ContactEntity>,
        groups: List<GroupEntity>,
        replace: Boolean
    ): Result<String> {
        // The map keys match the ones pullContacts reads back, so a pushed backup round-trips.
        // Note that contact_id comes from the contact's userId. The replace flag is passed to the
        // relay unchanged.
        return postJson(
            "/api/v1/contacts/push",
            mapOf(
                "owner_id" to ownerId,
                "replace" to replace,
                "contacts" to contacts.map {
                    mapOf(
                        "contact_id" to it.userId,
                        "username" to it.username,
                        "display_name" to it.displayName,
                        "public_key" to it.publicKeyB64,
                        "mesh_id_hex" to it.meshIdHex,
                        "avatar_b64" to it.avatarB64,
                        "allow_auto_location" to it.allowAutoLocation,
                        "added_at" to it.addedAt,
                    )
                },
                "groups" to groups.map {
                    mapOf(
                        "group_id" to it.groupId,
                        "name" to it.name,
                        "mesh_group_hex" to it.meshGroupHex,
                        "member_ids_csv" to it.memberIdsCsv,
                        "created_at" to it.createdAt,
                    )
                },
            )
        )
    }

    /** Fetch this identity's backed-up contacts + groups. */
    fun pullContacts(ownerId: String): Result<ContactsSnapshotDto> {
        val url = buildUrl("/api/v1/contacts/pull?owner_id=" + URLEncoder.encode(ownerId, "UTF-8"))
        val request = authed(Request.Builder())
            .url(url)
            .get()
            .build()
        return runCatching {
            // A non-2xx status makes the Result a failure. A missing or empty body gives an empty
            // snapshot, because Gson returns null for empty input.
            client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
            val bodyText = response.body?.string() ?: return@use ContactsSnapshotDto()
            val json = gson.fromJson(bodyText, JsonObject::class.java) ?: return@use ContactsSnapshotDto()

            // This parser is shared by the contacts and incoming_contacts arrays. Each entry is
            // parsed inside its own runCatching, so an entry without contact_id or public_key is
            // skipped while the rest are kept. A missing array gives an empty list.
            fun parseContacts(arr: JsonArray?): List<RemoteContactDto> = arr?.mapNotNull {
                runCatching {
                    val obj = it.asJsonObject
                    RemoteContactDto(
                        contactId = obj.get("contact_id").asString,
                        username = obj.get("username")?.asString ?: "",
                        displayName = obj.get("display_name")?.asString ?: "",
                        publicKey = obj.get("public_key").asString,
                        meshIdHex = obj.get("mesh_id_hex")?.asString ?: "",
                        avatarB64 = obj.get("avatar_b64")?.asString ?: "",
                        allowAutoLocation = obj.get("allow_auto_location")?.asBoolean ?: false,
                        addedAt = obj.get("added_at")?.asLong ?: 0L,
                    )
                }.getOrNull()
            } ?: emptyList()

            val contacts = parseContacts(json.getAsJsonArray("contacts"))
            val incoming = parseContacts(json.getAsJsonArray("incoming_contacts"))

            // Groups follow the same per-entry rule. group_id and name are required, and the other
            // fields default to empty strings or 0.
            val groups = json.getAsJsonArray("groups")?.mapNotNull {
                runCatching {
                    val obj = it.asJsonObject
                    RemoteGroupDto(
                        groupId = obj.get("group_id").asString,
                        name = obj.get("name").asString,
                        meshGroupHex = obj.get("mesh_group_hex")?.asString ?: "",
                        memberIdsCsv = obj.get("member_ids_csv")?.asString ?: "",
                        createdAt = obj.get("created_at")?.asLong ?: 0L,
                    )
                }.getOrNull()
            } ?: emptyList()

            ContactsSnapshotDto(
                contacts = contacts,
                incomingContacts = incoming,
                groups = groups
            )
            }
        }
    }

    fun sendEphemeralMessage(
        msgId: String,
        senderId: String,
        targetId: String,
        ciphertextB64: String,
        kind: String,
        groupId: String? = null,
        mediaBytes: ByteArray? = null,
        mediaMime: String? = null
    ): Boolean {
        // The size check is outside postJson, so an oversized media array throws
        // IllegalArgumentException to the caller instead of returning false. Any other failure
        // returns false.
        val body = mutableMapOf<String, Any?>(
            "msg_id" to msgId,
            "sender_id" to senderId,
            "target_id" to targetId,
            "ciphertext_b64" to ciphertextB64,
            "kind" to kind,
            "group_id" to groupId
        )
        if (mediaBytes != null) {
            if (mediaBytes.size > ImageCompressor.MAX_IMAGE_BYTES) {
                throw IllegalArgumentException("Compressed image exceeds 800 KB")
            }
            body["media_b64"] = CryptoManager.encodeBase64(mediaBytes)
            // Media without an explicit MIME type is labelled image/jpeg.
            body["media_mime"] = mediaMime ?: "image/jpeg"
        }
        return postJson("/api/v1/messages/send", body).isSuccess
    }

    fun pullMessages(userId: String): List<PulledMessageDto> {
        // Discards the delivery IDs and read receipts that came with the same pull.
        return pullMessagesAndReceipts(userId).messages
    }

    fun pullMessagesAndReceipts(userId: String): PullMessagesResponse {
        val url = buildUrl("/api/v1/messages/pull?user_id=" + URLEncoder.encode(userId, "UTF-8"))
        val request = authed(Request.Builder())
            .url(url)
            .get()
            .build()
        return runCatching {
            // The bare return statements inside use exit the whole function, and use still closes
            // the response first. A non-2xx status, a missing body or any parse exception all give
            // an empty response.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return PullMessagesResponse()
                }
                val bodyText = response.body?.string() ?: return PullMessagesResponse()
                val json = gson.fromJson(bodyText, JsonObject::class.java)
                
                // Messages are parsed with map, not mapNotNull, so one message missing a required
                // field throws. That empties the whole response, including the receipts. Optional
                // fields become null whether they are absent or JSON null.
                val messages = json.getAsJsonArray("messages")?.map { element ->
                    val obj = element.asJsonObject
                    PulledMessageDto(
                        msgId = obj.get("msg_id").asString,
                        senderId = obj.get("sender_id").asString,
                        targetId = obj.get("target_id").asString,
                        groupId = obj.get("group_id")?.let { if (it.isJsonNull) null else it.asString },
                        kind = obj.get("kind").asString,
                        ciphertextB64 = obj.get("ciphertext_b64").asString,
                        mediaB64 = obj.get("media_b64")?.let { if (it.isJsonNull) null else it.asString },
                        mediaMime = obj.get("media_mime")?.let { if (it.isJsonNull) null else it.asString },
                        createdAt = obj.get("created_at").asDouble
                    )
                } ?: emptyList()

                val deliveredIds = json.getAsJsonArray("delivered_msg_ids")?.map { it.asString } ?: emptyList()
                
                // Unlike messages, each read receipt is parsed separately, and a malformed one is
                // simply dropped.
                val readReceipts = json.getAsJsonArray("read_receipts")?.mapNotNull { element ->
                    runCatching {
                        val obj = element.asJsonObject
                        ReadReceiptDto(
                            msgId = obj.get("msg_id").asString,
                            readerId = obj.get("reader_id").asString
                        )
                    }.getOrNull()
                } ?: emptyList()

                PullMessagesResponse(messages, deliveredIds, readReceipts)
            }
        }.getOrElse {
            PullMessagesResponse()
        }
    }

    fun sendDeliveryAck(userId: String, msgIds: List<String>): Boolean {
        // An empty list returns true without any network call. The three ack and receipt methods
        // below follow the same rule and body shape, differing only in the endpoint.
        if (msgIds.isEmpty()) return true
        return postJson(
            "/api/v1/messages/ack",
            mapOf("user_id" to userId, "msg_ids" to msgIds)
        ).isSuccess
    }

    fun ackDeliveryReceipts(userId: String, msgIds: List<String>): Boolean {
        if (msgIds.isEmpty()) return true
        return postJson(
            "/api/v1/messages/receipts/ack",
            mapOf("user_id" to userId, "msg_ids" to msgIds)
        ).isSuccess
    }

    fun sendReadReceipts(userId: String, msgIds: List<String>): Boolean {
        if (msgIds.isEmpty()) return true
        return postJson(
            "/api/v1/messages/read",
            mapOf("user_id" to userId, "msg_ids" to msgIds)
        ).isSuccess
    }

    fun ackReadReceipts(userId: String, msgIds: List<String>): Boolean {
        if (msgIds.isEmpty()) return true
        return postJson(
            "/api/v1/messages/read/ack",
            mapOf("user_id" to userId, "msg_ids" to msgIds)
        ).isSuccess
    }

    fun postStory(
        storyId: String,
        senderId: String,
        targetIds: List<String>,
        ciphertextB64: String,
        mediaBytes: ByteArray? = null
    ): Boolean {
        // One story is posted to several targets at once. The media size rule is the same as for
        // messages, but the MIME type is always image/jpeg.
        val body = mutableMapOf<String, Any?>(
            "story_id" to storyId,
            "sender_id" to senderId,
            "target_ids" to targetIds,
            "ciphertext_b64" to ciphertextB64
        )
        if (mediaBytes != null) {
            if (mediaBytes.size > ImageCompressor.MAX_IMAGE_BYTES) {
                throw IllegalArgumentException("Story image exceeds 800 KB")
            }
            body["media_b64"] = CryptoManager.encodeBase64(mediaBytes)
            body["media_mime"] = "image/jpeg"
        }
        return postJson("/api/v1/stories/post", body).isSuccess
    }

    fun pullStories(userId: String): List<PulledStoryDto> {
        val url = buildUrl("/api/v1/stories/pull?user_id=" + URLEncoder.encode(userId, "UTF-8"))
        val request = authed(Request.Builder())
            .url(url)
            .get()
            .build()
        return runCatching {
            // Parsed like pulled messages: a non-2xx status, a missing body or any malformed story
            // gives an empty list instead of a partial one.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return emptyList()
                val bodyText = response.body?.string() ?: return emptyList()
                val json = gson.fromJson(bodyText, JsonObject::class.java)
                json.getAsJsonArray("stories")?.map { element ->
                    val obj = element.asJsonObject
                    PulledStoryDto(
                        storyId = obj.get("story_id").asString,
                        senderId = obj.get("sender_id").asString,
                        ciphertextB64 = obj.get("ciphertext_b64").asString,
                        mediaB64 = obj.get("media_b64")?.let { if (it.isJsonNull) null else it.asString },
                        mediaMime = obj.get("media_mime")?.let { if (it.isJsonNull) null else it.asString },
                        createdAt = obj.get("created_at").asDouble
                    )
                } ?: emptyList()
            }
        }.getOrElse {
            emptyList()
        }
    }

    fun ackStory(userId: String, storyId: String): Boolean {
        // Acknowledges one story per call, with no batching.
        return postJson(
            "/api/v1/stories/ack",
            mapOf("user_id" to userId, "story_id" to storyId)
        ).isSuccess
    }

    fun uploadGatewayMeshPacket(rawPacket: ByteArray, gatewayId: String): Boolean {
        // The raw packet is sent as base64 in JSON, together with the ID of the gateway that
        // relayed it.
        return postJson(
            "/api/v1/mesh/gateway",
            mapOf(
                "packet_b64" to CryptoManager.encodeBase64(rawPacket),
                "gateway_id" to gatewayId
            )
        ).isSuccess
    }

    @Throws(UnsupportedEncodingException::class)
    fun connectWebSocket(userId: String, onPushEvent: (String) -> Unit) {
        // Any previous socket is closed with normal code 1000 before the new one opens, so at most
        // one push connection stays referenced.
        activeWebSocket?.close(1000, "Reconnecting")
        val baseClean = baseUrlProvider().trimEnd('/').removeSuffix("/relay.php").replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")
        val wsUrl = "$baseClean/ws?user_id=${URLEncoder.encode(userId, "UTF-8")}"
        val request = Request.Builder().url(wsUrl).build()
        // newWebSocket connects asynchronously. Only text frames reach onPushEvent; binary frames,
        // connection failures and closes are not overridden and go unreported.
        activeWebSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                onPushEvent(text)
            }
        })
    }

    fun disconnectWebSocket() {
        // Clearing the field after closing makes a repeated disconnect a no-op.
        activeWebSocket?.close(1000, "Offline mode")
        activeWebSocket = null
    }

    private fun postJson(path: String, body: Any): Result<String> {
        // Every exception, including network errors and serialization errors, is captured in the
        // returned Result rather than thrown.
        return runCatching {
            val json = gson.toJson(body)
            val request = authed(Request.Builder())
                .url(buildUrl(path))
                .post(json.toRequestBody(jsonMediaType))
                .build()
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    val retryAfter = response.header("Retry-After")?.let { " Retry-After: $it" }.orEmpty()
                    // Produces messages such as "HTTP 429 [/api/v1/messages/send] Retry-After: 30:
                    // slow down". The body text is cut to 300 characters, and the Retry-After part
                    // appears only when the header is present.
                    throw IllegalStateException("HTTP ${response.code} [$path]$retryAfter${if (text.isBlank()) "" else ": ${text.take(300)}"}")
                }
                // A successful response with no body yields an empty string, not a failure.
                text
            }
        }
    }
}
