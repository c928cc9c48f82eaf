/*
 * Wraps the backend's JSON-over-HTTP API in one singleton. Each public method builds a path and,
 * where needed, an org.json body, then calls request; request opens a connection through open,
 * writes the body and returns the response text from readResponse. Callers pass the token from a
 * UserSession obtained through login, register or refresh, and open sends it as the X-Auth-Token
 * header unless it is null or blank. Read endpoints parse the returned JSON array element by
 * element into row types, while write endpoints discard the response text. Every call blocks on
 * network I/O, and any non-2xx status surfaces as ApiException.
 */
package com.shop.btofbagsystemdemo.mobile

import android.content.Context
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object ApiClient {
    /**
     * Shared, mutable root for every request. open and absoluteUrl concatenate it directly with a
     * path, and every path here starts with a slash, so a trailing slash on this value would
     * produce a double slash.
     */
    var baseUrl: String = "https://203.0.113.10:8080"

    /**
     * Returns full http/https URLs unchanged and prefixes anything else with baseUrl; for example
     * "/files/a.jpg" becomes baseUrl followed by "/files/a.jpg".
     */
    fun absoluteUrl(path: String): String {
        return if (!path.startsWith("http://") && !path.startsWith("https://")) baseUrl + path else path
    }

    /**
     * Sends no token because the caller is not yet authenticated. The reply must contain token and
     * user, since session reads them with getString and getJSONObject and throws JSONException
     * otherwise.
     */
    fun login(phone: String, password: String): UserSession {
        return session(post("/api/auth/login", JSONObject().put("phone", phone).put("password", password), null))
    }

    /**
     * Posts an empty JSON object with the current token and parses the reply the same way as
     * login, yielding a fresh UserSession.
     */
    fun refresh(token: String): UserSession {
        return session(request("POST", "/api/auth/refresh", "{}", token).let(::JSONObject))
    }

    fun register(phone: String, password: String, code: String, name: String, role: String, factoryId: Long?): UserSession {
        val body = JSONObject().put("phone", phone).put("password", password).put("registrationCode", code).put("name", name).put("role", role)
        return session(post("/api/auth/register", body.putNullable("factoryId", factoryId), null))
    }

    /**
     * The admin flag picks between the admin listing and the public listing. token may be null for
     * the public one, in which case open sends no auth header.
     */
    fun factories(token: String? = null, admin: Boolean = false): List<FactoryOption> {
        val path = if (admin) "/api/admin/factories" else "/api/factories"
        val array = JSONArray(request("GET", path, null, token))
        return (0 until array.length()).map { index -> parseFactory(array.getJSONObject(index)) }
    }

    fun inventoryWarningThreshold(session: UserSession): String {
        // Returns the threshold as trimmed raw text, so the value is not validated as a number
        // here; a blank reply falls back to "10".
        return request("GET", "/api/settings/inventory-warning-threshold", null, session.token).trim().ifBlank { "10" }
    }

    fun saveInventoryWarningThreshold(session: UserSession, threshold: String) {
        // toBigDecimal throws NumberFormatException for non-numeric text before any request is
        // made.
        request("PUT", "/api/admin/settings/inventory-warning-threshold", JSONObject().put("threshold", threshold.toBigDecimal()).toString(), session.token)
    }

    fun announcements(platform: String = "ANDROID"): List<Announcement> {
        // Sends no token, and platform is placed into the query string exactly as given.
        val array = JSONArray(request("GET", "/api/announcements?platform=$platform", null, null))
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            Announcement(
                id = item.getLong("id"),
                title = item.optString("title"),
                content = item.optString("content"),
                platform = item.optString("platform"),
                versionName = item.optStringOrNull("versionName"),
                versionCode = if (item.has("versionCode") && !item.isNull("versionCode")) item.optInt("versionCode") else null,
                releaseUrl = item.optStringOrNull("releaseUrl"),
                mandatory = item.optBoolean("mandatory"),
                published = item.optBoolean("published", true),
                createdAt = item.optStringOrNull("createdAt"),
                updatedAt = item.optStringOrNull("updatedAt"),
            )
        }
    }

    fun materials(session: UserSession, filters: MaterialFilters): List<MaterialRow> {
        // Only non-blank filters reach the query, each value URL-encoded as UTF-8. For example,
        // keyword "A B" and color "red" with all others blank give keyword=A+B&color=red. A null
        // factoryId becomes an empty string and is dropped like any other blank filter.
        val query = listOf(
            "keyword" to filters.keyword,
            "filterFactoryId" to (filters.factoryId?.toString().orEmpty()),
            "styleNumber" to filters.styleNumber,
            "color" to filters.color,
            "minQuantity" to filters.minQuantity,
            "maxQuantity" to filters.maxQuantity,
        ).filter { it.second.isNotBlank() }.joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }
        // When every filter is blank, the path carries no '?' at all.
        val path = "/api/materials" + if (query.isBlank()) "" else "?$query"
        return parseMaterials(JSONArray(request("GET", path, null, session.token)))
    }

    fun saveStyle(
        session: UserSession,
        existing: MaterialStyle?,
        factoryId: Long?,
        styleNumber: String,
        colors: List<ColorEntry>,
        imageUrl: String?,
    ) {
        // Sends the whole style with all its colors in one request. Each entry keeps its id when
        // present, and its color text is trimmed. quantity.toBigDecimal throws on non-numeric
        // text, which aborts the call before anything is sent.
        val colorArray = JSONArray()
        colors.forEach { entry ->
            colorArray.put(
                JSONObject().putNullable("id", entry.id)
                    .put("color", entry.color.trim())
                    .put("quantity", entry.quantity.toBigDecimal())
                    .putNullable("imageUrl", entry.imageUrl)
                    .put("productionStatus", entry.productionStatus),
            )
        }
        val body = JSONObject().putNullable("factoryId", factoryId)
            .put("styleNumber", styleNumber.trim())
            .putNullable("imageUrl", imageUrl)
            .put("colors", colorArray)
        // A null existing creates the style through the batch endpoint. Otherwise the update
        // endpoint also receives existing.styleNumber as originalStyleNumber, alongside the
        // possibly edited styleNumber.
        if (existing == null) {
            request("POST", "/api/materials/batch", body.toString(), session.token)
        } else {
            body.put("originalStyleNumber", existing.styleNumber)
            request("PUT", "/api/materials/styles", body.toString(), session.token)
        }
    }

    fun changeStock(session: UserSession, materialId: Long, type: String, quantity: String, remark: String) {
        // Each call generates a fresh random requestId, so calling again for the same change sends
        // a different id. A blank remark is sent as null.
        val body = JSONObject()
            .put("materialId", materialId)
            .put("quantity", quantity.toBigDecimal())
            .put("requestId", UUID.randomUUID().toString())
            .putNullable("remark", remark.trim().ifBlank { null })
        request(
            "POST",
            if (type == "IN") "/api/materials/inbound" else "/api/materials/outbound",
            body.toString(),
            session.token,
        )
    }

    fun logout(session: UserSession) {
        request("POST", "/api/auth/logout", "{}", session.token)
    }

    fun inventoryTransactions(session: UserSession, materialId: Long? = null): List<InventoryTransactionRow> {
        // A null materialId lists transactions without any query parameter.
        val query = materialId?.let { "?materialId=$it" }.orEmpty()
        val array = JSONArray(request("GET", "/api/materials/transactions$query", null, session.token))
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            // quantity and balanceAfter are kept as the server's text rather than parsed into
            // numbers.
            InventoryTransactionRow(
                id = item.getLong("id"),
                materialId = item.getLong("materialId"),
                factoryName = item.optString("factoryName"),
                styleNumber = item.optString("styleNumber"),
                color = item.optString("color"),
                type = item.optString("type"),
                quantity = item.optString("quantity"),
                balanceAfter = item.optString("balanceAfter"),
                remark = item.optStringOrNull("remark"),
                operatorName = item.optStringOrNull("operatorName"),
                createdAt = item.optStringOrNull("createdAt"),
            )
        }
    }

    fun deleteStyle(session: UserSession, style: MaterialStyle) {
        // Identifies the style by factory id and URL-encoded style number in the query. The DELETE
        // carries no body.
        val query = "filterFactoryId=${style.factoryId}&styleNumber=${URLEncoder.encode(style.styleNumber, "UTF-8")}"
        request("DELETE", "/api/materials/styles?$query", null, session.token)
    }

    fun messages(session: UserSession): List<MessageRow> {
        val array = JSONArray(request("GET", "/api/messages", null, session.token))
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            MessageRow(
                id = item.getLong("id"),
                senderRole = item.optString("senderRole"),
                senderFactoryId = item.optLongOrNull("senderFactoryId"),
                content = item.optString("content"),
                read = item.optBoolean("readStatus"),
                createdAt = item.optStringOrNull("createdAt"),
            )
        }
    }

    fun messageRecipients(session: UserSession, role: String): List<UserRow> {
        // role is inserted into the query unencoded.
        val array = JSONArray(request("GET", "/api/messages/recipients?role=$role", null, session.token))
        return (0 until array.length()).map { index -> parseUser(array.getJSONObject(index)) }
    }

    fun sendMessage(session: UserSession, recipientRole: String, factoryId: Long?, recipientUserId: Long?, content: String) {
        // content is trimmed. Factory and user recipients are both optional and pass through
        // putNullable.
        val body = JSONObject()
            .put("recipientRole", recipientRole)
            .put("content", content.trim())
            .putNullable("recipientFactoryId", factoryId)
            .putNullable("recipientUserId", recipientUserId)
        request("POST", "/api/messages", body.toString(), session.token)
    }

    fun markMessageRead(session: UserSession, id: Long) {
        request("POST", "/api/messages/$id/read", "{}", session.token)
    }

    fun users(session: UserSession): List<UserRow> {
        val array = JSONArray(request("GET", "/api/admin/users", null, session.token))
        return (0 until array.length()).map { index -> parseUser(array.getJSONObject(index)) }
    }

    fun saveUser(
        session: UserSession,
        existing: UserRow?,
        phone: String,
        password: String,
        name: String,
        role: String,
        factoryId: Long?,
        enabled: Boolean,
    ) {
        // A blank password is sent as null. factoryId is kept only when role is "FACTORY" and is
        // null for any other role; for example, role "ADMIN" with factoryId 3 sends null.
        val body = JSONObject()
            .put("phone", phone.trim())
            .putNullable("password", password.ifBlank { null })
            .put("name", name.trim())
            .put("role", role)
            .put("enabled", enabled)
            .putNullable("factoryId", if (role == "FACTORY") factoryId else null)
        // A null existing creates a user with POST; otherwise the request is a PUT to that user's
        // id.
        val method = if (existing == null) "POST" else "PUT"
        val path = if (existing == null) "/api/admin/users" else "/api/admin/users/${existing.id}"
        request(method, path, body.toString(), session.token)
    }

    fun disableUser(session: UserSession, id: Long) {
        // This is a POST with a null body, so open still sets the JSON Content-Type but request
        // writes nothing.
        request("POST", "/api/admin/users/$id/disable", null, session.token)
    }

    fun deleteUser(session: UserSession, id: Long) {
        // Hits the permanent-deletion path, unlike disableUser, which goes through the disable
        // endpoint.
        request("DELETE", "/api/admin/users/$id/permanent", null, session.token)
    }

    fun rotateRegistrationCode(session: UserSession, registrationCode: String) {
        request(
            "PUT",
            "/api/admin/settings/registration-code",
            JSONObject().put("registrationCode", registrationCode).toString(),
            session.token,
        )
    }

    fun adminAuditLogs(session: UserSession): List<AdminAuditRow> {
        // Requests at most 100 entries. actorName falls back to a fixed default name when
        // actorNameSnapshot is missing.
        val array = JSONArray(request("GET", "/api/admin/audit-logs?limit=100", null, session.token))
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            AdminAuditRow(
                id = item.getLong("id"),
                actorName = item.optString("actorNameSnapshot", "系统"),
                action = item.optString("action"),
                targetType = item.optString("targetType"),
                detail = item.optStringOrNull("detail"),
                createdAt = item.optStringOrNull("createdAt"),
            )
        }
    }

    fun saveFactory(session: UserSession, existing: FactoryOption?, name: String, code: String, contactName: String, contactPhone: String) {
        // Blank contact fields are sent as null. Create versus update follows the same split on
        // existing as saveUser.
        val body = JSONObject()
            .put("name", name.trim())
            .put("code", code.trim())
            .putNullable("contactName", contactName.trim().ifBlank { null })
            .putNullable("contactPhone", contactPhone.trim().ifBlank { null })
        val method = if (existing == null) "POST" else "PUT"
        val path = if (existing == null) "/api/admin/factories" else "/api/admin/factories/${existing.id}"
        request(method, path, body.toString(), session.token)
    }

    fun deleteFactory(session: UserSession, id: Long) {
        request("DELETE", "/api/admin/factories/$id", null, session.token)
    }

    fun uploadImage(context: Context, session: UserSession, uri: Uri): String {
        // All validation happens before any connection is opened. An unknown type is treated as
        // image/jpeg, and a non-image type or an unreadable stream throws ApiException.
        val resolver = context.contentResolver
        val contentType = resolver.getType(uri) ?: "image/jpeg"
        if (!contentType.startsWith("image/")) {
            throw ApiException("请选择图片文件")
        }
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: throw ApiException("无法读取图片")
        // The whole file is read into memory first. Anything over 8 * 1024 * 1024 = 8,388,608
        // bytes is then rejected.
        if (bytes.size > 8 * 1024 * 1024) {
            throw ApiException("图片不能超过 8MB")
        }
        // The boundary is derived from the current time in milliseconds.
        val boundary = "----BtoF${System.currentTimeMillis()}"
        val connection = open("POST", "/api/files/images", session.token).apply {
            // open already set a JSON Content-Type for POST; this call replaces it with the
            // multipart type that carries the boundary.
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            doOutput = true
        }
        // Single-part multipart/form-data body written by hand
        connection.outputStream.use { output ->
            output.write("--$boundary\r\n".toByteArray())
            output.write("Content-Disposition: form-data; name=\"file\"; filename=\"mobile-image.jpg\"\r\n".toByteArray())
            output.write("Content-Type: $contentType\r\n\r\n".toByteArray())
            output.write(bytes)
            // The closing delimiter is the boundary followed by "--", placed after the CRLF that
            // ends the file part.
            output.write("\r\n--$boundary--\r\n".toByteArray())
        }
        // The reply must contain url, or getString throws JSONException.
        return JSONObject(readResponse(connection)).getString("url")
    }

    private fun session(root: JSONObject): UserSession {
        val user = root.getJSONObject("user")
        // token and user are required. factoryId and userId become null when absent.
        return UserSession(
            token = root.getString("token"),
            name = user.optString("name"),
            phone = user.optString("phone"),
            role = user.optString("role"),
            factoryId = user.optLongOrNull("factoryId"),
            userId = user.optLongOrNull("id"),
        )
    }

    private fun parseMaterials(array: JSONArray): List<MaterialRow> {
        return (0 until array.length()).map { index -> parseMaterial(array.getJSONObject(index)) }
    }

    private fun parseMaterial(item: JSONObject): MaterialRow {
        // productionStatus is trimmed and upper-cased and defaults to AVAILABLE, so " in_use "
        // becomes "IN_USE". unit has a fixed default when missing.
        return MaterialRow(
            id = item.getLong("id"),
            factoryId = item.optLongOrNull("factoryId"),
            factoryName = item.optString("factoryName"),
            styleNumber = item.optString("styleNumber"),
            color = item.optString("color"),
            quantity = item.optString("quantity"),
            unit = item.optString("unit", "件"),
            imageUrl = item.optStringOrNull("imageUrl"),
            representativeImageUrl = item.optStringOrNull("representativeImageUrl"),
            remark = item.optStringOrNull("remark"),
            productionStatus = item.optString("productionStatus", "AVAILABLE").trim().uppercase(),
        )
    }

    private fun parseFactory(item: JSONObject): FactoryOption {
        return FactoryOption(
            id = item.getLong("id"),
            name = item.optString("name"),
            code = item.optString("code"),
            contactName = item.optStringOrNull("contactName"),
            contactPhone = item.optStringOrNull("contactPhone"),
        )
    }

    private fun parseUser(item: JSONObject): UserRow {
        return UserRow(
            id = item.getLong("id"),
            phone = item.optString("phone"),
            name = item.optString("name"),
            role = item.optString("role"),
            factoryId = item.optLongOrNull("factoryId"),
            enabled = item.optBoolean("enabled", true),
        )
    }

    /**
     * Serializes body, then parses the reply text as a JSON object, which throws JSONException if
     * the reply is not an object.
     */
    private fun post(path: String, body: JSONObject, token: String?): JSONObject {
        return JSONObject(request("POST", path, body.toString(), token))
    }

    private fun request(method: String, path: String, body: String?, token: String?): String {
        val connection = open(method, path, token)
        // The body is written only when non-null, and only then is doOutput set; GET and DELETE
        // callers pass null. The response is read either way.
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return readResponse(connection)
    }

    private fun open(method: String, path: String, token: String?): HttpURLConnection {
        // Each request builds its own connection from baseUrl plus path, with a 10 s connect
        // timeout and a 15 s read timeout.
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Accept", "application/json")
        if (method == "POST" || method == "PUT") {
            connection.setRequestProperty("Content-Type", "application/json")
        }
        if (!token.isNullOrBlank()) {
            connection.setRequestProperty("X-Auth-Token", token)
        }
        return connection
    }

    private fun readResponse(connection: HttpURLConnection): String {
        // Reading responseCode sends the request and waits for the reply. A network failure here
        // surfaces as IOException rather than ApiException.
        val status = connection.responseCode
        // errorStream can be null; in that case text becomes an empty string.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (status !in 200..299) {
            // Prefer the server's "detail" or "message", otherwise a status-based message
            val errorMessage = when (status) {
                401 -> "登录已失效，请重新登录"
                403 -> "无权执行此操作，或注册码/账号权限不正确"
                404 -> "请求的资源不存在"
                400 -> "请求参数有误，请检查输入字段"
                else -> "请求失败（$status）"
            }.let { baseMsg ->
                try {
                    // For example, a 400 reply of {"message":"x"} yields "x". A non-JSON or empty
                    // body makes JSONObject throw, so the status-based message is used instead.
                    val errorJson = JSONObject(text)
                    errorJson.optString("detail", errorJson.optString("message", baseMsg))
                } catch (e: Exception) {
                    baseMsg
                }
            }
            // Callers never receive the error body as a return value; every non-2xx status ends in
            // this exception.
            throw ApiException(errorMessage)
        }
        return text
    }
}
