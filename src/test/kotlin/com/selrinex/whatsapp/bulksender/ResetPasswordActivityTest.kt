/*
 * Runs a full password reset. ForgotPasswordActivity asks AuthServer for a link, and the link is
 * opened through the manifest's VIEW filter into ResetPasswordActivity. The form is submitted only
 * after the token check has attached the button's listener, because a click before then would have
 * no handler. Results are checked by the snackbar, the next started activity, and signing in
 * directly through AuthRepository with the old and new passwords.
 */
package com.selrinex.whatsapp.bulksender

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.selrinex.whatsapp.bulksender.features.login.ForgotPasswordActivity
import com.selrinex.whatsapp.bulksender.features.login.ResetPasswordActivity
import com.selrinex.whatsapp.bulksender.features.login.data.models.LoginData
import com.selrinex.whatsapp.bulksender.features.login.data.repository.AuthRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AuthServer

@RunWith(RobolectricTestRunner::class)
class ResetPasswordActivityTest {
    private val server = AuthServer()

    @Before fun start() {
        server.start()
        signUp("alice01", "alice@example.com", "secret123")
    }

    @After fun stop() = server.stop()

    /** Asks for a reset link on the forgot-password screen, as the user does. */
    private fun sentLink(): String {
        val forgot = Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup().get()
        forgot.findViewById<EditText>(R.id.forgot_password_edit_text).setText("alice@example.com")
        forgot.findViewById<View>(R.id.forgot_password_button).performClick()
        // The request completes asynchronously, so the helper waits until the server records a
        // link; last() takes the newest one if earlier links exist.
        waitFor { server.sentLinks.isNotEmpty() }
        return server.sentLinks.last()
    }

    /** Opens [link] as the system does: through the manifest's VIEW filter. */
    private fun open(link: String): ResetPasswordActivity {
        // BROWSABLE and the app's package match a link opened from a browser and limit resolution
        // to this app; the assertion below fails if the filter stops matching.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .setPackage(RuntimeEnvironment.getApplication().packageName)
        val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!
        assertEquals(ResetPasswordActivity::class.java.name, target.activityInfo.name)
        return Robolectric.buildActivity(ResetPasswordActivity::class.java, intent).setup().get()
    }

    /** The form's listeners are attached once the server accepts the token. */
    private fun ResetPasswordActivity.waitForTheTokenCheck() =
        waitFor { findViewById<View>(R.id.reset_password_button).hasOnClickListeners() }

    private fun ResetPasswordActivity.submit(password: String, confirmation: String) {
        findViewById<EditText>(R.id.reset_password_edit_text).setText(password)
        findViewById<EditText>(R.id.reset_password_confirmation_edit_text).setText(confirmation)
        findViewById<View>(R.id.reset_password_button).performClick()
    }

    /**
     * Signs in outside any activity by blocking on the suspend login call; only an HTTP 200 reply
     * counts as success.
     */
    private fun signsIn(password: String) =
        runBlocking { AuthRepository().login(LoginData("alice@example.com", password)) }.code() == 200

    @Test fun theSentLinkResetsThePasswordOnceTheTokenIsChecked() {
        val reset = open(sentLink())
        // The email field is filled in from the opened link even before the token check returns.
        assertEquals("alice@example.com", reset.findViewById<EditText>(R.id.reset_email_edit_text).text.toString())
        reset.waitForTheTokenCheck()
        reset.submit("newpass123", "newpass123")
        assertTrue(reset.findViewById<View>(R.id.reset_password_button).isEnabled)
        waitFor { nextStarted(reset) == "LoginActivity" }
        assertSnackbar(reset, "Successfully reset password")
        assertTrue(signsIn("newpass123"))
        // The old password must stop working once the new one is set.
        assertFalse(signsIn("secret123"))
    }

    /**
     * Mismatched passwords are refused on the screen, and the server's password stays unchanged.
     */
    @Test fun differentPasswordsAreRefusedOnTheScreen() {
        val reset = open(sentLink())
        reset.waitForTheTokenCheck()
        reset.submit("newpass123", "newpass124")
        assertSnackbar(reset, "Your password didn't match")
        assertNull(nextStarted(reset))
        assertTrue(signsIn("secret123"))
    }

    /**
     * Both screens pass the token check before either one submits. The first reset spends the
     * token, so the server refuses the second submit and that screen stays. Opening the spent
     * link, or a link with an altered token, then fails at the check itself: the snackbar shows,
     * LoginActivity opens and no listener is attached.
     */
    @Test fun aSpentOrWrongTokenShowsTheServersReasonAndOpensLogin() {
        val link = sentLink()
        val first = open(link)
        val second = open(link)
        first.waitForTheTokenCheck()
        second.waitForTheTokenCheck()
        first.submit("newpass123", "newpass123")
        waitFor { nextStarted(first) == "LoginActivity" }
        assertSnackbar(first, "Successfully reset password")
        second.submit("other1234", "other1234")
        assertSnackbar(second, "This password reset token is invalid.")
        assertNull(nextStarted(second))

        // The replace puts an x at the start of the token value, giving a token the server never
        // issued.
        for (spentOrWrong in listOf(link, link.replace("token=", "token=x"))) {
            val again = open(spentOrWrong)
            assertSnackbar(again, "This password reset token is invalid.")
            assertEquals("LoginActivity", nextStarted(again))
            assertFalse(again.findViewById<View>(R.id.reset_password_button).hasOnClickListeners())
        }
    }
}
