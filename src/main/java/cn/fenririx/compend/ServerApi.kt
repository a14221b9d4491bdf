/*
 * Wraps the app's HTTP backend: each public suspend method moves to the IO dispatcher, builds a
 * JSON body, sends it through the private request helper, and maps the JSON reply into a
 * SessionSnapshot, StartLoginResult or GenerationPayload. The two start methods either return a
 * session at once or return a challenge; that challenge's id is later passed with a code to the
 * matching verify method. All calls share one OkHttpClient and one base URL. Non-2xx replies
 * surface as ApiException, while a missing required key surfaces as JSONException from getString
 * or getJSONObject.
 */
package cn.fenririx.compend

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class ServerApi(private val baseUrl: String) {
    /**
     * The 90-second read and write limits apply to every call made through this client, including
     * the image upload in generateCompendiumCard.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .build()

    /**
     * In org.json, putting a null value removes the key, so a null deviceId sends an empty object;
     * token and wallet are required in the reply.
     */
    suspend fun guest(deviceId: String?): SessionSnapshot = withContext(Dispatchers.IO) {
        val json = JSONObject().put("deviceId", deviceId)
        val response = request("/api/auth/guest", "POST", null, json)
        val token = response.getString("token")
        val wallet = response.getJSONObject("wallet")
        SessionSnapshot(
            token = token,
            email = null,
            nickname = null,
            balance = wallet.optLong("balance"),
            accountKey = wallet.optString("accountKey"),
            isGuest = true
        )
    }

    suspend fun register(email: String?, password: String?, nickname: String?): SessionSnapshot = withContext(Dispatchers.IO) {
        val json = JSONObject()
            .put("email", email)
            .put("password", password)

        // A blank or whitespace-only nickname leaves the key out rather than sending an empty
        // string.
        if (!nickname.isNullOrBlank()) {
            json.put("nickname", nickname)
        }

        val response = request("/api/auth/register", "POST", null, json)
        // The typed email is the fallback, so the snapshot keeps it when the reply has no
        // non-blank user.email.
        sessionFromAuthJson(response, email, fallbackIsGuest = false)
    }

    suspend fun startRegister(email: String?, password: String?, nickname: String?): StartLoginResult = withContext(Dispatchers.IO) {
        val json = JSONObject()
            .put("email", email)
            .put("password", password)

        if (!nickname.isNullOrBlank()) {
            json.put("nickname", nickname)
        }

        val response = request("/api/auth/register/start", "POST", null, json)
        val token = response.optString("token")
        // A non-blank token means no code step is needed; otherwise challengeId is required, and
        // resendAfterSeconds defaults to 60 when absent.
        if (token.isNotBlank()) {
            StartLoginResult(immediateSession = sessionFromAuthJson(response, email, fallbackIsGuest = false))
        } else {
            StartLoginResult(
                challenge = AuthChallenge(
                    challengeId = response.getString("challengeId"),
                    email = email,
                    expiresAt = response.optString("expiresAt"),
                    resendAfterSeconds = response.optInt("resendAfterSeconds", 60)
                )
            )
        }
    }

    suspend fun verifyRegister(challengeId: String?, code: String?): SessionSnapshot = withContext(Dispatchers.IO) {
        val json = JSONObject()
            .put("challengeId", challengeId)
            .put("code", code)

        val response = request("/api/auth/register/verify", "POST", null, json)
        // Only the challenge id is known here, so email comes solely from the reply's user object
        // and may be null.
        sessionFromAuthJson(response, fallbackEmail = null, fallbackIsGuest = false)
    }

    suspend fun startLogin(email: String?, password: String?): StartLoginResult = withContext(Dispatchers.IO) {
        val json = JSONObject()
            .put("email", email)
            .put("password", password)

        val response = request("/api/auth/login/start", "POST", null, json)
        val token = response.optString("token")
        if (token.isNotBlank()) {
            StartLoginResult(immediateSession = sessionFromAuthJson(response, email, fallbackIsGuest = false))
        } else {
            StartLoginResult(
                challenge = AuthChallenge(
                    challengeId = response.getString("challengeId"),
                    email = email,
                    expiresAt = response.optString("expiresAt"),
                    resendAfterSeconds = response.optInt("resendAfterSeconds", 60)
                )
            )
        }
    }

    suspend fun verifyLogin(challengeId: String?, code: String?): SessionSnapshot = withContext(Dispatchers.IO) {
        val json = JSONObject()
            .put("challengeId", challengeId)
            .put("code", code)

        val response = request("/api/auth/login/verify", "POST", null, json)
        sessionFromAuthJson(response, fallbackEmail = null, fallbackIsGuest = false)
    }

    /**
     * isGuest is true when sessionType contains "guest" in any case, for example "GUEST_SESSION",
     * or when the user object is missing; wallet is required.
     */
    suspend fun getSession(token: String): SessionSnapshot = withContext(Dispatchers.IO) {
        val response = request("/api/auth/me", "GET", token, null)
        val user = response.optJSONObject("user")
        val wallet = response.getJSONObject("wallet")
        SessionSnapshot(
            token = token,
            email = user?.optString("email")?.ifBlank { null },
            nickname = user?.optString("nickname")?.ifBlank { null },
            balance = wallet.optLong("balance"),
            accountKey = wallet.optString("accountKey"),
            isGuest = response.optString("sessionType").contains("guest", ignoreCase = true) || user == null
        )
    }

    /**
     * Sends an empty object as the body; the result always has null email and nickname and isGuest
     * false, so profile fields must come from getSession.
     */
    suspend fun bootstrap(token: String): SessionSnapshot = withContext(Dispatchers.IO) {
        val response = request("/api/bootstrap", "POST", token, JSONObject())
        val wallet = response.getJSONObject("wallet")
        SessionSnapshot(
            token = token,
            email = null,
            nickname = null,
            balance = wallet.optLong("balance"),
            accountKey = wallet.optString("accountKey"),
            isGuest = false
        )
    }

    suspend fun getWallet(token: String): SessionSnapshot = withContext(Dispatchers.IO) {
        val response = request("/api/wallet", "GET", token, null)
        val wallet = response.getJSONObject("wallet")
        SessionSnapshot(
            token = token,
            email = null,
            nickname = null,
            balance = wallet.optLong("balance"),
            accountKey = wallet.optString("accountKey"),
            isGuest = false
        )
    }

    suspend fun generateCompendiumCard(
        token: String?,
        imageDataUrl: String,
        prompt: String,
        maxTokens: Int,
        taskType: QwenVisionTaskType = QwenVisionTaskType.COMPENDIUM_CARD
    ): GenerationPayload = withContext(Dispatchers.IO) {
        // Asks for the Qwen path only with the other fallback disabled, sending the image as a
        // one-element array holding the data URL.
        val json = JSONObject()
            .put("qwenOnly", true)
            .put("qwenTaskPrompt", prompt)
            .put("qwenTaskType", taskType.rawValue)
            .put("qwenVisionImages", JSONArray().put(imageDataUrl))
            .put("max_tokens", maxTokens)
            .put("allowDeepSeekFallback", false)

        val response = request("/api/ai/chat", "POST", token, json)
        // A reply without a wallet yields balance 0, so a zero here does not prove the account is
        // empty.
        GenerationPayload(
            rawContent = response.optString("content"),
            balance = response.optJSONObject("wallet")?.optLong("balance") ?: 0L
        )
    }

    /**
     * Only token is required. Blank or missing user.email falls back to fallbackEmail, a missing
     * wallet gives balance 0 and accountKey "", and the session counts as guest if sessionType
     * contains "guest" or fallbackIsGuest is set.
     */
    private fun sessionFromAuthJson(response: JSONObject, fallbackEmail: String?, fallbackIsGuest: Boolean): SessionSnapshot {
        val wallet = response.optJSONObject("wallet")
        val user = response.optJSONObject("user")
        return SessionSnapshot(
            token = response.getString("token"),
            email = user?.optString("email")?.ifBlank { null } ?: fallbackEmail,
            nickname = user?.optString("nickname")?.ifBlank { null },
            balance = wallet?.optLong("balance") ?: 0L,
            accountKey = wallet?.optString("accountKey") ?: "",
            isGuest = response.optString("sessionType").contains("guest", ignoreCase = true) || fallbackIsGuest
        )
    }

    private fun request(path: String, method: String, token: String?, body: JSONObject?): JSONObject {
        // Trailing slashes on the base are dropped before the path is appended. For example, a
        // base of "host/" plus "/api/wallet" gives "host/api/wallet" with a single slash.
        val url = baseUrl.trimEnd('/') + path
        val builder = Request.Builder()
            .url(url)
            .header("Accept", "application/json")

        // A null or blank token sends no Authorization header, so generateCompendiumCard with a
        // null token goes out unauthenticated.
        if (!token.isNullOrBlank()) {
            builder.header("Authorization", "Bearer $token")
        }

        // GET carries no body, while every other method always sends JSON, "{}" when body is null.
        if (method == "GET") {
            builder.get()
        } else {
            builder.method(method, (body?.toString() ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType()))
        }

        // execute blocks the calling thread, which is why every caller runs inside Dispatchers.IO;
        // use closes the response after the body is read.
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // A blank body becomes an empty object, so callers expecting keys fail with
            // JSONException. A non-JSON error body such as an HTML error page still becomes an
            // ApiException with its status; a non-JSON success body throws.
            val json = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { if (response.isSuccessful) throw it else JSONObject() }
            if (!response.isSuccessful) {
                // The error text is "message", or else "error", or else "HTTP <code>". For
                // example, a 401 with an empty body gives "HTTP 401".
                throw ApiException(response.code, json.optString("message").ifBlank { json.optString("error") }.ifBlank { "HTTP ${response.code}" })
            }
            return json
        }
    }
}
