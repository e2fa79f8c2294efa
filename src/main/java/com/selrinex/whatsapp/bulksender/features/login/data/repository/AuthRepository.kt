/*
 * Wraps WebViewAuthAPI with one call per method, passing arguments through unchanged and returning
 * the unparsed Response. An extension pulls the failure reason out of an error reply. Callers
 * check isSuccessful and then read either body() or errorMessage().
 */
package com.selrinex.whatsapp.bulksender.features.login.data.repository

import com.selrinex.whatsapp.bulksender.features.login.data.api.WebViewAuthAPI
import com.selrinex.whatsapp.bulksender.features.login.data.models.ForgotPasswordData
import com.selrinex.whatsapp.bulksender.features.login.data.models.LoginData
import com.selrinex.whatsapp.bulksender.features.login.data.models.RegisterData
import com.selrinex.whatsapp.bulksender.features.login.data.models.ResetPasswordData
import com.selrinex.whatsapp.bulksender.features.login.data.models.UserResult
import com.selrinex.whatsapp.bulksender.features.login.data.models.WebViewResult

import org.json.JSONObject

import retrofit2.Response

/** A refused answer carries no body(); its reason is the error body's "message". */
fun Response<*>.errorMessage(): String = JSONObject(errorBody()!!.string()).getString("message")

/**
 * The default argument builds a fresh client per repository, and passing another WebViewAuthAPI
 * replaces the network layer.
 */
class AuthRepository(
    private val api: WebViewAuthAPI = WebViewAuthAPI.getAPI()
) {
    suspend fun login(data: LoginData): Response<WebViewResult<UserResult>> {
        return api.attemptLogin(data)
    }

    suspend fun register(data: RegisterData): Response<WebViewResult<UserResult>> {
        return api.attemptRegister(data)
    }

    suspend fun forgotPassword(data: ForgotPasswordData): Response<WebViewResult<Any>> {
        return api.forgotPassword(data)
    }

    suspend fun resetPassword(data: ResetPasswordData): Response<WebViewResult<Any>> {
        return api.resetPassword(data)
    }

    suspend fun checkResetToken(token: String, email: String): Response<WebViewResult<Any>> {
        return api.checkResetToken(token, email)
    }
}
