/*
 * Request body for resetting a password: Gson writes the confirmation under the snake_case key
 * "password_confirmation" and sends the token alongside the email and both password fields.
 */
package com.selrinex.whatsapp.bulksender.features.login.data.models

import com.google.gson.annotations.SerializedName

data class ResetPasswordData(
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String,
    @SerializedName("password_confirmation") val passwordConfirmation: String,
    @SerializedName("token") val token: String
)
