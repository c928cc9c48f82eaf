// A small in-memory stand-in for the app's server, written from ApiClient's calls alone,
// for the tests and the start. Each start() begins afresh from seed.json.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Each request is read whole, keyed by method plus path with numeric segments turned into {}, and
 * answered under a lock on the one State. An HttpError becomes its status with a message, and a
 * JSON parse failure becomes 400. Login, register, the factory list, announcements and uploaded
 * files need no token. Every other route looks up X-Auth-Token in tokens, and paths under
 * /api/admin/ also need the ADMIN role. Users, factories, materials, movements, messages and audit
 * entries all take their ids from the one nextId counter.
 */
private val ROLES = setOf("ADMIN", "BUSINESS", "FACTORY")

private class HttpError(val status: Int, message: String) : Exception(message)

private fun fail(status: Int, message: String): Nothing = throw HttpError(status, message)
private fun obj(vararg fields: Pair<String, Any?>) = JSONObject().apply { fields.forEach { put(it.first, it.second ?: JSONObject.NULL) } }
private fun now() = LocalDateTime.now().withNano(0).toString()
private fun BigDecimal.plain(): String = stripTrailingZeros().toPlainString()
private fun JSONArray.objects() = List(length()) { getJSONObject(it) }
private fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)
private fun JSONObject.text(key: String) = str(key)?.trim().orEmpty()
private fun JSONObject.id(key: String): Long? = if (isNull(key)) null else getLong(key)
private fun JSONObject.decimal(key: String) = str(key)?.trim()?.toBigDecimalOrNull()
private fun has(value: String, wanted: String?) = wanted == null || value.contains(wanted, ignoreCase = true)
private fun same(value: Long, wanted: String?) = wanted == null || value.toString() == wanted

private class User(val id: Long) {
    var phone = ""
    var password = ""
    var name = ""
    var role = ""
    var factoryId: Long? = null
    var enabled = true
    fun json() = obj("id" to id, "phone" to phone, "name" to name, "role" to role, "factoryId" to factoryId, "enabled" to enabled)
}

private class Factory(val id: Long) {
    var name = ""
    var code = ""
    var contactName: String? = null
    var contactPhone: String? = null
    fun json() = obj("id" to id, "name" to name, "code" to code, "contactName" to contactName, "contactPhone" to contactPhone)
}

private class Material(val id: Long, val factoryId: Long) {
    var styleNumber = ""
    var color = ""
    var quantity: BigDecimal = BigDecimal.ZERO
    var imageUrl: String? = null
    var styleImageUrl: String? = null
    var status = ""
}

/** A stock movement (owner: its factory) or a message copy (owner: its recipient). */
private class Owned(val ownerId: Long, val json: JSONObject)

private class Blob(val type: String, val bytes: ByteArray)

class StubServer private constructor(seed: JSONObject, port: Int) {
    private val state = State(seed)
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { handle(it) }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes()
        val (status, result) = try {
            200 to synchronized(state) { state.route(ex, body) }
        } catch (e: HttpError) {
            e.status to obj("message" to e.message)
        } catch (e: JSONException) {
            400 to obj("message" to "请求格式不正确")
        }
        val (type, bytes) = when (result) {
            is Blob -> result.type to result.bytes
            is String -> "text/plain" to result.toByteArray()
            else -> "application/json" to result.toString().toByteArray()
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        fun start(port: Int = 0, seed: File = File("stubs/seed.json")) = StubServer(JSONObject(seed.readText()), port)
    }
}

/** The server's data and rules; StubServer calls route() holding its lock. */
private class State(seed: JSONObject) {
    var nextId = 1L
    var registrationCode: String = seed.getString("registrationCode")
    var threshold = seed.optString("inventoryWarningThreshold", "10").toBigDecimal()
    val announcements = seed.getJSONArray("announcements").objects()
    val users = mutableListOf<User>()
    val factories = mutableListOf<Factory>()
    val materials = mutableListOf<Material>()
    val movements = mutableListOf<Owned>()
    val messages = mutableListOf<Owned>()
    val audits = mutableListOf<JSONObject>()
    val tokens = mutableMapOf<String, Long>()
    val applied = mutableMapOf<String, JSONObject>()
    val uploads = mutableMapOf<String, Blob>()

    init {
        seed.getJSONArray("users").objects().forEach { saveUser(it, null, ROLES) }
    }

    fun route(ex: HttpExchange, body: ByteArray): Any {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split("&").map { it.split("=").map { s -> URLDecoder.decode(s, Charsets.UTF_8) } }
            .filter { it.size == 2 && it[1].isNotBlank() }.associate { it[0] to it[1] }
        val b by lazy { JSONObject(body.decodeToString().ifBlank { "{}" }) }
        val segments = path.split("/")
        val pathId = segments.firstNotNullOfOrNull { it.toLongOrNull() }
        val key = ex.requestMethod + " " + segments.joinToString("/") { if (it.toLongOrNull() == null) it else "{}" }
        if (key.startsWith("GET /uploads/")) return uploads[path.removePrefix("/uploads/")] ?: fail(404, "文件不存在")
        when (key) {
            "POST /api/auth/login" -> {
                val user = users.find { it.phone == b.text("phone") && it.password == b.str("password") } ?: fail(401, "手机号或密码错误")
                if (!user.enabled) fail(403, "账号已停用")
                return session(user)
            }
            "POST /api/auth/register" -> {
                if (b.text("registrationCode") != registrationCode) fail(403, "注册码不正确")
                return session(saveUser(b, null, setOf("BUSINESS", "FACTORY")))
            }
            "GET /api/factories" -> return JSONArray(factories.map { it.json() })
            "GET /api/announcements" -> return JSONArray(
                announcements.filter { it.optString("platform") == query["platform"] && it.optBoolean("published", true) }
                    .sortedByDescending { it.optString("createdAt") },
            )
        }
        val token = ex.requestHeaders.getFirst("X-Auth-Token").orEmpty()
        val me = users.find { it.id == tokens[token] && it.enabled } ?: fail(401, "登录已失效")
        if (path.startsWith("/api/admin/") && me.role != "ADMIN") fail(403, "需要管理员权限")
        return when (key) {
            "POST /api/auth/refresh" -> session(me).also { tokens.remove(token) }
            "POST /api/auth/logout" -> JSONObject().also { tokens.remove(token) }
            "GET /api/admin/users" -> JSONArray(users.map { it.json() })
            "POST /api/admin/users" -> saveUser(b, null, ROLES).also { audit(me, "CREATE_USER", "USER", it.name) }.json()
            "PUT /api/admin/users/{}" -> saveUser(b, userAt(pathId), ROLES).also { audit(me, "UPDATE_USER", "USER", it.name) }.json()
            "POST /api/admin/users/{}/disable" -> userAt(pathId).also {
                it.enabled = false
                audit(me, "DISABLE_USER", "USER", it.name)
            }.json()
            "DELETE /api/admin/users/{}/permanent" -> userAt(pathId).also {
                users.remove(it)
                audit(me, "DELETE_USER", "USER", it.name)
            }.json()
            "GET /api/admin/factories" -> JSONArray(factories.map { it.json() })
            "POST /api/admin/factories" -> saveFactory(me, b, null)
            "PUT /api/admin/factories/{}" -> saveFactory(me, b, factoryAt(pathId))
            "DELETE /api/admin/factories/{}" -> factoryAt(pathId).also { f ->
                if (users.any { it.factoryId == f.id } || materials.any { it.factoryId == f.id }) fail(409, "工厂仍有账号或物料")
                factories.remove(f)
                audit(me, "DELETE_FACTORY", "FACTORY", f.name)
            }.json()
            "GET /api/settings/inventory-warning-threshold" -> threshold.plain()
            "PUT /api/admin/settings/inventory-warning-threshold" -> {
                threshold = b.decimal("threshold")?.takeIf { it.signum() >= 0 } ?: fail(400, "阈值不能为负数")
                audit(me, "UPDATE_INVENTORY_WARNING_THRESHOLD", "SETTING", "库存预警阈值 ${threshold.plain()}")
                JSONObject()
            }
            "PUT /api/admin/settings/registration-code" -> {
                registrationCode = b.text("registrationCode").ifEmpty { fail(400, "注册码不能为空") }
                audit(me, "ROTATE_REGISTRATION_CODE", "SETTING", "注册码")
                JSONObject()
            }
            "GET /api/admin/audit-logs" -> JSONArray(audits.reversed().take(query["limit"]?.toIntOrNull()?.coerceAtLeast(0) ?: 100))
            "GET /api/materials" -> listMaterials(me, query)
            "POST /api/materials/batch" -> saveStyle(me, b, null)
            "PUT /api/materials/styles" -> saveStyle(me, b, b.text("originalStyleNumber"))
            "DELETE /api/materials/styles" -> {
                writer(me)
                val rows = visible(me).filter { same(it.factoryId, query["filterFactoryId"]) && it.styleNumber == query["styleNumber"] }
                if (rows.isEmpty()) fail(404, "款式不存在")
                materials.removeAll(rows)
                audit(me, "DELETE_STYLE", "MATERIAL_STYLE", "${factoryName(rows[0].factoryId)} ${rows[0].styleNumber}")
                JSONObject()
            }
            "POST /api/materials/inbound" -> stock(me, b, "IN")
            "POST /api/materials/outbound" -> stock(me, b, "OUT")
            "GET /api/materials/transactions" -> JSONArray(
                movements.filter { me.role != "FACTORY" || it.ownerId == me.factoryId }
                    .filter { same(it.json.getLong("materialId"), query["materialId"]) }.reversed().map { it.json },
            )
            "GET /api/messages" -> JSONArray(messages.filter { it.ownerId == me.id }.reversed().map { it.json })
            "POST /api/messages" -> send(me, b)
            "POST /api/messages/{}/read" ->
                (messages.find { it.ownerId == me.id && it.json.getLong("id") == pathId } ?: fail(404, "消息不存在")).json.put("readStatus", true)
            "GET /api/messages/recipients" -> JSONArray(users.filter { it.enabled && it.role == query["role"] }.map { it.json() })
            "POST /api/files/images" -> upload(ex.requestHeaders.getFirst("Content-Type").orEmpty(), body)
            else -> fail(404, "接口不存在")
        }
    }

    fun session(user: User): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return obj("token" to token, "user" to user.json().apply { remove("enabled") })
    }

    fun audit(me: User, action: String, targetType: String, detail: String) {
        audits += obj(
            "id" to nextId++, "actorNameSnapshot" to me.name, "action" to action, "targetType" to targetType,
            "detail" to detail, "createdAt" to now(),
        )
    }

    fun userAt(id: Long?) = users.find { it.id == id } ?: fail(404, "用户不存在")
    fun factoryAt(id: Long?) = factories.find { it.id == id } ?: fail(404, "工厂不存在")
    fun factoryName(id: Long) = factories.find { it.id == id }?.name.orEmpty()

    fun saveUser(b: JSONObject, user: User?, roles: Set<String>): User {
        val phone = b.text("phone")
        val password = b.str("password")
        val role = b.text("role")
        when {
            !phone.matches(Regex("\\d{11}")) -> fail(400, "手机号须为 11 位数字")
            users.any { it.phone == phone && it !== user } -> fail(409, "手机号已被注册")
            (password?.length ?: if (user == null) 0 else 8) < 8 -> fail(400, "密码至少 8 位")
            b.text("name").isEmpty() -> fail(400, "姓名不能为空")
            role !in roles -> fail(400, "角色不正确")
        }
        val factoryId = if (role != "FACTORY") null else factories.find { it.id == b.id("factoryId") }?.id ?: fail(400, "请选择工厂")
        return (user ?: User(nextId++).also { users += it }).apply {
            this.phone = phone
            password?.let { this.password = it }
            name = b.text("name")
            this.role = role
            this.factoryId = factoryId
            enabled = b.optBoolean("enabled", true)
        }
    }

    fun saveFactory(me: User, b: JSONObject, factory: Factory?): JSONObject {
        val code = b.text("code")
        if (b.text("name").isEmpty() || code.isEmpty()) fail(400, "名称和编码不能为空")
        if (factories.any { it.code == code && it !== factory }) fail(409, "工厂编码已存在")
        val saved = (factory ?: Factory(nextId++).also { factories += it }).apply {
            name = b.text("name")
            this.code = code
            contactName = b.text("contactName").ifEmpty { null }
            contactPhone = b.text("contactPhone").ifEmpty { null }
        }
        audit(me, if (factory == null) "CREATE_FACTORY" else "UPDATE_FACTORY", "FACTORY", saved.name)
        return saved.json()
    }

    fun writer(me: User) {
        if (me.role == "BUSINESS") fail(403, "业务账号不能修改库存")
    }

    fun visible(me: User) = if (me.role == "FACTORY") materials.filter { it.factoryId == me.factoryId } else materials

    fun row(m: Material) = obj(
        "id" to m.id, "factoryId" to m.factoryId, "factoryName" to factoryName(m.factoryId), "styleNumber" to m.styleNumber,
        "color" to m.color, "quantity" to m.quantity.plain(), "unit" to "件", "imageUrl" to m.imageUrl,
        "representativeImageUrl" to m.styleImageUrl, "remark" to null, "productionStatus" to m.status,
    )

    fun listMaterials(me: User, q: Map<String, String>): JSONArray {
        val (min, max) = listOf("min", "max").map { q[it + "Quantity"]?.let { v -> v.toBigDecimalOrNull() ?: fail(400, "数量格式不正确") } }
        return JSONArray(
            visible(me).filter { m ->
                listOf(m.styleNumber, m.color, factoryName(m.factoryId)).any { has(it, q["keyword"]) } &&
                    same(m.factoryId, q["filterFactoryId"]) && has(m.styleNumber, q["styleNumber"]) && has(m.color, q["color"]) &&
                    (min == null || m.quantity >= min) && (max == null || m.quantity <= max)
            }.map(::row),
        )
    }

    fun saveStyle(me: User, b: JSONObject, original: String?): JSONArray {
        writer(me)
        val factoryId = if (me.role == "FACTORY") me.factoryId else b.id("factoryId")
        val factory = factories.find { it.id == factoryId } ?: fail(400, "请选择工厂")
        val styleNumber = b.text("styleNumber")
        val colors = b.optJSONArray("colors")?.objects().orEmpty()
        when {
            styleNumber.isEmpty() -> fail(400, "款号不能为空")
            colors.isEmpty() -> fail(400, "至少需要一个颜色")
            colors.any { it.text("color").isEmpty() } -> fail(400, "颜色不能为空")
            colors.any { (it.decimal("quantity") ?: fail(400, "数量格式不正确")).signum() < 0 } -> fail(400, "数量不能为负数")
            colors.any { it.text("productionStatus") !in setOf("AVAILABLE", "IN_PRODUCTION") } -> fail(400, "生产状态不正确")
            colors.map { it.text("color") }.toSet().size < colors.size -> fail(400, "颜色重复")
        }
        val style = materials.filter { it.factoryId == factory.id && it.styleNumber == original }
        if (original != null && style.isEmpty()) fail(404, "款式不存在")
        if (materials.any { it.factoryId == factory.id && it.styleNumber == styleNumber && it !in style }) fail(409, "款式已存在")
        val kept = colors.map { c -> style.find { it.id == c.id("id") } }
        materials.removeAll(style - kept.toSet())
        val rows = colors.zip(kept).map { (c, old) ->
            (old ?: Material(nextId++, factory.id).also { materials += it }).apply {
                this.styleNumber = styleNumber
                color = c.text("color")
                quantity = c.decimal("quantity")!!
                imageUrl = c.str("imageUrl")
                styleImageUrl = b.str("imageUrl")
                status = c.text("productionStatus")
            }
        }
        audit(me, if (original == null) "CREATE_STYLE" else "UPDATE_STYLE", "MATERIAL_STYLE", "${factory.name} $styleNumber")
        return JSONArray(rows.map(::row))
    }

    fun stock(me: User, b: JSONObject, type: String): JSONObject {
        writer(me)
        val requestId = b.str("requestId")
        requestId?.let { applied[it] }?.let { return it }
        val quantity = b.decimal("quantity")?.takeIf { it.signum() > 0 } ?: fail(400, "数量必须大于 0")
        val m = materials.find { it.id == b.id("materialId") } ?: fail(404, "物料不存在")
        if (me.role == "FACTORY" && m.factoryId != me.factoryId) fail(403, "只能操作本工厂的物料")
        if (type == "OUT" && quantity > m.quantity) fail(400, "库存不足")
        m.quantity = if (type == "IN") m.quantity + quantity else m.quantity - quantity
        val move = obj(
            "id" to nextId++, "materialId" to m.id, "factoryName" to factoryName(m.factoryId), "styleNumber" to m.styleNumber,
            "color" to m.color, "type" to type, "quantity" to quantity.plain(), "balanceAfter" to m.quantity.plain(),
            "remark" to b.str("remark"), "operatorName" to me.name, "createdAt" to now(),
        )
        movements += Owned(m.factoryId, move)
        requestId?.let { applied[it] = move }
        return move
    }

    fun send(me: User, b: JSONObject): JSONObject {
        val content = b.text("content")
        val role = b.text("recipientRole")
        if (content.isEmpty()) fail(400, "消息内容不能为空")
        if (role !in ROLES) fail(400, "接收角色不正确")
        val userId = b.id("recipientUserId")
        val factoryId = b.id("recipientFactoryId").takeIf { userId == null }
        val recipients = users.filter { it.enabled && it.role == role && (userId ?: it.id) == it.id && (factoryId ?: it.factoryId) == it.factoryId }
        if (userId != null && recipients.isEmpty()) fail(400, "接收人无效")
        recipients.forEach {
            val copy = obj("id" to nextId++, "senderRole" to me.role, "senderFactoryId" to me.factoryId, "content" to content)
            messages += Owned(it.id, copy.put("readStatus", false).put("createdAt", now()))
        }
        return JSONObject()
    }

    /** Reads the one-part multipart/form-data body that ApiClient.uploadImage writes, on bytes. */
    fun upload(contentType: String, body: ByteArray): JSONObject {
        val boundary = "--" + contentType.substringAfter("boundary=", "").trim('"')
        val headEnd = body.find("\r\n\r\n", 0)
        val end = body.find("\r\n$boundary", headEnd)
        val head = if (headEnd < 0 || end < 0) "" else body.decodeToString(0, headEnd)
        if (!head.startsWith(boundary) || "name=\"file\"" !in head) fail(400, "缺少文件")
        val type = Regex("(?i)content-type: *([^\\r\\n;]+)").find(head)?.groupValues?.get(1).orEmpty()
        val name = "${UUID.randomUUID()}.${type.substringAfter('/')}"
        uploads[name] = Blob(type, body.copyOfRange(headEnd + 4, end))
        return obj("url" to "/uploads/$name")
    }

    fun ByteArray.find(text: String, from: Int) = text.toByteArray()
        .let { w -> (maxOf(from, 0)..size - w.size).firstOrNull { i -> w.indices.all { this[i + it] == w[it] } } ?: -1 }
}

fun main(args: Array<String>) {
    println(StubServer.start(args.firstOrNull()?.toInt() ?: 8080).url)
}
