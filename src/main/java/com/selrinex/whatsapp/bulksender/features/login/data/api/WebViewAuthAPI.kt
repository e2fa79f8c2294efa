/*
 * Declares the Retrofit contract for the auth service's sign-in, sign-up and password flows, and
 * builds the client that serves it. Each suspend method maps to one endpoint relative to the base
 * URL and returns the raw Response, so callers see the HTTP status and must read body() or
 * errorBody() themselves. getAPI assembles a Retrofit instance from provideRetrofit. That builder
 * takes its base URL from a system property with a fallback, and attaches a Gson converter and an
 * OkHttp client with fixed timeouts.
 */
package com.selrinex.whatsapp.bulksender.features.login.data.api

import com.selrinex.whatsapp.bulksender.features.login.data.models.ForgotPasswordData
import com.selrinex.whatsapp.bulksender.features.login.data.models.LoginData
import com.selrinex.whatsapp.bulksender.features.login.data.models.RegisterData
import com.selrinex.whatsapp.bulksender.features.login.data.models.ResetPasswordData
import com.selrinex.whatsapp.bulksender.features.login.data.models.UserResult
import com.selrinex.whatsapp.bulksender.features.login.data.models.WebViewResult

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface WebViewAuthAPI {

    @POST("api/auth/signin")
    suspend fun attemptLogin(@Body data: LoginData): Response<WebViewResult<UserResult>>

    @POST("api/auth/signup")
    suspend fun attemptRegister(@Body data: RegisterData): Response<WebViewResult<UserResult>>

    @POST("api/auth/password/forgot")
    suspend fun forgotPassword(
        @Body email: ForgotPasswordData
    ): Response<WebViewResult<Any>>

    @POST("api/auth/password/reset")
    suspend fun resetPassword(
        @Body body: ResetPasswordData
    ): Response<WebViewResult<Any>>

    /**
     * This uses the same path as resetPassword but with GET, and token and email travel as query
     * parameters, e.g. ?token=abc&email=a%40b.c.
     */
    @GET("api/auth/password/reset")
    suspend fun checkResetToken(
        @Query("token") token: String,
        @Query("email") email: String
    ): Response<WebViewResult<Any>>

    companion object {
        // Builds a new Retrofit and OkHttp client on every call, and nothing is cached here.
        fun getAPI(): WebViewAuthAPI =
            provideRetrofit()
                .build().create(WebViewAuthAPI::class.java)

        private fun provideRetrofit(): Retrofit.Builder = Retrofit.Builder()
            .baseUrl(System.getProperty("auth.api.url", "https://auth-service.example/"))
            .client(provideHttpClient())
            .addConverterFactory(GsonConverterFactory.create())

        // A connect may take up to one minute, and each read or write up to 45 seconds, before the
        // suspended call throws.
        private fun provideHttpClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(1, TimeUnit.MINUTES)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .build()
    }
}
