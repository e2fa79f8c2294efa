/*
 * Holds one email string that Gson serializes under the key "email".
 */
package com.selrinex.whatsapp.bulksender.features.login.data.models

import com.google.gson.annotations.SerializedName

data class ForgotPasswordData(
    @SerializedName("email") val email: String
)
