/*
 * User record returned by sign-in and sign-up and stored by TokenRepository; only avatar is
 * declared nullable, and the other three are non-null types.
 */
package com.selrinex.whatsapp.bulksender.features.login.data.models

import com.google.gson.annotations.SerializedName

data class UserResult(
    @SerializedName("email") val email: String,
    @SerializedName("name") val name: String,
    @SerializedName("password") val password: String,
    @SerializedName("avatar") val avatar: String?,
)
