/*
 * Sends a forgot-password request for an email through AuthRepository and exposes its progress as
 * a read-only ForgotPasswordState flow. postRequest wraps the email in ForgotPasswordData inside a
 * viewModelScope coroutine. It sets Loading first, then Success for HTTP 200 or 201 and Error for
 * anything else.
 */
package com.selrinex.whatsapp.bulksender.features.login.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.selrinex.whatsapp.bulksender.features.login.data.models.ForgotPasswordData
import com.selrinex.whatsapp.bulksender.features.login.data.repository.AuthRepository
import com.selrinex.whatsapp.bulksender.features.login.data.repository.errorMessage
import com.selrinex.whatsapp.bulksender.features.login.state.ForgotPasswordState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ForgotPasswordViewModel(
    private val repository: AuthRepository = AuthRepository()
) : ViewModel() {

    /**
     * Starts at Idle, so observers see no result until postRequest is first called.
     */
    private val _forgotPasswordState = MutableStateFlow<ForgotPasswordState>(ForgotPasswordState.Idle)
    val forgotPasswordState = _forgotPasswordState.asStateFlow()

    fun postRequest(email: String) {
        viewModelScope.launch {
            _forgotPasswordState.value = ForgotPasswordState.Loading
            val data = ForgotPasswordData(email)
            try {
                val response = repository.forgotPassword(data)
                // Any other status, including other 2xx codes such as 204, is treated as failure.
                if (response.code() == 200 || response.code() == 201) {
                    _forgotPasswordState.value = ForgotPasswordState.Success
                } else {
                    // A refusal carries its reason in the error body's "message".
                    _forgotPasswordState.value = ForgotPasswordState.Error(response.errorMessage())
                }
            } catch (e: Exception) {
                // Thrown failures such as network errors become Error; a null message yields the
                // text "null".
                _forgotPasswordState.value = ForgotPasswordState.Error(e.message.toString())
            }
        }
    }
}
