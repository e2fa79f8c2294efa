/*
 * Four registration fields that Gson writes under their keys, the confirmation going out as
 * password_confirmation; nothing in this class checks that the two passwords match.
 */
package com.selrinex.whatsapp.bulksender.features.login.data.models

import com.google.gson.annotations.SerializedName

data class RegisterData(
    @SerializedName("username") val username: String,
    @SerializedName("email") val email: String,
    @SerializedName("password") val password: String,
    @SerializedName("password_confirmation") val passwordConfirmation: String
)
