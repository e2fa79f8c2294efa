/*
 * Requests a password reset for an email address. On initialize, a text watcher starts keeping the
 * send button enabled only while the field has text, and collection of the view model's state
 * begins. A send click hides the keyboard and validates the email, then either posts the request
 * or shows a snackbar. The collected states drive the progress indicator and the result snackbar.
 */
package com.selrinex.whatsapp.bulksender.features.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout

import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.lifecycleScope

import com.selrinex.whatsapp.bulksender.R
import com.selrinex.whatsapp.bulksender.core.AiBuilderActivity
import com.selrinex.whatsapp.bulksender.features.login.state.ForgotPasswordState
import com.selrinex.whatsapp.bulksender.features.login.viewModel.ForgotPasswordViewModel
import com.selrinex.whatsapp.bulksender.utils.Utility

import kotlinx.coroutines.launch

class ForgotPasswordActivity : AiBuilderActivity(), TextWatcher, View.OnClickListener {


    /**
     * Scoped to this activity with viewModels, so the request and its state survive configuration
     * changes but not the activity itself.
     */
    private val viewModel: ForgotPasswordViewModel by viewModels()

    override fun setLayoutView(): Int {
        return R.layout.activity_forgot_password
    }

    /**
     * Until the first edit, the button keeps whatever enabled state the layout gives it, because
     * only afterTextChanged sets it.
     */
    override fun initialize(savedInstanceState: Bundle?) {
        findViewById<EditText>(R.id.forgot_password_edit_text)
            .addTextChangedListener(this)
        listenToChanges()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    /**
     * Runs after every edit, so clearing the field disables the button again; both views are
     * looked up by id on each call.
     */
    override fun afterTextChanged(s: Editable?) {
        val sendButton = findViewById<AppCompatButton>(R.id.forgot_password_button)
        val editText = findViewById<EditText>(R.id.forgot_password_edit_text)
        sendButton.isEnabled = Utility.hasText(editText)
    }

    /**
     * Dispatches on the clicked view's id; a null view or any other id does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.forgot_password_screen_back -> {
                onBackPressed()
            }

            R.id.forgot_password_button -> {
                // The keyboard is hidden before validation, so it closes whether or not the email
                // passes.
                Utility.hideKeyboard(this)
                val email = findViewById<EditText>(R.id.forgot_password_edit_text).text.toString()
                if (Utility.isValidEmail(email)) {
                    viewModel.postRequest(email)
                } else {
                    // Invalid input never reaches the view model, so no Loading state is emitted
                    // and the indicator stays hidden.
                    val layout =
                        findViewById<FrameLayout>(R.id.forget_password_screen_parent_layout)
                    Utility.showSnackBar(layout, "Please enter correct Email id", this)
                }
            }
        }
    }
    private fun listenToChanges() {
        // The collection is tied to lifecycleScope and runs until the activity is destroyed,
        // including while the activity is stopped.
        lifecycleScope.launch {
            forgotPassword()
        }
    }
    private suspend fun forgotPassword() {
        viewModel.forgotPasswordState.collect { state ->
            when (state) {
                is ForgotPasswordState.Success -> {
                    val layout =
                        findViewById<FrameLayout>(R.id.forget_password_screen_parent_layout)
                    Utility.showSnackBar(
                        layout,
                        "Successfully sent reset token to email",
                        this
                    )
                    hideLoading()
                }

                is ForgotPasswordState.Error -> {
                    val layout =
                        findViewById<FrameLayout>(R.id.forget_password_screen_parent_layout)
                    Utility.showSnackBar(layout, state.message, this)
                    hideLoading()
                }

                // Success and Error both hide the indicator shown here, while Idle leaves it as it
                // is.
                ForgotPasswordState.Loading -> {
                    showLoading()
                }

                ForgotPasswordState.Idle -> {}
            }
        }
    }


    private fun showLoading () {
        findViewById<View>(R.id.forget_password_sliding_progress_indicator).visibility = View.VISIBLE
    }
    private fun hideLoading () {
        findViewById<View>(R.id.forget_password_sliding_progress_indicator).visibility = View.GONE
    }
}
