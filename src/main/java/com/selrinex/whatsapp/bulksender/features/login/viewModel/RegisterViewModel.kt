/*
 * Sends a registration request through AuthRepository and publishes its progress as a
 * RegisterState StateFlow for a UI to observe. The flow starts at Idle. Each register call sets
 * Loading, then Success or Error depending on the response status. Thrown exceptions also end in
 * Error, with an empty string when they carry no message.
 */
package com.selrinex.whatsapp.bulksender.features.login.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selrinex.whatsapp.bulksender.features.login.data.models.RegisterData
import com.selrinex.whatsapp.bulksender.features.login.data.repository.AuthRepository
import com.selrinex.whatsapp.bulksender.features.login.data.repository.errorMessage
import com.selrinex.whatsapp.bulksender.features.login.state.RegisterState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RegisterViewModel(

    private val repository: AuthRepository = AuthRepository()

) : ViewModel() {

    private val _registerState = MutableStateFlow<RegisterState>(RegisterState.Idle)
    val registerState: StateFlow<RegisterState> = _registerState.asStateFlow()


    fun register(data: RegisterData) {

        // Calls are not deduplicated. Each one launches a coroutine in viewModelScope, which is
        // cancelled when the ViewModel is cleared, and the flow keeps the last state written.
        viewModelScope.launch {
            _registerState.value = RegisterState.Loading

            try {
                val response = repository.register(data)
                val code = response.code()

                // Success carries no payload; only 200 or 201 count, other statuses report the
                // error body's message.
                if (code == 200 || code == 201) {

                    _registerState.value = RegisterState.Success

                } else {
                    _registerState.value = RegisterState.Error(response.errorMessage())
                }

            } catch (e: Exception) {
                _registerState.value = RegisterState.Error(e.message ?: "")
            }
        }
    }
}
