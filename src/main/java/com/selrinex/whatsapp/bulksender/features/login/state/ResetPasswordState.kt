/*
 * Progress of a password reset: Idle, Loading, Success, or Error carrying a message string.
 */
package com.selrinex.whatsapp.bulksender.features.login.state

sealed interface ResetPasswordState {
    object Idle : ResetPasswordState
    object Loading : ResetPasswordState
    object Success : ResetPasswordState
    data class Error(val message: String) : ResetPasswordState
}
