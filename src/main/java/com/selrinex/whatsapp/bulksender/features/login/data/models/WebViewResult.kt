/*
 * Envelope of every auth reply: a message string plus a payload of the endpoint's type under the
 * key "data".
 */
package com.selrinex.whatsapp.bulksender.features.login.data.models

import com.google.gson.annotations.SerializedName

data class WebViewResult<T>(
    @SerializedName("message") val message: String,
    val data: T
)
