/*
 * Drives DashboardActivity under Robolectric against an AuthServer where one user is signed up
 * before every test. Tests that call storeSignedInUser get the signed-in dashboard, and the others
 * get the signed-out one. Navigation goes through the bottom tabs, the FAB, the drawer menu and
 * the back key. Each check reads the fragment shown, the page in its WebView or the next started
 * activity. Timed behaviour is checked by idling the main looper for set amounts, and server
 * replies are awaited with waitFor conditions.
 */
package com.selrinex.whatsapp.bulksender

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.selrinex.whatsapp.bulksender.features.account.AccountFragment
import com.selrinex.whatsapp.bulksender.features.dashboard.DashboardActivity
import com.selrinex.whatsapp.bulksender.features.dashboard.webview.DashboardWebFragment
import com.selrinex.whatsapp.bulksender.features.dashboard.webview.ProfileWebFragment
import com.selrinex.whatsapp.bulksender.features.login.LoginRequiredActivity
import com.selrinex.whatsapp.bulksender.features.login.data.models.UserResult
import com.selrinex.whatsapp.bulksender.features.login.data.repository.TokenRepository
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
import org.robolectric.Shadows.shadowOf
import stubs.AuthServer

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {
    /**
     * A var, so a test can replace the server partway through; stop in the After method then stops
     * whichever instance is current.
     */
    private var server = AuthServer()
    /**
     * The exact header map that the first dashboard page load must carry for the stored user; the
     * whole map is compared, so any extra header fails the check.
     */
    private val basicHeader = mapOf("Authorization" to "Basic YWxpY2VAZXhhbXBsZS5jb206c2VjcmV0MTIz")

    @Before fun start() {
        server.start()
        signUp("alice01", "alice@example.com", "secret123")
    }

    @After fun stop() = server.stop()

    /**
     * Each call builds a new activity through the full setup lifecycle, so it reflects whatever
     * user is stored at that moment.
     */
    private fun dashboard() = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()

    /**
     * Reads the name from the drawer's header view at index 0; toString makes assertEquals compare
     * content rather than a CharSequence object.
     */
    private fun DashboardActivity.drawerName() = findViewById<NavigationView>(R.id.dashboard_screen_drawer)
        .getHeaderView(0).findViewById<TextView>(R.id.tv_drawer_username).text.toString()

    /**
     * Sends both key down and key up, then idles 300 ms so the back handling and any fragment swap
     * finish before the caller checks anything.
     */
    private fun DashboardActivity.back() {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idleFor(300)
    }

    /**
     * Signed out: the four content tabs, the FAB, a drawer item and the support row each open
     * LoginRequiredActivity, while the two login views open LoginActivity directly.
     */
    @Test fun signedOutOpensOnTheAccountScreenAndEverythingElseAsksForALogin() {
        val dashboard = dashboard()
        assertTrue(shown(dashboard) is AccountFragment)
        val bottom = dashboard.findViewById<BottomNavigationView>(R.id.bottom_navigation_menu)
        assertEquals(R.id.action_settings, bottom.selectedItemId)

        for (tab in listOf(R.id.action_home, R.id.action_devices, R.id.action_templates, R.id.action_chat)) {
            dashboard.tab(tab)
            // Each refused tab must leave both the shown fragment and the selected item on
            // settings.
            assertEquals("LoginRequiredActivity", nextStarted(dashboard))
            assertTrue(shown(dashboard) is AccountFragment)
            assertEquals(R.id.action_settings, bottom.selectedItemId)
        }
        dashboard.findViewById<View>(R.id.fab).performClick()
        assertEquals("LoginRequiredActivity", nextStarted(dashboard))
        dashboard.findViewById<NavigationView>(R.id.dashboard_screen_drawer).menu
            .performIdentifierAction(R.id.action_bulk_message, 0)
        assertEquals("LoginRequiredActivity", nextStarted(dashboard))
        shown(dashboard).requireView().findViewById<View>(R.id.settings_support_frame).performClick()
        assertEquals("LoginRequiredActivity", nextStarted(dashboard))
        shown(dashboard).requireView().findViewById<View>(R.id.btnLoginSignUp).performClick()
        assertEquals("LoginActivity", nextStarted(dashboard))
        shown(dashboard).requireView().findViewById<View>(R.id.settings_login_sign_up_frame).performClick()
        assertEquals("LoginActivity", nextStarted(dashboard))
    }

    /**
     * Ok finishes at once but opens LoginActivity only after a delay: nothing at 400 ms,
     * LoginActivity at 500 ms, so the delay lies between the two. Cancel finishes and opens
     * nothing, even after a full second.
     */
    @Test fun loginRequiredOkOpensLoginAfterHalfASecondAndCancelOnlyCloses() {
        val ok = Robolectric.buildActivity(LoginRequiredActivity::class.java).setup().get()
        ok.findViewById<View>(R.id.login_ok_button).performClick()
        assertTrue(ok.isFinishing)
        idleFor(400)
        assertNull(nextStarted(ok))
        idleFor(100)
        assertEquals("LoginActivity", nextStarted(ok))

        val cancel = Robolectric.buildActivity(LoginRequiredActivity::class.java).setup().get()
        cancel.findViewById<View>(R.id.login_cancel_button).performClick()
        assertTrue(cancel.isFinishing)
        idleFor(1000)
        assertNull(nextStarted(cancel))
    }

    /**
     * Signed in: home loads with the basic header, the other three tabs load their pages, settings
     * shows the account screen, and the FAB leads to the template page.
     */
    @Test fun signedInOpensOnTheDashboardPageAndTheTabsAndFabShowTheirPages() {
        storeSignedInUser("alice@example.com", "secret123")
        val dashboard = dashboard()
        assertTrue(shown(dashboard) is DashboardWebFragment)
        assertEquals("https://app.example/user/dashboard", dashboard.page())
        assertEquals(basicHeader, shadowOf(webViewOf(shown(dashboard))).lastAdditionalHttpHeaders)
        assertEquals("Dashboard", shown(dashboard).requireView().findViewById<TextView>(R.id.group_chat_title).text)

        dashboard.tab(R.id.action_devices)
        assertEquals("https://app.example/user/device-list", dashboard.page())
        dashboard.tab(R.id.action_templates)
        assertEquals("https://app.example/user/my-template", dashboard.page())
        dashboard.tab(R.id.action_chat)
        assertEquals("https://app.example/user/autoreply-chatbot", dashboard.page())
        dashboard.tab(R.id.action_settings)
        assertTrue(shown(dashboard) is AccountFragment)
        // The FAB must sit wholly above the bottom bar, with its bottom edge at or above the bar's
        // top edge.
        assertTrue(dashboard.findViewById<View>(R.id.fab).bottom <= dashboard.findViewById<View>(R.id.bottom_navigation_menu).top)
        dashboard.findViewById<View>(R.id.fab).performClick()
        idleFor(100)
        assertEquals("https://app.example/user/my-template", dashboard.page())
    }

    /**
     * The menu icon is looked up in the shown fragment's view; a second click must close the
     * drawer that the first one opened.
     */
    @Test fun theMenuIconTogglesTheDrawerAndEachDrawerItemShowsItsPage() {
        storeSignedInUser("alice@example.com", "secret123")
        val dashboard = dashboard()
        val drawer = dashboard.drawerLayout
        shown(dashboard).requireView().findViewById<View>(R.id.iv_menu).performClick()
        settle(drawer)
        assertTrue(drawer.isOpen)
        shown(dashboard).requireView().findViewById<View>(R.id.iv_menu).performClick()
        settle(drawer)
        assertFalse(drawer.isOpen)

        // Every drawer item maps to a page path. The page title must equal the menu item's title,
        // and the drawer must be closed after each choice.
        val pages = mapOf(
            R.id.action_home_drawer to "user/dashboard", R.id.action_account to "user/profile",
            R.id.action_my_apps to "user/apps-list", R.id.action_single_send to "user/sent-text-message",
            R.id.action_contacts to "user/contact", R.id.action_bulk_message to "user/bulk-message",
            R.id.action_scheduled_message to "user/schedule-message-list",
            R.id.action_message_log to "user/message-log", R.id.action_supports to "user/support-ticket",
            R.id.action_auth_key to "user/auth-key", R.id.action_devices_drawer to "user/device-list",
            R.id.action_templates_drawer to "user/my-template",
            R.id.action_chat_drawer to "user/autoreply-chatbot", R.id.action_subscriptions to "user/subscription"
        )
        val menu = dashboard.findViewById<NavigationView>(R.id.dashboard_screen_drawer).menu
        for ((item, path) in pages) {
            // The drawer is reopened on each pass, because choosing an item closes it.
            drawer.open()
            settle(drawer)
            menu.performIdentifierAction(item, 0)
            settle(drawer)
            assertEquals("https://app.example/$path", dashboard.page())
            assertEquals(menu.findItem(item).title, shown(dashboard).requireView().findViewById<TextView>(R.id.group_chat_title).text)
            assertFalse(drawer.isOpen)
        }
    }

    /**
     * The header name is empty right after setup and is filled in only once 3000 ms of looper time
     * have passed.
     */
    @Test fun theDrawerHeaderShowsTheUserAfterThreeSeconds() {
        storeSignedInUser("alice@example.com", "secret123")
        val dashboard = dashboard()
        assertEquals("", dashboard.drawerName())
        idleFor(3000)
        assertEquals("alice01", dashboard.drawerName())
    }

    @Test fun backStepsThePageHistoryThenGoesHomeThenLeaves() {
        storeSignedInUser("alice@example.com", "secret123")
        val dashboard = dashboard()
        val home = shown(dashboard)
        // The page's part: the WebView shows the dashboard, then a page that a link led to.
        shadowOf(webViewOf(home)).pushEntryToHistory("https://app.example/user/dashboard")
        shadowOf(webViewOf(home)).pushEntryToHistory("https://app.example/user/contact")
        dashboard.back()
        // With two history entries, one back press goes back once inside the WebView and leaves it
        // with no further history. The home fragment stays, and the activity does not finish.
        assertEquals(1, shadowOf(webViewOf(home)).goBackInvocations)
        assertFalse(webViewOf(home).canGoBack())
        assertTrue(shown(dashboard) === home)
        assertFalse(dashboard.isFinishing)

        // From another tab, back returns to home and reselects its tab; on home with no WebView
        // history, back finishes the activity.
        dashboard.tab(R.id.action_devices)
        dashboard.back()
        assertTrue(shown(dashboard) is DashboardWebFragment)
        assertEquals(R.id.action_home, dashboard.findViewById<BottomNavigationView>(R.id.bottom_navigation_menu).selectedItemId)
        dashboard.back()
        assertTrue(dashboard.isFinishing)
    }

    /**
     * The user is stored with an outdated name, which the header shows after 3 s. Leaving the
     * profile page signs in again, and the server's name replaces the old one in the header, the
     * account screen and storage.
     */
    @Test fun leavingTheProfilePageSignsInAgainAndRefreshesTheHeaderAndAccountScreen() {
        TokenRepository(RuntimeEnvironment.getApplication())
            .saveUserData(UserResult("alice@example.com", "stale name", "secret123", null))
        val dashboard = dashboard()
        idleFor(3000)
        assertEquals("stale name", dashboard.drawerName())
        dashboard.tab(R.id.action_settings)
        shown(dashboard).requireView().findViewById<View>(R.id.settings_account_settings_frame).performClick()
        idleFor(100)
        assertTrue(shown(dashboard) is ProfileWebFragment)

        dashboard.tab(R.id.action_settings)
        // The sign-in is a server call, so the test waits for the header to change rather than
        // idling a fixed time.
        waitFor { dashboard.drawerName() == "alice01" }
        assertEquals("alice01", shown(dashboard).requireView().findViewById<TextView>(R.id.tvAccountName).text)
        assertEquals("alice01", storedUser()!!.name)
    }

    /**
     * The replacement AuthServer has no signed-up users, so the sign-in that follows leaving the
     * profile page is refused. The app must then clear the stored user and return to settings.
     */
    @Test fun aRefusalAfterTheProfilePageClearsTheUserAndReturnsToSettings() {
        storeSignedInUser("alice@example.com", "secret123")
        val dashboard = dashboard()
        dashboard.findViewById<NavigationView>(R.id.dashboard_screen_drawer).menu
            .performIdentifierAction(R.id.action_account, 0)
        idleFor(100)
        server.stop()
        server = AuthServer().start()

        // Leaving the profile page for the home tab is what triggers the refused sign-in.
        dashboard.tab(R.id.action_home)
        waitFor { storedUser() == null && shown(dashboard) is AccountFragment }
        assertEquals(R.id.action_settings, dashboard.findViewById<BottomNavigationView>(R.id.bottom_navigation_menu).selectedItemId)
    }
}
