/*
 * Stand-in for the auth API that WebViewAuthAPI calls, which can't be had here. It is written from
 * WebViewAuthAPI and its callers only, runs in-process on a free local port, and keeps its users
 * and reset tokens in memory for its lifetime. The start command and the tests start it and point
 * the app at it through the "auth.api.url" system property. A refusal is a non-2xx status with
 * {"message": "…"}; reset links are "sent" by printing them and keeping them in sentLinks.
 */
package stubs

import com.google.gson.Gson
import com.selrinex.whatsapp.bulksender.utils.UriConstants
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class AuthServer {

    private class User(val name: String, val email: String, var password: String)

    private class Answer(val status: Int, val message: String, val data: Any? = null)

    private val gson = Gson()
    private val users = ConcurrentHashMap<String, User>()
    private val resetTokens = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Every reset link sent, oldest first. */
    val sentLinks = CopyOnWriteArrayList<String>()

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> answer(exchange, route(exchange)) }
    }

    fun start(): AuthServer = apply {
        server.start()
        System.setProperty("auth.api.url", url)
    }

    fun stop() = server.stop(0)

    private fun route(exchange: HttpExchange): Answer {
        val path = exchange.requestURI.path.trimStart('/')
        val get = exchange.requestMethod == "GET"
        val body: Map<String, String> = if (get) queryOf(exchange.requestURI.rawQuery) else
            gson.fromJson(exchange.requestBody.reader().readText(), Map::class.java)
                .entries.associate { it.key.toString() to it.value.toString() }
        return when {
            path == UriConstants.REGISTER_ROUTE && !get -> signUp(body)
            path == UriConstants.LOGIN_ROUTE && !get -> signIn(body)
            path == UriConstants.FORGOT_PASSWORD_ROUTE && !get -> forgotPassword(body)
            path == UriConstants.RESET_PASSWORD_ROUTE && get -> checkResetToken(body)
            path == UriConstants.RESET_PASSWORD_ROUTE -> resetPassword(body)
            else -> Answer(404, "Not found")
        }
    }

    private fun signUp(body: Map<String, String>): Answer {
        val email = body["email"].orEmpty()
        if (email.isEmpty() || body["username"].isNullOrEmpty() || body["password"].isNullOrEmpty())
            return Answer(422, "The username, email and password are required.")
        if (body["password"] != body["password_confirmation"])
            return Answer(422, "The password confirmation does not match.")
        val user = User(body.getValue("username"), email, body.getValue("password"))
        if (users.putIfAbsent(email.lowercase(), user) != null)
            return Answer(422, "The email has already been taken.")
        return Answer(201, "Registration successful", userResult(user))
    }

    private fun signIn(body: Map<String, String>): Answer {
        val user = users[body["email"].orEmpty().lowercase()]
        if (user == null || user.password != body["password"])
            return Answer(401, "These credentials do not match our records.")
        return Answer(200, "Login successful", userResult(user))
    }

    private fun forgotPassword(body: Map<String, String>): Answer {
        val user = users[body["email"].orEmpty().lowercase()]
            ?: return Answer(404, "We can't find a user with that email address.")
        val token = UUID.randomUUID().toString().replace("-", "")
        resetTokens[user.email.lowercase()] = token
        val link = UriConstants.BASE_URL + UriConstants.RESET_PASSWORD_ROUTE +
            "?token=$token&email=" + URLEncoder.encode(user.email, "UTF-8")
        sentLinks.add(link)
        println("AuthServer: reset link for ${user.email}: $link")
        return Answer(200, "We have emailed your password reset link.")
    }

    private fun checkResetToken(query: Map<String, String>): Answer =
        if (isLive(query)) Answer(200, "The reset token is valid.")
        else Answer(422, "This password reset token is invalid.")

    private fun resetPassword(body: Map<String, String>): Answer {
        if (!isLive(body)) return Answer(422, "This password reset token is invalid.")
        if (body["password"].isNullOrEmpty() || body["password"] != body["password_confirmation"])
            return Answer(422, "The password confirmation does not match.")
        val email = body.getValue("email").lowercase()
        users.getValue(email).password = body.getValue("password")
        resetTokens.remove(email)
        return Answer(200, "Your password has been reset.")
    }

    private fun isLive(values: Map<String, String>): Boolean {
        val token = resetTokens[values["email"].orEmpty().lowercase()]
        return token != null && token == values["token"]
    }

    private fun userResult(user: User) =
        mapOf("email" to user.email, "name" to user.name, "password" to user.password, "avatar" to null)

    private fun queryOf(rawQuery: String?): Map<String, String> =
        rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (key, value) = it.split('=', limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun answer(exchange: HttpExchange, answer: Answer) {
        val json = gson.toJson(mapOf("message" to answer.message, "data" to answer.data))
        val bytes = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
