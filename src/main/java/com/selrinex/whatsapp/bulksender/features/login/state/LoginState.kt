/*
 * Login progress states, where Success carries a UserResult and Error carries a message string.
 */
package com.selrinex.whatsapp.bulksender.features.login.state

import com.selrinex.whatsapp.bulksender.features.login.data.models.UserResult

sealed interface LoginState {
    object Idle : LoginState
    object Loading : LoginState
    data class Success(val data: UserResult) : LoginState
    data class Error(val message: String) : LoginState
}
