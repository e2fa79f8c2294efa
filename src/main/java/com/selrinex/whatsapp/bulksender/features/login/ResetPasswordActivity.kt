/*
 * Finishes a password reset opened from a link whose query carries a token and an email. On start
 * it fills the email field from the link and asks CheckTokenViewModel to verify the pair, while
 * two coroutines collect the token-check and reset states. Click and text listeners are attached
 * only when the token check reports Success, so the buttons, toggles and field watchers stay inert
 * until then. After that each edit re-runs isValid to enable or disable the reset button, and a
 * tap sends ResetPasswordData to ResetPasswordViewModel. A reset success or a token error leaves
 * for LoginActivity through the base class's startActivity overload.
 */
package com.selrinex.whatsapp.bulksender.features.login

import android.os.Bundle
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import com.selrinex.whatsapp.bulksender.R
import com.selrinex.whatsapp.bulksender.core.AiBuilderActivity
import com.selrinex.whatsapp.bulksender.features.login.data.models.ResetPasswordData
import com.selrinex.whatsapp.bulksender.features.login.state.CheckPasswordState
import com.selrinex.whatsapp.bulksender.features.login.state.ResetPasswordState
import com.selrinex.whatsapp.bulksender.features.login.viewModel.CheckTokenViewModel
import com.selrinex.whatsapp.bulksender.features.login.viewModel.ResetPasswordViewModel
import com.selrinex.whatsapp.bulksender.utils.Utility
import kotlinx.coroutines.launch

/**
 * Acts as its own click listener and text watcher, so one onClick and one afterTextChanged serve
 * every registered view.
 */
class ResetPasswordActivity : AiBuilderActivity(), View.OnClickListener, TextWatcher{

    private val viewModel: ResetPasswordViewModel by viewModels()
    private val checkViewModel: CheckTokenViewModel by viewModels()

    /**
     * False means the next tap on the password toggle reveals the text; the flag is flipped only
     * after the views are updated.
     */
    private var isPasswordShown = false
    private var isPasswordConfirmationShow = false

    override fun setLayoutView(): Int {
        return R.layout.activity_reset_password
    }

    override fun initialize(savedInstanceState: Bundle?) {

        // If the link lacks either query parameter, no token check is requested, so the listeners
        // stay unattached unless the check state reaches Success some other way.
        val data : Uri? = intent.data
        data?.let {
           val token = it.getQueryParameter("token")
            val email = it.getQueryParameter("email")
            if (token != null && email != null){
                findViewById<EditText>(R.id.reset_email_edit_text).setText(email)
                checkViewModel.checkToken(token, email)
            }
        }
        // Collectors start here and run for the activity's lifecycle.
        listenToChanges()
    }
    override fun onClick(view: View) {
        view.let {
            when (it.id) {
                R.id.reset_password_screen_back -> onBackPressed()
                R.id.reset_password_button -> {
                    Utility.hideKeyboard(this)
                    // The token is read from the link again rather than stored, since isValid
                    // relies on the same source.
                    val data : Uri? = intent.data
                    val token= data?.getQueryParameter("token")
                    val password = findViewById<EditText>(R.id.reset_password_edit_text).text.toString()
                    val passwordConfirmation = findViewById<EditText>(R.id.reset_password_confirmation_edit_text).text.toString()
                    val email = findViewById<EditText>(R.id.reset_email_edit_text).text.toString()
                    // token!! cannot throw here because isValid has just required a non-null
                    // token.
                    if(isValid()) {
                       viewModel.postRequest(
                            ResetPasswordData(
                                email = email,
                                password = password,
                                passwordConfirmation = passwordConfirmation,
                                token = token!!
                            )
                        )
                    }else {
                        Utility.showSnackBar(
                            findViewById<FrameLayout>(R.id.reset_password_screen_parent_layout),
                            "Your password didn't match",
                            this
                        )
                    }
                }

                // HideReturnsTransformationMethod shows the characters as typed,
                // PasswordTransformationMethod masks them; the label names the action the next tap
                // will perform.
                R.id.reset_password_toggle -> {
                    if (!isPasswordShown) {
                        findViewById<AppCompatTextView>(R.id.reset_password_toggle).text = getString(R.string.hide)
                        findViewById<EditText>(R.id.reset_password_edit_text).transformationMethod =
                            HideReturnsTransformationMethod.getInstance()
                    } else {
                        findViewById<AppCompatTextView>(R.id.reset_password_toggle).text = getString(R.string.show)
                        findViewById<EditText>(R.id.reset_password_edit_text).transformationMethod =
                            PasswordTransformationMethod.getInstance()
                    }

                    // keep the cursor at the end after switching the transformation
                    findViewById<EditText>(R.id.reset_password_edit_text).setSelection(findViewById<EditText>(R.id.reset_password_edit_text).text.length)
                    // Toggled last so the branch above reads the state from before this tap.
                    isPasswordShown = !isPasswordShown
                }
                // Same scheme as the password toggle, with its own flag, so each field is shown or
                // masked on its own.
                R.id.reset_password_confirmation_toggle -> {
                    if (!isPasswordConfirmationShow) {
                        findViewById<AppCompatTextView>(R.id.reset_password_confirmation_toggle).text =
                            getString(R.string.hide)
                        findViewById<EditText>(R.id.reset_password_confirmation_edit_text).transformationMethod =
                            HideReturnsTransformationMethod.getInstance()
                    } else {
                        findViewById<AppCompatTextView>(R.id.reset_password_confirmation_toggle).text =
                            getString(R.string.show)
                        findViewById<EditText>(R.id.reset_password_confirmation_edit_text).transformationMethod =
                            PasswordTransformationMethod.getInstance()
                    }

                    // keep the cursor at the end after switching the transformation
                    findViewById<EditText>(R.id.reset_password_confirmation_edit_text).setSelection(
                        findViewById<EditText>(
                            R.id.reset_password_confirmation_edit_text
                        ).text.length
                    )
                    isPasswordConfirmationShow = !isPasswordConfirmationShow
                }
            }
        }
    }

    private fun isValid() : Boolean{
        val data : Uri? = intent.data
        val token= data?.getQueryParameter("token")
        val email = intent.data?.getQueryParameter("email")
        val password = findViewById<EditText>(R.id.reset_password_edit_text).text.toString()
        val passwordConfirmation = findViewById<EditText>(R.id.reset_password_confirmation_edit_text).text.toString()
        val emailText = findViewById<EditText>(R.id.reset_email_edit_text).text.toString()
        return (token != null) && (email != null) && (password == passwordConfirmation) && (emailText == email)
    }
    private fun listenToChanges() {
        // Each flow gets its own coroutine because collect suspends while the flow is active, so a
        // second collect in the same block would not start until the first ended.
        lifecycleScope.launch {
            checkToken()
        }
        lifecycleScope.launch {
            resetPassword()
        }
    }

    private suspend fun resetPassword() {
        // Loading, Success and Error are handled; any other state is ignored and leaves the
        // indicator as it is.
        viewModel.resetPasswordState.collect{
            when (it) {
                is ResetPasswordState.Loading -> showLoading()
                is ResetPasswordState.Success -> {
                    // The snackbar is shown before navigating to LoginActivity through the base
                    // class's startActivity overload.
                    Utility.showSnackBar(
                        findViewById<FrameLayout>(R.id.reset_password_screen_parent_layout),
                        "Successfully reset password",
                        this
                    )
                    hideLoading()
                    startActivity(LoginActivity::class.java, true)
                }
                is ResetPasswordState.Error -> {
                    // On failure the user stays on this screen with the fields intact and can try
                    // again.
                    Utility.showSnackBar(
                        findViewById<FrameLayout>(R.id.reset_password_screen_parent_layout),
                        it.message,
                        this
                    )
                    hideLoading()
                }
                else -> {}
            }
        }
    }

    private suspend fun checkToken() {
        // This collector gates the whole screen: listeners are attached only in the Success
        // branch.
        checkViewModel.checkTokenState.collect{
            when (it) {
                is CheckPasswordState.Loading -> showLoading()
                is CheckPasswordState.Success -> {
                    initializeClickListener()
                    initializeTextListener()
                    hideLoading()
                }
                is CheckPasswordState.Error -> {
                    // A token the server rejects shows its message and sends the user back to
                    // login, since no reset can proceed without it.
                    Utility.showSnackBar(
                        findViewById<FrameLayout>(R.id.reset_password_screen_parent_layout),
                        it.message,
                        this
                    )
                    hideLoading()
                    startActivity(LoginActivity::class.java, true)
                }
                else -> {}
            }
        }
    }

    /**
     * Registers this activity for the submit button, the back arrow and both show/hide toggles,
     * the four ids onClick handles.
     */
    private fun initializeClickListener() {
        findViewById<AppCompatButton>(R.id.reset_password_button).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.reset_password_screen_back).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.reset_password_toggle).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.reset_password_confirmation_toggle).setOnClickListener(this)
    }
    /**
     * All three fields share this watcher, so editing any of them re-runs the validity check.
     */
    private fun initializeTextListener() {
        findViewById<EditText>(R.id.reset_password_edit_text).addTextChangedListener(this)
        findViewById<EditText>(R.id.reset_password_confirmation_edit_text).addTextChangedListener(this)
        findViewById<EditText>(R.id.reset_email_edit_text).addTextChangedListener(this)
    }
    /**
     * The progress indicator is toggled between VISIBLE and GONE, so while hidden it takes no
     * layout space.
     */
    private fun showLoading() {
        findViewById<View>(R.id.reset_password_sliding_progress_indicator).visibility = View.VISIBLE
    }

    private fun hideLoading() {
        findViewById<View>(R.id.reset_password_sliding_progress_indicator).visibility = View.GONE
    }

    /**
     * beforeTextChanged and onTextChanged are required by TextWatcher but unused; validation waits
     * for afterTextChanged.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    /**
     * Recomputes the reset button's enabled state from isValid after every edit, so mismatched
     * passwords or an altered email disable it.
     */
    override fun afterTextChanged(s: Editable?) {
        findViewById<AppCompatButton>(R.id.reset_password_button).isEnabled = isValid()
    }
}
