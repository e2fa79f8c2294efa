/*
 * Runs a login request through AuthRepository on viewModelScope and publishes its progress as a
 * LoginState StateFlow that a UI can collect. Each login call sets Loading, then Success with the
 * response body's data or Error with a message. The flow starts at Idle, and nothing here resets
 * it.
 */
package com.selrinex.whatsapp.bulksender.features.login.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selrinex.whatsapp.bulksender.features.login.data.models.LoginData
import com.selrinex.whatsapp.bulksender.features.login.data.repository.AuthRepository
import com.selrinex.whatsapp.bulksender.features.login.data.repository.errorMessage
import com.selrinex.whatsapp.bulksender.features.login.state.LoginState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginViewModel(   private val repository: AuthRepository = AuthRepository()) : ViewModel()   {


    /**
     * Only this class writes the mutable flow, and callers get the read-only view.
     */
    private val _loginState = MutableStateFlow<LoginState>(LoginState.Idle)
    val loginState: StateFlow<LoginState> = _loginState.asStateFlow()

    fun login(data: LoginData) {

        // Each call starts its own coroutine, and overlapping calls write the same flow, so the
        // last one to finish sets the final state.
        viewModelScope.launch {
            _loginState.value = LoginState.Loading

            try {
                val response = repository.login(data)

                val result= response.body()
                val code = response.code()

                // Only 200 and 201 count as success; every other status becomes Error with the
                // error body's message.
                if (code == 200 || code == 201){
                    // A null body or null data throws here, and the catch below turns that into
                    // Error.
                    val data = result!!.data!!
                    _loginState.value = LoginState.Success(data)
                }else{
                    _loginState.value = LoginState.Error(response.errorMessage())
                }

            } catch (e: Exception) {
                // An exception from the request or from the checks above lands here, and a null
                // message becomes an empty string.
                _loginState.value = LoginState.Error(e.message ?: "")
            }
        }
    }
}
