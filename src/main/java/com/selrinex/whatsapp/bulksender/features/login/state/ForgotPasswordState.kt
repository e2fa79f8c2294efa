/*
 * Progress of a forgot-password request: Idle, Loading, Success, or Error carrying a message
 * string.
 */
package com.selrinex.whatsapp.bulksender.features.login.state

sealed interface ForgotPasswordState {
    object Idle : ForgotPasswordState
    object Loading : ForgotPasswordState
    object Success : ForgotPasswordState
    data class Error(val message: String) : ForgotPasswordState
}
