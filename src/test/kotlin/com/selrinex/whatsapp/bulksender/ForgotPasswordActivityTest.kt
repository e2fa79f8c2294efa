/*
 * Fills in the email on ForgotPasswordActivity and checks the snackbar and the links that
 * AuthServer recorded as sent; one user is signed up before each test. A malformed address is
 * caught on the screen and an unknown one is refused by the server with its message shown. A known
 * one yields exactly one link.
 */
package com.selrinex.whatsapp.bulksender

import android.view.View
import android.widget.EditText
import com.selrinex.whatsapp.bulksender.features.login.ForgotPasswordActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.AuthServer

@RunWith(RobolectricTestRunner::class)
class ForgotPasswordActivityTest {
    private val server = AuthServer()
    /**
     * Lazy, so the activity is built on first use inside a test, after start has the server
     * running.
     */
    private val activity by lazy { Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().get() }

    @Before fun start() {
        server.start()
        signUp("alice01", "alice@example.com", "secret123")
    }

    @After fun stop() = server.stop()

    private fun send(email: String) {
        activity.findViewById<EditText>(R.id.forgot_password_edit_text).setText(email)
        activity.findViewById<View>(R.id.forgot_password_button).performClick()
    }

    @Test fun malformedEmailSendsNothing() {
        send("alice@")
        assertSnackbar(activity, "Please enter correct Email id")
        assertTrue(server.sentLinks.isEmpty())
    }

    @Test fun knownEmailSendsAResetLink() {
        send("alice@example.com")
        assertSnackbar(activity, "Successfully sent reset token to email")
        assertEquals(1, server.sentLinks.size)
        // The link ends with the form-encoded email parameter, with the @ written as %40.
        assertTrue(server.sentLinks[0].endsWith("&email=alice%40example.com"))
    }

    @Test fun unknownEmailShowsTheServersReason() {
        send("nobody@example.com")
        assertSnackbar(activity, "We can't find a user with that email address.")
        assertTrue(server.sentLinks.isEmpty())
    }
}
