/*
 * Runs the email and password login screen and reacts to the login states that the view model
 * emits. initialize sets things up in order: it creates the token repository, starts collecting
 * state, fills in the texts, then registers listeners. Text changes keep the login button enabled
 * only while both fields have text. A login click sends both fields to the view model, and its
 * Loading, Error, Success and Idle states show or hide the spinner, show a snackbar, or save the
 * user and open the dashboard. isPasswordShown records which transformation the password field
 * uses.
 */
package com.selrinex.whatsapp.bulksender.features.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.selrinex.whatsapp.bulksender.R
import com.selrinex.whatsapp.bulksender.core.AiBuilderActivity
import com.selrinex.whatsapp.bulksender.features.dashboard.DashboardActivity
import com.selrinex.whatsapp.bulksender.features.login.data.models.LoginData
import com.selrinex.whatsapp.bulksender.features.login.data.models.UserResult
import com.selrinex.whatsapp.bulksender.features.login.data.repository.TokenRepository
import com.selrinex.whatsapp.bulksender.features.login.state.LoginState
import com.selrinex.whatsapp.bulksender.features.login.viewModel.LoginViewModel
import com.selrinex.whatsapp.bulksender.utils.Utility
import kotlinx.coroutines.launch

class LoginActivity : AiBuilderActivity(), View.OnClickListener, TextWatcher, View.OnFocusChangeListener {

    /**
     * Set in initialize before state collection starts, because a Success state reaches
     * loginSuccess, which writes through it.
     */
    private lateinit var tokenRepository: TokenRepository
    /**
     * The viewModels delegate scopes the view model to this activity, so it survives configuration
     * changes.
     */
    private val viewModel: LoginViewModel by viewModels()
    /**
     * False means the password is masked; onClick flips it after each toggle.
     */
    private var isPasswordShown = false


    override fun setLayoutView(): Int {
        return R.layout.activity_login
    }

    /**
     * The repository must exist before listenToState runs, or an early Success would touch an
     * uninitialised lateinit property.
     */
    override fun initialize(savedInstanceState: Bundle?) {
        initializeTokenRepository()
        listenToState()
        initializeText()
        initializeListener()
    }

    private fun initializeTokenRepository() {
        tokenRepository = TokenRepository(this)
    }


    private fun listenToState() {
        // collect suspends, so it runs in lifecycleScope, which cancels the collection when the
        // activity is destroyed.
        lifecycleScope.launch {
            listenToLogin()
        }
    }

    private suspend fun listenToLogin() {
        // Only Loading shows the spinner; the other three states hide it through finishLoading
        // before doing their own work.
        viewModel.loginState.collect { state ->

            when (state) {
                LoginState.Idle -> {
                    finishLoading()
                }

                LoginState.Loading -> {
                   findViewById<View>(R.id.loadingSpinner).visibility = View.VISIBLE
                }

                is LoginState.Error -> {
                    finishLoading()
                    // The snackbar is anchored on the screen's parent layout and shows the message
                    // carried by the Error state.
                    Utility.showSnackBar(findViewById<FrameLayout>(R.id.login_screen_parent_layout), state.message, this)
                }

                is LoginState.Success -> {
                    finishLoading()
                    // The spinner is hidden and the keyboard dismissed before the user data is
                    // saved and the dashboard opens.
                    loginSuccess(state.data)
                }


            }
        }
    }

    private fun initializeListener() {
        findViewById<AppCompatTextView>(R.id.sign_up_with_email_text_view).setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.login_forgot_password).setOnClickListener(this)
        findViewById<EditText>(R.id.login_email_id_edit_text).addTextChangedListener(this)
        findViewById<EditText>(R.id.login_password_edit_text).addTextChangedListener(this)
        findViewById<EditText>(R.id.login_password_edit_text).onFocusChangeListener = this
    }

    private fun initializeText() {
        findViewById<AppCompatTextView>(R.id.sign_up_with_email_text_view).text =
            getString(R.string.sign_up_with_email)
        findViewById<AppCompatTextView>(R.id.log_in_with_email_title_text_view).text =
            getString(R.string.login_with_email)
        findViewById<EditText>(R.id.login_email_id_edit_text).hint =
            getString(R.string.email_only)
        findViewById<EditText>(R.id.login_password_edit_text).hint =
            getString(R.string.password)
        findViewById<AppCompatTextView>(R.id.tvShowHidePassword).text =
            getString(R.string.show)
        findViewById<AppCompatTextView>(R.id.login_forgot_password).text =
            getString(R.string.forget_password)
        findViewById<AppCompatButton>(R.id.login_button).text =
            getString(R.string.log_in)
    }

    override fun onClick(view: View?) {

        when (view?.id) {
            R.id.login_button -> {
                // Both fields are read as plain strings at click time, with no trimming or checks
                // beyond the button's enabled state.
                loginUserToWebView(
                    findViewById<EditText>(R.id.login_email_id_edit_text).text.toString(),
                    findViewById<EditText>(R.id.login_password_edit_text).text.toString()
                )

            }

            R.id.manual_login_screen_back -> {
                onBackPressed()
            }

            R.id.sign_up_with_email_text_view -> {
                startActivity(RegisterUserActivity::class.java, false)
            }

            R.id.login_forgot_password -> {
                startActivity(ForgotPasswordActivity::class.java, false)
            }

            R.id.tvShowHidePassword -> {
                // For example, the first tap with isPasswordShown false sets the label to hide,
                // shows the plain text, and then sets the flag to true.
                if (!isPasswordShown) {
                    findViewById<AppCompatTextView>(R.id.tvShowHidePassword).text =
                        getString(R.string.hide)
                    findViewById<EditText>(R.id.login_password_edit_text).transformationMethod =
                        HideReturnsTransformationMethod.getInstance()
                } else {
                    findViewById<AppCompatTextView>(R.id.tvShowHidePassword).text =
                        getString(R.string.show)
                    findViewById<EditText>(R.id.login_password_edit_text).transformationMethod =
                        PasswordTransformationMethod.getInstance()
                }
                // Puts the cursor back at the end of the typed password after the transformation
                // is swapped.
                findViewById<EditText>(R.id.login_password_edit_text).setSelection(findViewById<EditText>(R.id.login_password_edit_text).text.length)
                isPasswordShown = !isPasswordShown
            }

        }

    }


    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    /**
     * Runs for either field and rechecks both. For example, email filled and password empty leaves
     * the button disabled.
     */
    override fun afterTextChanged(s: Editable?) {
        findViewById<AppCompatButton>(R.id.login_button).isEnabled =
            Utility.hasText(findViewById<EditText>(R.id.login_email_id_edit_text)) &&
                    Utility.hasText(findViewById<EditText>(R.id.login_password_edit_text))
    }

    /**
     * Registered only on the password field, so the view argument is not checked; the highlight
     * goes on the enclosing layout.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (hasFocus) {
            findViewById<ConstraintLayout>(R.id.login_password_layout).setBackgroundResource(R.drawable.rounded_edittext_focussed)
        } else {
            findViewById<ConstraintLayout>(R.id.login_password_layout).setBackgroundResource(R.drawable.rounded_edittext_normal)
        }
    }


    /**
     * Shared by the Idle, Error and Success branches.
     */
    private fun finishLoading(){
        findViewById<View>(R.id.loadingSpinner).visibility = View.GONE
        Utility.hideKeyboard(this)
    }

    private fun loginSuccess(data: UserResult) {
        // The user data is stored before the dashboard starts.
        tokenRepository.saveUserData(data)
        startActivity(DashboardActivity::class.java, true)
    }




    /**
     * Wraps the credentials in LoginData; the result comes back later through loginState, not as a
     * return value.
     */
    private fun loginUserToWebView(email: String, password: String){
        val loginData = LoginData(email, password)
        viewModel.login(loginData)
    }





}
