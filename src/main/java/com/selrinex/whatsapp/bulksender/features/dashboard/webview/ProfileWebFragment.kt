/*
 * Shows the profile page by giving the base WebViewFragment its title and relative path. When its
 * view is torn down, it also starts a fresh login through the activity-scoped LoginViewModel. That
 * login uses the email and password kept by TokenRepository.
 */
package com.selrinex.whatsapp.bulksender.features.dashboard.webview

import androidx.fragment.app.activityViewModels

import com.selrinex.whatsapp.bulksender.core.WebViewFragment
import com.selrinex.whatsapp.bulksender.features.login.data.models.LoginData
import com.selrinex.whatsapp.bulksender.features.login.data.repository.TokenRepository
import com.selrinex.whatsapp.bulksender.features.login.viewModel.LoginViewModel

class ProfileWebFragment : WebViewFragment() {

    /**
     * Obtained with activityViewModels, so this is the same instance the host activity and its
     * other fragments get, and the login call outlives this fragment.
     */
    private val viewModel: LoginViewModel by activityViewModels()

    override fun title(): String {
        return "Profile"
    }

    override fun webViewUrl(): String {
        return "user/profile"
    }

    override fun onDestroyView() {
        // Log in again with the stored credentials when leaving the profile page
        activity?.let {
            val repository = TokenRepository(it)
            // A stored user is a precondition here: the !! throws if getUserToken returns null.
            val user = repository.getUserToken()!!
            viewModel.login(LoginData(email = user.email, password = user.password))
        }
        super.onDestroyView()
    }
}
