/*
 * Exercises LoginActivity's form against an AuthServer holding one signed-up user. The views are
 * lazy, so the activity is built on first use inside a test, after start has the server running.
 * The tests cover the button's enabled state, the show/hide toggle, and the outcomes of a right
 * and a wrong password. They check the stored user and the next started activity.
 */
package com.selrinex.whatsapp.bulksender

import android.content.Intent
import android.text.method.PasswordTransformationMethod
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.selrinex.whatsapp.bulksender.features.login.LoginActivity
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
import org.robolectric.Shadows.shadowOf
import stubs.AuthServer

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val server = AuthServer()
    private val activity by lazy { Robolectric.buildActivity(LoginActivity::class.java).setup().get() }
    private val email by lazy { activity.findViewById<EditText>(R.id.login_email_id_edit_text) }
    private val password by lazy { activity.findViewById<EditText>(R.id.login_password_edit_text) }
    private val button by lazy { activity.findViewById<Button>(R.id.login_button) }

    @Before fun start() {
        server.start()
        signUp("alice01", "alice@example.com", "secret123")
    }

    @After fun stop() = server.stop()

    /**
     * The button needs text in both fields: setting only the email leaves it disabled, adding a
     * password enables it, and clearing the email disables it again.
     */
    @Test fun buttonIsEnabledOnlyWhileBothFieldsHaveText() {
        assertFalse(button.isEnabled)
        email.setText("alice@example.com")
        assertFalse(button.isEnabled)
        password.setText("x")
        assertTrue(button.isEnabled)
        email.setText("")
        assertFalse(button.isEnabled)
    }

    @Test fun showHideFlipsThePasswordField() {
        val toggle = activity.findViewById<TextView>(R.id.tvShowHidePassword)
        password.setText("secret123")
        toggle.performClick()
        assertEquals("Hide", toggle.text.toString())
        // While shown, the field may have no transformation method or one of another kind; the as?
        // cast turns either case into null.
        assertNull(password.transformationMethod as? PasswordTransformationMethod)
        toggle.performClick()
        assertEquals("Show", toggle.text.toString())
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
    }

    @Test fun rightPasswordStoresTheUserAndOpensTheDashboardAsANewTask() {
        email.setText("alice@example.com")
        password.setText("secret123")
        button.performClick()
        // peek leaves the intent queued, so the next line can still take it.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals("DashboardActivity", next.component!!.shortClassName.substringAfterLast('.'))
        // The flags must equal exactly NEW_TASK or CLEAR_TASK, which leaves no login screen in the
        // back stack; any additional flag fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertEquals("alice01", storedUser()!!.name)
        assertEquals("secret123", storedUser()!!.password)
    }

    @Test fun wrongPasswordShowsTheServersReasonAndStays() {
        email.setText("alice@example.com")
        password.setText("wrong-password")
        button.performClick()
        assertSnackbar(activity, "These credentials do not match our records.")
        assertNull(nextStarted(activity))
        // A refused sign-in must store nothing.
        assertNull(storedUser())
    }
}
