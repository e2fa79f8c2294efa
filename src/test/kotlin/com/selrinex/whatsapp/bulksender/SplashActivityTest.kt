/*
 * Starts SplashActivity under Robolectric and checks which screen it opens next. With no stored
 * user it opens LoginActivity after a delay between 2900 and 3100 ms of looper time. With a stored
 * user it signs in again: it opens the dashboard on success, or clears the user and opens login
 * when the server refuses.
 */
package com.selrinex.whatsapp.bulksender

import com.selrinex.whatsapp.bulksender.features.splash.SplashActivity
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
class SplashActivityTest {
    /**
     * A var, so the refusal test can replace it with a new AuthServer that knows no users.
     */
    private var server = AuthServer()

    @Before fun start() { server.start() }

    @After fun stop() = server.stop()

    @Test fun nobodySignedInOpensLoginAfterTheDelay() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleFor(2900)
        assertNull(nextStarted(splash))
        idleFor(200)
        assertEquals("LoginActivity", nextStarted(splash))
    }

    @Test fun aStoredUserSignsInAgainAndOpensTheDashboard() {
        signUp("alice01", "alice@example.com", "secret123")
        storeSignedInUser("alice@example.com", "secret123")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor { nextStarted(splash) == "DashboardActivity" }
        assertEquals("alice01", storedUser()!!.name)
    }

    @Test fun aStoredUserThatTheServerRefusesIsClearedAndLoginOpens() {
        signUp("alice01", "alice@example.com", "secret123")
        storeSignedInUser("alice@example.com", "secret123")
        // The user stays stored, but the new server has no sign-up for that user, so the splash
        // screen's sign-in is refused.
        server.stop()
        server = AuthServer().start()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor { nextStarted(splash) == "LoginActivity" }
        assertNull(storedUser())
    }
}
