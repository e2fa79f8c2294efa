/*
 * The four states of a reset-token check: Idle, Loading, Success, or Error with a message.
 */
package com.selrinex.whatsapp.bulksender.features.login.state

sealed interface CheckPasswordState {
    object Idle : CheckPasswordState
    object Loading : CheckPasswordState
    object Success : CheckPasswordState
    data class Error(val message: String) : CheckPasswordState
}
