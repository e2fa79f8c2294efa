/*
 * Submits a password reset request through AuthRepository and reports its progress as a
 * ResetPasswordState StateFlow. The flow starts at Idle. postRequest sets Loading, then Success
 * for a 200 or 201 status, or Error with the error body's message for any other status.
 */
package com.selrinex.whatsapp.bulksender.features.login.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selrinex.whatsapp.bulksender.features.login.data.models.ResetPasswordData
import com.selrinex.whatsapp.bulksender.features.login.data.repository.AuthRepository
import com.selrinex.whatsapp.bulksender.features.login.data.repository.errorMessage
import com.selrinex.whatsapp.bulksender.features.login.state.ResetPasswordState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ResetPasswordViewModel(
    private val repository: AuthRepository = AuthRepository()
) : ViewModel() {

    /**
     * Only postRequest writes this private flow, and callers observe it through the read-only view
     * below.
     */
    private val _resetPasswordState = MutableStateFlow<ResetPasswordState>(ResetPasswordState.Idle)
    val resetPasswordState: StateFlow<ResetPasswordState> = _resetPasswordState.asStateFlow()

    fun postRequest(data: ResetPasswordData) {
        viewModelScope.launch {
            _resetPasswordState.value = ResetPasswordState.Loading
            try {
                val response = repository.resetPassword(data)
                val code = response.code()

                // Any other status, such as 400 or 500, goes to the else branch.
                if (code == 200 || code == 201) {
                    _resetPasswordState.value = ResetPasswordState.Success
                } else {
                    _resetPasswordState.value = ResetPasswordState.Error(response.errorMessage())
                }

            } catch (e: Exception) {
                // toString() turns a null message into the text "null" rather than an empty
                // string.
                _resetPasswordState.value = ResetPasswordState.Error(e.message.toString())
            }
        }
    }

}
