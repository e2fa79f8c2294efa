/*
 * Registration progress: Idle, Loading, Success, or Error holding a message string.
 */
package com.selrinex.whatsapp.bulksender.features.login.state

sealed interface RegisterState {
    object Idle : RegisterState
    object Loading : RegisterState
    object Success : RegisterState
    data class Error(val message: String) : RegisterState
}
