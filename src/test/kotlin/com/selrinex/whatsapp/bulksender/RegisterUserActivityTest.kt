/*
 * Registers through RegisterUserActivity's form against an AuthServer that starts with no users.
 * Local checks refuse bad input before any request is sent. Valid input creates a user who can
 * then sign in through LoginActivity. An email that is already taken is refused by the server,
 * with its message shown.
 */
package com.selrinex.whatsapp.bulksender

import android.widget.EditText
import com.selrinex.whatsapp.bulksender.features.login.LoginActivity
import com.selrinex.whatsapp.bulksender.features.login.RegisterUserActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.AuthServer

@RunWith(RobolectricTestRunner::class)
class RegisterUserActivityTest {
    private val server = AuthServer()
    private val activity by lazy { Robolectric.buildActivity(RegisterUserActivity::class.java).setup().get() }

    @Before fun start() { server.start() }

    @After fun stop() = server.stop()

    /**
     * Sets all three fields before each click, so each call replaces whatever the previous call
     * left in them.
     */
    private fun register(username: String, email: String, password: String) {
        activity.findViewById<EditText>(R.id.register_username_edit_text).setText(username)
        activity.findViewById<EditText>(R.id.register_email_id_edit_text).setText(email)
        activity.findViewById<EditText>(R.id.register_user_password_edit_text).setText(password)
        activity.findViewById<android.view.View>(R.id.register_user_button).performClick()
    }

    /**
     * Each call fixes one more field, which shows the order of checks. The username must have at
     * least 6 characters ("abc12" has 5) and contain only letters and digits (the underscore
     * fails). Then the email format is checked, and then the password must have at least 8
     * characters ("short" has 5).
     */
    @Test fun localChecksRunInOrderAndSendNothing() {
        register("abc12", "not-an-email", "short")
        assertSnackbar(activity, "Please enter minimum 6 characters of Username")
        register("abc_123", "not-an-email", "short")
        assertSnackbar(activity, "Username can contain only Alphanumeric characters")
        register("abc123", "not-an-email", "short")
        assertSnackbar(activity, "Please enter correct Email id")
        register("abc123", "abc@example.com", "short")
        assertSnackbar(activity, "Please enter minimum 8 characters of Password")
        // None of the four refusals may start another screen.
        assertNull(nextStarted(activity))
    }

    @Test fun validInputCreatesTheUserWhoCanThenSignIn() {
        register("bob2024", "bob@example.com", "password1")
        // Success opens LoginActivity; the new user then signs in on a new LoginActivity and is
        // stored with the registered name.
        waitFor { nextStarted(activity) == "LoginActivity" }

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.login_email_id_edit_text).setText("bob@example.com")
        login.findViewById<EditText>(R.id.login_password_edit_text).setText("password1")
        login.findViewById<android.view.View>(R.id.login_button).performClick()
        waitFor { nextStarted(login) == "DashboardActivity" }
        assertEquals("bob2024", storedUser()!!.name)
    }

    @Test fun takenEmailShowsTheServersReason() {
        // The email is signed up first, so the form's request meets an email that is already taken
        // while its username differs.
        signUp("carol01", "carol@example.com", "password1")
        register("carol02", "carol@example.com", "password2")
        assertSnackbar(activity, "The email has already been taken.")
        assertNull(nextStarted(activity))
    }
}
