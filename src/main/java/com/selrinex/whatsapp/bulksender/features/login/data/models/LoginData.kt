/*
 * Email and password pair that Gson writes under matching keys; AuthRepository.login takes it, as
 * ResetPasswordActivityTest shows.
 */
package com.selrinex.whatsapp.bulksender.features.login.data.models

import com.google.gson.annotations.SerializedName

data class LoginData(
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String
)
