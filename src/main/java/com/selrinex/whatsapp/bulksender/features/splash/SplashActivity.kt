/*
 * Shows the splash layout, then picks the next screen. If a token is stored, it logs in again with
 * the saved email and password: on success it saves the returned user data, and on error it clears
 * the token. In every case it waits before navigating. The repository is created in initialize and
 * read again at navigation time, so the login result decides the destination.
 */
package com.selrinex.whatsapp.bulksender.features.splash

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.selrinex.whatsapp.bulksender.R
import com.selrinex.whatsapp.bulksender.core.AiBuilderActivity
import com.selrinex.whatsapp.bulksender.features.dashboard.DashboardActivity
import com.selrinex.whatsapp.bulksender.features.login.LoginActivity
import com.selrinex.whatsapp.bulksender.features.login.data.models.LoginData
import com.selrinex.whatsapp.bulksender.features.login.data.repository.TokenRepository
import com.selrinex.whatsapp.bulksender.features.login.state.LoginState
import com.selrinex.whatsapp.bulksender.features.login.viewModel.LoginViewModel
import kotlinx.coroutines.launch

class SplashActivity : AiBuilderActivity() {
    internal lateinit var tokenRepository: TokenRepository

    private val loginViewModel: LoginViewModel by viewModels()

    override fun setLayoutView(): Int {
        return R.layout.activity_splash
    }

    override fun initialize(savedInstanceState: Bundle?) {
        tokenRepository = TokenRepository(this)
        checkIfLoggedIn()
    }


    private fun checkIfLoggedIn() {
        if (tokenRepository.isLoggedIn()) {
            // Relies on isLoggedIn() being true only when getUserToken() returns a token, since
            // the non-null assertion throws otherwise.
            val userToken = tokenRepository.getUserToken()!!
            val loginData = LoginData(userToken.email, userToken.password)
            lifecycleScope.launch {
                loginViewModel.login(loginData)

                // Any state other than Error or Success is ignored, and each Error or Success that
                // is emitted schedules its own delayed navigation.
                loginViewModel.loginState.collect { res ->
                    if (res is LoginState.Error) {
                        tokenRepository.clear()
                        delayTimeForSplash()
                    }
                    if (res is LoginState.Success) {
                        tokenRepository.saveUserData(res.data)
                        delayTimeForSplash()
                    }
                }
            }
        } else {
            delayTimeForSplash()
        }

    }

    /**
     * Posts navigation to the main looper after SLEEP_TIME milliseconds (3000, so three seconds).
     */
    internal fun delayTimeForSplash() {
        Handler(Looper.getMainLooper()).postDelayed(
            {
                navigateToNextScreen()
            },
            SLEEP_TIME
        )
    }


    private fun navigateToNextScreen() {
        // Re-reads the login flag, so a token cleared after a failed login sends the user to
        // LoginActivity.
        if (tokenRepository.isLoggedIn()) {
            startActivity(DashboardActivity::class.java, false)
        } else {
            startActivity(LoginActivity::class.java, false)
        }
        // Closes the splash screen so Back does not return to it.
        finish()
    }

    companion object {
        private const val SLEEP_TIME = 3000L
    }

}
