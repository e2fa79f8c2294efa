/*
 * Runs the sign-up screen. It fills in the labels and hints, keeps the sign-up button enabled only
 * while all three fields hold text, checks the form on click and passes a RegisterData to
 * RegisterViewModel. The activity is the text watcher, focus listener and click listener for its
 * own views, so each callback works out which view or state it was given. The result comes back
 * through the view model's registerState, which is collected in lifecycleScope from initialize.
 * That state toggles the progress indicator, shows errors in a snackbar or moves on to
 * LoginActivity.
 */
package com.selrinex.whatsapp.bulksender.features.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.selrinex.whatsapp.bulksender.R
import com.selrinex.whatsapp.bulksender.core.AiBuilderActivity
import com.selrinex.whatsapp.bulksender.features.login.data.models.RegisterData
import com.selrinex.whatsapp.bulksender.features.login.data.repository.TokenRepository
import com.selrinex.whatsapp.bulksender.features.login.state.RegisterState
import com.selrinex.whatsapp.bulksender.features.login.viewModel.RegisterViewModel
import com.selrinex.whatsapp.bulksender.utils.Utility
import kotlinx.coroutines.launch

class RegisterUserActivity : AiBuilderActivity() ,
    View.OnFocusChangeListener ,
    TextWatcher ,
    View.OnClickListener {


    private val viewModel: RegisterViewModel by viewModels()
    /**
     * True while the password is shown as plain text; it starts false to match the "show" label
     * that initialize sets.
     */
    var isPasswordShown: Boolean = false
    private var tokenRepository: TokenRepository? = null


    override fun setLayoutView(): Int {
        return R.layout.activity_register_user
    }

    override fun initialize(savedInstanceState: Bundle?) {
        // State collection starts here, before the field listeners are attached, so no register
        // state is missed once the user can submit.
        initializeTokenRepository()
        listenToState()
        // The literal "Connect VPN" is the format argument put into the sign_up_app string for the
        // title.
        val formattedText = String.format(getString(R.string.sign_up_app),"Connect VPN")
        findViewById<AppCompatTextView>(R.id.register_user_title_text_view).setText(formattedText)
        findViewById<EditText>(R.id.register_username_edit_text).hint = getString(R.string.username)
        findViewById<EditText>(R.id.register_email_id_edit_text).hint = getString(R.string.email_id)
        findViewById<EditText>(R.id.register_user_password_edit_text).hint = getString(R.string.password)
        findViewById<AppCompatTextView>(R.id.register_user_show_hide_password_text_view).text = getString(R.string.show)
        findViewById<AppCompatButton>(R.id.register_user_button).text = getString(R.string.sign_up)

        // The one watcher is shared by all three fields, so an edit in any of them runs
        // afterTextChanged.
        findViewById<EditText>(R.id.register_email_id_edit_text).addTextChangedListener(this)
        findViewById<EditText>(R.id.register_username_edit_text).addTextChangedListener(this)
        findViewById<EditText>(R.id.register_user_password_edit_text).addTextChangedListener(this)
        // Only the password field has a focus listener, so only its frame changes look on focus.
        findViewById<EditText>(R.id.register_user_password_edit_text).onFocusChangeListener = this
    }

    override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
        //nothing
    }

    override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
        //nothing
    }

    override fun afterTextChanged(editable: Editable?) {

        // All three fields are checked again on every edit. Clearing any single field turns the
        // button off again.
        findViewById<AppCompatButton>(R.id.register_user_button).isEnabled = Utility.hasText(findViewById<EditText>(R.id.register_email_id_edit_text))
                && Utility.hasText(findViewById<EditText>(R.id.register_user_password_edit_text))
                && Utility.hasText(findViewById<EditText>(R.id.register_username_edit_text))
    }

    override fun onFocusChange(view: View?, hasFocus: Boolean) {

        if (hasFocus) {
            // The frame around the password field, not the EditText itself, takes the focused or
            // normal drawable.
            findViewById<ConstraintLayout>(R.id.register_user_password_frame)
                .setBackgroundResource(R.drawable.rounded_edittext_focussed)
        } else {
            findViewById<ConstraintLayout>(R.id.register_user_password_frame).setBackgroundResource(R.drawable.rounded_edittext_normal)
        }

    }

    override fun onClick(v: View?) {


        // A null view has no id, so it falls to the empty else branch.
        when(v?.id) {

            R.id.register_user_screen_back -> {
                onBackPressed()
            }

            R.id.register_user_show_hide_password_text_view->{


                // The label always names the next action. While the password is hidden it reads
                // "hide" once tapped, and the transformation is removed.
                if (!isPasswordShown) {
                    findViewById<AppCompatTextView>(R.id.register_user_show_hide_password_text_view).text =  getString(R.string.hide)
                    findViewById<EditText>(R.id.register_user_password_edit_text).transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    findViewById<AppCompatTextView>(R.id.register_user_show_hide_password_text_view).text = getString(R.string.show)
                    findViewById<EditText>(R.id.register_user_password_edit_text).transformationMethod = PasswordTransformationMethod.getInstance()
                }
                // After the transformation method is swapped, the cursor is put back at the end of
                // the password text.
                findViewById<EditText>(R.id.register_user_password_edit_text).setSelection(findViewById<EditText>(R.id.register_user_password_edit_text).text.length)
                // The flag flips only after the branch above has read its old value.
                isPasswordShown = !isPasswordShown
            }

            R.id.register_user_button ->{

                // The checks run in order and only the first failure is reported. For example,
                // "abc12" (5 characters) shows the username-length message even if the email is
                // also wrong.
                if (findViewById<EditText>(R.id.register_username_edit_text).text.toString().length < 6) {
                    Utility.showSnackBar(findViewById(R.id.activity_register_user_parent_layout) , "Please enter minimum 6 characters of Username" , this)
                }
                else if (!Utility.isValidAlphaNumeric(findViewById<EditText>(R.id.register_username_edit_text).text.toString())) {
                    Utility.showSnackBar(findViewById(R.id.activity_register_user_parent_layout) , "Username can contain only Alphanumeric characters" , this)
                }
                else if (!Utility.isValidEmail(findViewById<EditText>(R.id.register_email_id_edit_text).text.toString())) {
                    Utility.showSnackBar(findViewById(R.id.activity_register_user_parent_layout) , "Please enter correct Email id" , this)
                }
                else if (findViewById<EditText>(R.id.register_user_password_edit_text).text.toString().length < 8)  {
                    Utility.showSnackBar(findViewById(R.id.activity_register_user_parent_layout) , "Please enter minimum 8 characters of Password" , this)
                }
                else {
                    // It is reached only when all four checks pass.
                    registerUserToWebView()
                }
            }

            else -> {}

        }
    }

    private fun initializeTokenRepository() {
        this.tokenRepository = TokenRepository(this)
    }



    private fun listenToState() {
        // The coroutine stays alive while the activity's lifecycle scope does, and it is cancelled
        // on destroy.
        lifecycleScope.launch {
            listenToRegister()
        }

    }

    private suspend fun listenToRegister() {
        // collect suspends for as long as the flow emits, and each emitted state is handled in
        // turn.
        viewModel.registerState.collect { s ->
            when (s) {
                is RegisterState.Idle -> finishLoading()
                is RegisterState.Loading -> {
                    // Loading only shows the indicator. Every other handled state hides it again
                    // through finishLoading.
                    findViewById<View>(R.id.register_user_sliding_progress_indicator).visibility = View.VISIBLE
                }

                is RegisterState.Success -> {
                    finishLoading()
                    // The loader is hidden before the screen moves on to LoginActivity.
                    registerSuccess()
                }

                is RegisterState.Error -> {
                    finishLoading()
                    // The error message from the state is shown as it is, in the same snackbar
                    // used for form checks.
                    Utility.showSnackBar(findViewById(R.id.activity_register_user_parent_layout) , s.message , this)

                }

                else -> {}

            }
        }
    }

    private fun registerSuccess() {
        startActivity(LoginActivity::class.java , true)
    }

    private fun finishLoading() {
        findViewById<View>(R.id.register_user_sliding_progress_indicator).visibility = View.GONE
        // Each state that ends loading also hides the keyboard, so the snackbar or the next screen
        // is not covered.
        Utility.hideKeyboard(this)
    }




    private fun registerUserToWebView() {
        val username = findViewById<EditText>(R.id.register_username_edit_text).text.toString()
        val email = findViewById<EditText>(R.id.register_email_id_edit_text).text.toString()
        // The username entered is passed as the user field of RegisterData.
        val user = username
        val pw = findViewById<EditText>(R.id.register_user_password_edit_text).text.toString()

        // The password is sent twice, as password and its confirmation
        val data = RegisterData(user, email, pw, pw)

        // Submitting only starts the request here. Its outcome reaches the screen through
        // registerState, which listenToRegister collects.
        viewModel.register(data)

    }
}
