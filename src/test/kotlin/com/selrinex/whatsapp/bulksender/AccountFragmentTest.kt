/*
 * Runs the account tab of DashboardActivity under Robolectric against an AuthServer that holds one
 * signed-up user, who is also stored as signed in. Each test starts on the settings tab that start
 * selects. It clicks a view through click, or answers the latest AlertDialog through answer, then
 * checks the page the dashboard shows, the stored user or the next started activity. Both helpers
 * idle the main looper for 100 ms after the click, so posted work runs before any assertion.
 */
package com.selrinex.whatsapp.bulksender

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.selrinex.whatsapp.bulksender.features.dashboard.DashboardActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.AuthServer

@RunWith(RobolectricTestRunner::class)
class AccountFragmentTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own AuthServer
     * and no users carry over between tests.
     */
    private val server = AuthServer()
    private lateinit var dashboard: DashboardActivity

    /**
     * Order matters: the server must be running and the user signed up and stored before setup
     * runs the dashboard's lifecycle, because the screen the dashboard opens on depends on whether
     * a user is stored at that moment.
     */
    @Before fun start() {
        server.start()
        signUp("alice01", "alice@example.com", "secret123")
        storeSignedInUser("alice@example.com", "secret123")
        dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // Signed in, the dashboard opens on its web page, so the settings tab is chosen here to
        // reach the account screen.
        dashboard.tab(R.id.action_settings)
    }

    @After fun stop() = server.stop()

    private fun click(id: Int) {
        // Looks the view up in whichever fragment is shown at the time of the call, so the helper
        // still works after an earlier click has swapped fragments.
        shown(dashboard).requireView().findViewById<View>(id).performClick()
        idleFor(100)
    }

    @Test fun showsTheUserAndEachRowOpensItsPage() {
        val account = shown(dashboard).requireView()
        assertEquals("alice01", account.findViewById<TextView>(R.id.tvAccountName).text)
        assertNotNull(account.findViewById<ImageView>(R.id.profile_icon_image_view).drawable)
        assertEquals(View.VISIBLE, account.findViewById<View>(R.id.logged_in_settings).visibility)
        assertEquals(View.VISIBLE, account.findViewById<View>(R.id.go_premium_button).visibility)
        assertEquals("Log out", account.findViewById<TextView>(R.id.btnLoginSignUp).text)

        // Each row must load its own path under the app's base address; the premium button and the
        // subscriptions row are different keys that lead to the same subscription path.
        val rows = mapOf(
            R.id.go_premium_button to "user/subscription", R.id.dashboard_settings_frame to "user/dashboard",
            R.id.chat_settings_frame to "user/autoreply-chatbot", R.id.template_settings_frame to "user/my-template",
            R.id.devices_settings_frame to "user/device-list", R.id.settings_account_settings_frame to "user/profile",
            R.id.subscriptions_settings_frame to "user/subscription",
            R.id.single_send_settings_frame to "user/sent-text-message", R.id.my_apps_settings_frame to "user/apps-list",
            R.id.contact_settings_frame to "user/contact", R.id.bulk_message_settings_frame to "user/bulk-message",
            R.id.scheduled_message_settings_frame to "user/schedule-message-list",
            R.id.message_log_settings_frame to "user/message-log", R.id.auth_key_settings_frame to "user/auth-key",
            R.id.settings_support_frame to "user/support-ticket"
        )
        for ((row, path) in rows) {
            click(row)
            assertEquals("https://app.example/$path", dashboard.page())
            // The click replaced the account view with a web page, so each pass goes back to
            // settings before clicking the next row.
            dashboard.tab(R.id.action_settings)
        }
    }

    private fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idleFor(100)
    }

    /**
     * Both btnLoginSignUp and the sign-up frame raise the same confirmation. No keeps the stored
     * user and starts nothing. Yes clears the user, opens LoginActivity and finishes the
     * dashboard.
     */
    @Test fun logOutAsksFirstAndOnlyYesSignsOut() {
        click(R.id.btnLoginSignUp)
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertNotNull(storedUser())
        assertNull(nextStarted(dashboard))

        click(R.id.settings_login_sign_up_frame)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertNull(storedUser())
        assertEquals("LoginActivity", nextStarted(dashboard))
        assertTrue(dashboard.isFinishing)
    }

    @Test fun rateUsOpensTheStoreAppOrElseTheWebStorePage() {
        click(R.id.settings_rate_us)
        // Robolectric does not check activities by default, so the market intent is recorded here
        // even though nothing is installed to handle it.
        assertEquals("market://details?id=com.selrinex.whatsapp.bulksender", shadowOf(dashboard).nextStartedActivity.dataString)

        // No store app: only a browser takes the links.
        val app = RuntimeEnvironment.getApplication()
        // With activity checking on, starting an intent that nothing resolves fails, so the market
        // link cannot open. The test then expects the web page intent, which only the browser
        // entry registered below resolves.
        shadowOf(app).checkActivities(true)
        val web = "https://play.google.com/store/apps/details?id=com.selrinex.whatsapp.bulksender"
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse(web)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        )
        click(R.id.settings_rate_us)
        assertEquals(web, shadowOf(dashboard).nextStartedActivity.dataString)
    }

    @Test fun shareOpensAChooserWithTheAppsText() {
        click(R.id.settings_share)
        val chooser = shadowOf(dashboard).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real send intent in EXTRA_INTENT; this typed getParcelableExtra
        // overload exists only from API 33 on.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Hey Check out this Great app:", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
