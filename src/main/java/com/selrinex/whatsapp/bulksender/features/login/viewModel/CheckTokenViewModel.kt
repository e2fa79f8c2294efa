/*
 * Runs a reset-token check through AuthRepository and publishes its progress as a read-only
 * CheckPasswordState flow. checkToken launches a viewModelScope coroutine that sets Loading, waits
 * for the repository, then sets Success or Error. Every call writes the same state, so overlapping
 * calls end on whichever finishes last.
 */
package com.selrinex.whatsapp.bulksender.features.login.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.selrinex.whatsapp.bulksender.features.login.data.repository.AuthRepository
import com.selrinex.whatsapp.bulksender.features.login.data.repository.errorMessage
import com.selrinex.whatsapp.bulksender.features.login.state.CheckPasswordState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CheckTokenViewModel(
    private val repository: AuthRepository = AuthRepository()
) : ViewModel() {

    private val _checkTokenState = MutableStateFlow<CheckPasswordState>(CheckPasswordState.Idle)
    val checkTokenState = _checkTokenState.asStateFlow()

    fun checkToken(token: String, email: String) {
        viewModelScope.launch {
            _checkTokenState.value = CheckPasswordState.Loading
            try {
                val response = repository.checkResetToken(token, email)
                // Only 200 and 201 count as success; any other status, even another 2xx, becomes
                // Error.
                if (response.code() == 200 || response.code() == 201) {
                    _checkTokenState.value = CheckPasswordState.Success
                } else {
                    // A refusal carries its reason in the error body's "message".
                    _checkTokenState.value = CheckPasswordState.Error(response.errorMessage())
                }
            } catch (e: Exception) {
                // A thrown exception becomes Error; a null message shows as the text "null".
                _checkTokenState.value = CheckPasswordState.Error(e.message.toString())
            }
        }
    }
}
