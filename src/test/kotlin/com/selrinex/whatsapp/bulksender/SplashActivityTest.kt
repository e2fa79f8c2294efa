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
    private val server = AuthServer()

    @Before fun start() { server.start() }

    @After fun stop() = server.stop()

    @Test fun nobodySignedInOpensLoginAfterTheDelay() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleFor(2900)
        assertNull(nextStarted(splash))
        idleFor(200)
        assertEquals("LoginActivity", nextStarted(splash))
    }
}
