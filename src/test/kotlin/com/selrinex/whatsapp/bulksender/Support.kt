package com.selrinex.whatsapp.bulksender

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.selrinex.whatsapp.bulksender.features.login.data.models.LoginData
import com.selrinex.whatsapp.bulksender.features.login.data.models.RegisterData
import com.selrinex.whatsapp.bulksender.features.login.data.repository.AuthRepository
import com.selrinex.whatsapp.bulksender.features.login.data.repository.TokenRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper in 50 ms steps of app time, with real time between them for the HTTP calls,
 * until [done] holds (10 s of real time at most).
 */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        idleFor(50)
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Signs a user up on the stand-in through the app's own repository. */
fun signUp(username: String, email: String, password: String) = runBlocking {
    assertEquals(201, AuthRepository().register(RegisterData(username, email, password, password)).code())
}

/** Signs in through the app's own repository and stores the user, as a past sign-in left it. */
fun storeSignedInUser(email: String, password: String) {
    val user = runBlocking { AuthRepository().login(LoginData(email, password)) }.body()!!.data
    TokenRepository(RuntimeEnvironment.getApplication()).saveUserData(user)
}

fun storedUser() = TokenRepository(RuntimeEnvironment.getApplication()).getUserToken()

/** The fragment that fills the dashboard's container. */
fun shown(activity: FragmentActivity): Fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!

/** A tap on one of the dashboard's bottom tabs. */
fun FragmentActivity.tab(id: Int) {
    findViewById<BottomNavigationView>(R.id.bottom_navigation_menu).selectedItemId = id
    idleFor(100)
}

fun webViewOf(fragment: Fragment): WebView = fragment.requireView().findViewById(R.id.web_view_fragment)

/** The URL that the page shown in the dashboard's container asked for. */
fun FragmentActivity.page(): String? = shadowOf(webViewOf(shown(this))).lastLoadedUrl

/** Plays the display's part: the frames that let the drawer's slide run and settle. */
fun settle(drawer: DrawerLayout) = repeat(30) {
    idleFor(16)
    drawer.computeScroll()
}

/** A tap on a link in a page, as the WebView hands it to its client. */
fun linkTo(url: String) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

fun nextStarted(activity: Activity): String? =
    shadowOf(activity).nextStartedActivity?.component?.className?.substringAfterLast('.')

/**
 * Waits for the snackbar to show [expected], asserts what it shows, then lets it time out: a
 * snackbar shown while another is up waits in SnackbarManager, which holds it only weakly, so a
 * garbage collection could lose it.
 */
fun assertSnackbar(activity: Activity, expected: String) {
    runCatching { waitFor { snackbarText(activity) == expected } }
    assertEquals(expected, snackbarText(activity))
    idleFor(4_000)
}

/** The text of the snackbar that shows in [activity], or null. */
fun snackbarText(activity: Activity): String? =
    find(activity.window.decorView, com.google.android.material.R.id.snackbar_text)?.let { (it as TextView).text.toString() }

private fun find(view: View, id: Int): View? {
    if (view.id == id && view.isShown) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), id)?.let { return it }
    return null
}
