package cn.fenririx.compend.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.ceil
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Stands in for the product's own server (ProductRegistry's apiBaseUrl) that ServerApi talks to, which
 * can't be had here: guest sessions, e-mail sign-in with a 6-digit code (printed on the console in place
 * of the e-mail, readable through codeFor), the token wallet, and the vision model behind /api/ai/chat,
 * replaced by a plain reader of the prompt and the JPEG (size and main colour). It listens on a free
 * port of the loopback address and keeps everything in memory. Point the app at it with the system
 * property compend.apiBaseUrl = start().
 */
class StubServer(
    /** Balance of every new account, guest or registered. */
    private val startBalance: Long = 20_000,
    private val codeLifetimeSeconds: Long = 600,
) {
    private class Account(val key: String, val email: String?, val password: String?, val nickname: String?, var balance: Long)

    private class Challenge(
        val id: String,
        val register: Boolean,
        val email: String,
        val password: String,
        val nickname: String?,
        val code: String,
        val expiresAt: Instant,
    )

    private class Refusal(val status: Int, message: String) : Exception(message)

    private val accounts = mutableListOf<Account>()
    private val guestsByDevice = HashMap<String, Account>()
    private val accountsByToken = HashMap<String, Account>()
    private val challenges = HashMap<String, Challenge>()
    private val lastCodes = HashMap<String, String>()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val baseUrl: String
        get() = server?.address?.let { address ->
            val host = address.address.let { if (it is Inet6Address) "[${it.hostAddress}]" else it.hostAddress }
            "http://$host:${address.port}"
        } ?: error("StubServer is not started.")

    /** Starts listening on a free port and returns the base URL, e.g. "http://127.0.0.1:41234". */
    fun start(): String {
        if (server == null) {
            executor = Executors.newCachedThreadPool()
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                createContext("/") { exchange -> handle(exchange) }
                setExecutor(this@StubServer.executor)
                start()
            }
            println("[StubServer] listening on $baseUrl")
        }
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** The last verification code sent to this e-mail, or null when none was sent. */
    @Synchronized
    fun codeFor(email: String): String? = lastCodes[email.trim().lowercase()]

    /** Sets the balance of the accounts matching who (e-mail, accountKey, token or guest deviceId); null sets every account's. */
    @Synchronized
    fun setBalance(balance: Long, who: String? = null) {
        accountsMatching(who).forEach { it.balance = balance }
    }

    /** The balance of the account matching who (e-mail, accountKey, token or guest deviceId), or null. */
    @Synchronized
    fun balanceOf(who: String): Long? = accountsMatching(who).firstOrNull()?.balance

    private fun accountsMatching(who: String?): List<Account> {
        if (who == null) return accounts.toList()
        val byToken = accountsByToken[who] ?: guestsByDevice[who]
        return accounts.filter { it === byToken || it.key == who || it.email == who.trim().lowercase() }
    }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            val text = exchange.requestBody.readBytes().decodeToString()
            val request = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            200 to route(exchange.requestMethod, exchange.requestURI.path, token, request)
        } catch (refusal: Refusal) {
            refusal.status to message(refusal.message.orEmpty())
        } catch (throwable: Exception) {
            400 to message("Bad request: ${throwable.message}")
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @Synchronized
    private fun route(method: String, path: String, token: String?, request: JsonObject): JsonObject = when ("$method $path") {
        "POST /api/auth/guest" -> guest(request.text("deviceId"))
        "POST /api/auth/register/start" -> startChallenge(request, register = true)
        "POST /api/auth/login/start" -> startChallenge(request, register = false)
        "POST /api/auth/register/verify" -> verify(request, register = true)
        "POST /api/auth/login/verify" -> verify(request, register = false)
        "GET /api/auth/me" -> sessionJson(null, authorized(token))
        "GET /api/wallet" -> buildJsonObject { put("wallet", walletJson(authorized(token))) }
        "POST /api/ai/chat" -> chat(authorized(token), request)
        else -> throw Refusal(404, "No such endpoint: $method $path")
    }

    private fun guest(deviceId: String?): JsonObject {
        val account = deviceId?.let { guestsByDevice[it] } ?: newAccount(null, null, null).also { account ->
            deviceId?.let { guestsByDevice[it] = account }
        }
        return sessionJson(newToken(account), account)
    }

    private fun startChallenge(request: JsonObject, register: Boolean): JsonObject {
        val email = request.text("email")?.trim()?.lowercase()
        val password = request.text("password")
        if (email.isNullOrBlank() || !email.contains('@') || password.isNullOrEmpty()) {
            throw Refusal(400, "A valid email and a password are required.")
        }
        val account = accounts.firstOrNull { it.email == email }
        if (register && account != null) throw Refusal(409, "This email is already registered.")
        if (!register && (account == null || account.password != password)) throw Refusal(400, "Wrong email or password.")
        challenges.values.removeAll { it.email == email && it.register == register }
        val code = "%06d".format(random.nextInt(1_000_000))
        val challenge = Challenge(
            id = UUID.randomUUID().toString(),
            register = register,
            email = email,
            password = password,
            nickname = request.text("nickname")?.trim()?.takeIf { it.isNotBlank() },
            code = code,
            expiresAt = Instant.now().plusSeconds(codeLifetimeSeconds),
        )
        challenges[challenge.id] = challenge
        lastCodes[email] = code
        println("[StubServer] ${if (register) "registration" else "sign-in"} code for $email: $code")
        return buildJsonObject {
            put("challengeId", challenge.id)
            put("expiresAt", challenge.expiresAt.toString())
            put("resendAfterSeconds", 60)
        }
    }

    private fun verify(request: JsonObject, register: Boolean): JsonObject {
        val challenge = challenges[request.text("challengeId")]?.takeIf { it.register == register }
            ?: throw Refusal(400, "The verification code has expired, please request a new one.")
        if (Instant.now().isAfter(challenge.expiresAt)) {
            challenges.remove(challenge.id)
            throw Refusal(400, "The verification code has expired, please request a new one.")
        }
        if (request.text("code")?.trim() != challenge.code) throw Refusal(400, "The verification code is wrong.")
        challenges.remove(challenge.id)
        val existing = accounts.firstOrNull { it.email == challenge.email }
        val account = if (register) {
            if (existing != null) throw Refusal(409, "This email is already registered.")
            newAccount(challenge.email, challenge.password, challenge.nickname)
        } else {
            existing ?: throw Refusal(400, "Wrong email or password.")
        }
        return sessionJson(newToken(account), account)
    }

    private fun chat(account: Account, request: JsonObject): JsonObject {
        val prompt = request.text("qwenTaskPrompt") ?: throw Refusal(400, "qwenTaskPrompt is required.")
        val imageUrl = (request["qwenVisionImages"] as? JsonArray)?.firstOrNull()?.let { (it as? JsonPrimitive)?.content }
            ?: throw Refusal(400, "qwenVisionImages needs one image.")
        val image = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(imageUrl.substringAfter("base64,"))))
            ?: throw Refusal(400, "The image is not a readable JPEG.")
        val english = Regex("当前用户语言：([^。\\n]+)").find(prompt)?.groupValues?.get(1)?.trim() == "English"
        val onlyAttributes = request.text("qwenTaskType") == "extra_attributes"
        val attributeNames = numberedList(prompt, if (onlyAttributes) "只生成以下" else "attribute_name 必须按下列顺序逐字匹配")

        // Main colour: the nearest palette colour of most sampled pixels.
        val step = maxOf(1, maxOf(image.width, image.height) / 100)
        val counts = IntArray(PALETTE.size)
        for (y in 0 until image.height step step) for (x in 0 until image.width step step) {
            val rgb = image.getRGB(x, y)
            counts[PALETTE.indices.minBy { PALETTE[it].distance(rgb shr 16 and 255, rgb shr 8 and 255, rgb and 255) }]++
        }
        val main = PALETTE[counts.indices.maxBy { counts[it] }]
        val share = counts.max() * 100 / counts.sum()
        val colour = if (english) main.en else main.zh
        val size = "${image.width}×${image.height}"
        val shape = when {
            image.width > image.height * 11 / 10 -> if (english) "landscape" else "横幅"
            image.height > image.width * 11 / 10 -> if (english) "portrait" else "竖幅"
            else -> if (english) "square" else "方形"
        }

        val fixedName = (if (english) Regex("User fixed the name as \"(.*)\"\\. You must keep it exactly in name\\.")
        else Regex("用户已指定名称为“(.*)”，name 必须严格使用该名称")).find(prompt)?.groupValues?.get(1)
        val contextName = Regex("entry_name: (.*)").find(prompt)?.groupValues?.get(1)?.trim()?.takeIf { it != "Unknown" }
        val name = fixedName ?: contextName ?: if (english) "${main.en.replaceFirstChar { it.uppercase() }} object" else "${main.zh}物体"
        val summary = if (english) {
            "$name, seen in a $size $shape photo where $colour covers about $share% of the frame. " +
                "This offline stand-in reads only colours and proportions, so what exactly it is stays uncertain; " +
                "the guess rests on the dominant $colour and the picture's shape."
        } else {
            "${name}：画面为 $size 的${shape}照片，${colour}约占画面的 $share%。本地替身服务只能辨认颜色与比例，" +
                "无法确定具体种类或型号，以上判断依据主色与画面形状，存在不确定。"
        }
        val attributes = buildJsonArray {
            attributeNames.forEach { attribute ->
                add(buildJsonObject {
                    put("attribute_name", attribute)
                    put("value", if (english) "$attribute of $name: uncertain; judged only from the visible $colour ($share%) of the $size photo."
                    else "${name}的${attribute}不确定：仅依据 $size 照片中约 $share% 的${colour}判断。")
                })
            }
        }
        val content = buildJsonObject {
            if (!onlyAttributes) {
                put("name", name)
                put("summary", summary)
            }
            if (onlyAttributes || attributeNames.isNotEmpty()) put("extra_attributes", attributes)
        }.toString()

        val charge = (ceil(prompt.length / 4.0) + ceil(content.length / 4.0)).toLong()
        if (account.balance < charge) {
            throw Refusal(402, if (english) "Insufficient token balance (need $charge, have ${account.balance})."
            else "Token 余额不足（需要 $charge，当前 ${account.balance}）。")
        }
        account.balance -= charge
        return buildJsonObject {
            put("content", content)
            put("wallet", walletJson(account))
        }
    }

    /** The "1. name", "2. name"... lines that follow the line containing marker, exactly as spelled. */
    private fun numberedList(prompt: String, marker: String): List<String> {
        val lines = prompt.lines()
        val start = lines.indexOfLast { it.contains(marker) }.takeIf { it >= 0 } ?: return emptyList()
        return lines.drop(start + 1).map { it.trimStart() }
            .withIndex()
            .takeWhile { (index, line) -> line.startsWith("${index + 1}. ") }
            .map { (index, line) -> line.removePrefix("${index + 1}. ") }
    }

    private fun authorized(token: String?): Account =
        token?.let { accountsByToken[it] } ?: throw Refusal(401, "Not signed in or the session has expired.")

    private fun newAccount(email: String?, password: String?, nickname: String?): Account =
        Account("acct-" + UUID.randomUUID().toString().take(8), email, password, nickname, startBalance).also { accounts += it }

    private fun newToken(account: Account): String = UUID.randomUUID().toString().also { accountsByToken[it] = account }

    private fun sessionJson(token: String?, account: Account): JsonObject = buildJsonObject {
        token?.let { put("token", it) }
        account.email?.let { email ->
            put("user", buildJsonObject {
                put("email", email)
                account.nickname?.let { put("nickname", it) }
            })
        }
        put("wallet", walletJson(account))
        put("sessionType", if (account.email == null) "guest" else "user")
    }

    private fun walletJson(account: Account): JsonObject = buildJsonObject {
        put("balance", account.balance)
        put("accountKey", account.key)
    }

    private fun message(text: String): JsonObject = buildJsonObject { put("message", text) }

    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private class NamedColour(val en: String, val zh: String, val r: Int, val g: Int, val b: Int) {
        fun distance(red: Int, green: Int, blue: Int) = (r - red) * (r - red) + (g - green) * (g - green) + (b - blue) * (b - blue)
    }

    private companion object {
        val PALETTE = listOf(
            NamedColour("black", "黑色", 20, 20, 20),
            NamedColour("white", "白色", 240, 240, 240),
            NamedColour("grey", "灰色", 128, 128, 128),
            NamedColour("red", "红色", 200, 30, 30),
            NamedColour("orange", "橙色", 240, 140, 20),
            NamedColour("yellow", "黄色", 240, 220, 40),
            NamedColour("green", "绿色", 40, 160, 60),
            NamedColour("cyan", "青色", 40, 200, 200),
            NamedColour("blue", "蓝色", 30, 70, 200),
            NamedColour("purple", "紫色", 130, 50, 170),
            NamedColour("pink", "粉色", 240, 150, 190),
            NamedColour("brown", "棕色", 120, 75, 35),
        )
    }
}
