/*
 * Runs the signed-in dashboard, where one container swaps between fragment instances the activity
 * creates once and then reuses. The bottom navigation picks a screen by tab index (0 to 4) through
 * commitFragment, and the drawer passes the fragment directly. TokenRepository's login check
 * guards every destination except the account tab; without a token the user gets the account
 * screen or LoginRequiredActivity. LoginViewModel's state stream keeps the stored user data and
 * drawer header current, and clears the token on error. Back presses and activity results go to
 * the fragment in the container, found by its tag.
 */
package com.selrinex.whatsapp.bulksender.features.dashboard

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.selrinex.whatsapp.bulksender.R
import com.selrinex.whatsapp.bulksender.core.AiBuilderActivity
import com.selrinex.whatsapp.bulksender.core.IOnBackPressed
import com.selrinex.whatsapp.bulksender.core.WebViewFragment
import com.selrinex.whatsapp.bulksender.features.account.AccountFragment
import com.selrinex.whatsapp.bulksender.features.dashboard.webview.AuthKeyWebFragment
import com.selrinex.whatsapp.bulksender.features.dashboard.webview.BulkMessageWebFragment
import com.selrinex.whatsapp.bulksender.features.dashboard.webview.ChatBotWebFragment
import com.selrinex.whatsapp.bulksender.features.dashboard.webview.ContactWebFragment
import com.selrinex.whatsapp.bulksender.features.dashboard.webview.DashboardWebFragment
import com.selrinex.whatsapp.bulksender.features.dashboard.webview.DeviceWebFragment
import com.selrinex.whatsapp.bulksender.features.dashboard.webview.MessageLogWebFragment
import com.selrinex.whatsapp.bulksender.features.dashboard.webview.MyAppsWebFragment
import com.selrinex.whatsapp.bulksender.features.dashboard.webview.ProfileWebFragment
import com.selrinex.whatsapp.bulksender.features.dashboard.webview.ScheduledMessageWebFragment
import com.selrinex.whatsapp.bulksender.features.dashboard.webview.SingleSendWebFragment
import com.selrinex.whatsapp.bulksender.features.dashboard.webview.SubscriptionWebFragment
import com.selrinex.whatsapp.bulksender.features.dashboard.webview.SupportWebFragment
import com.selrinex.whatsapp.bulksender.features.dashboard.webview.TemplateWebFragment
import com.selrinex.whatsapp.bulksender.features.login.LoginRequiredActivity
import com.selrinex.whatsapp.bulksender.features.login.data.models.UserResult
import com.selrinex.whatsapp.bulksender.features.login.data.repository.TokenRepository
import com.selrinex.whatsapp.bulksender.features.login.state.LoginState
import com.selrinex.whatsapp.bulksender.features.login.viewModel.LoginViewModel
import com.selrinex.whatsapp.bulksender.utils.Utility
import kotlinx.coroutines.launch

class DashboardActivity : AiBuilderActivity() {
    /**
     * Assigned in initializeToken, so it must not be read before that call in initialize;
     * listenLoginChanges runs earlier and builds its own local instance instead.
     */
    private lateinit var tokenRepository: TokenRepository
    private val viewModel: LoginViewModel by viewModels()
    /**
     * Each screen is one instance kept for the activity's life, so returning to a tab replaces the
     * container with the same object. Its tag is its class simple name, which currentFragment and
     * onActivityResult rely on.
     */
    private val dashboardFragment = DashboardWebFragment()
    private val chatBotFragment = ChatBotWebFragment()
    private val templateFragment = TemplateWebFragment()
    private val deviceFragment = DeviceWebFragment()
    private val profileFragment = ProfileWebFragment()
    private val subscriptionFragment = SubscriptionWebFragment()
    private val singleSendFragment = SingleSendWebFragment()
    private val myAppsFragment = MyAppsWebFragment()
    private val contactFragment = ContactWebFragment()
    private val bulkMessageFragment = BulkMessageWebFragment()
    private val scheduledMessageFragment = ScheduledMessageWebFragment()
    private val messageLogFragment = MessageLogWebFragment()
    private val supportFragment = SupportWebFragment()
    private val authKeyFragment = AuthKeyWebFragment()
    internal val accountFragment = AccountFragment()
    /**
     * Lazy, so the view is looked up on first use, after the layout has been set.
     */
    val drawerLayout: DrawerLayout by lazy { findViewById(R.id.dashboard_screen_drawer_layout) }

    override fun setLayoutView(): Int = R.layout.activity_dashboard

    /**
     * Order matters: checkTokenAvailability reads tokenRepository, so initializeToken must come
     * first. The bottom-bar listener is only attached in setUpListeners, after the first fragment
     * has already been committed.
     */
    override fun initialize(savedInstanceState: Bundle?) {
        listenLoginChanges()
        initializeToken()
        checkTokenAvailability()
        initializeDrawerLayoutNavigation()
        setUpListeners()
    }

    private fun initializeToken() {
        tokenRepository = TokenRepository(this)
    }

    /**
     * Logged in shows tab 0 (dashboard); otherwise it selects the settings item and shows the
     * account fragment. Once setUpListeners has run, as when listenLoginChanges calls this after
     * an error, setting selectedItemId also goes through onBottomItemSelected.
     */
    internal fun checkTokenAvailability() {
        if (tokenRepository.isLoggedIn())
            commitFragment(0)
        else {
            findViewById<BottomNavigationView>(R.id.bottom_navigation_menu).selectedItemId =
                R.id.action_settings
            commitFragment(4)
        }
    }

    /**
     * A null user leaves the header untouched, and any failure in the view lookup or image load is
     * printed and ignored.
     */
    internal fun initializeDrawerHeader(data: UserResult?) {
        try {
            val drawView = findViewById<NavigationView>(R.id.dashboard_screen_drawer)

            val profileUsername = drawView.findViewById<AppCompatTextView>(R.id.tv_drawer_username)
            val profileAvatar = drawView.findViewById<AppCompatImageView>(R.id.iv_drawer_avatar)

            if (data != null) {
                // Fallback image address built from the user's name; it is used only when
                // data.avatar is null.
                val userImage: String = "https://ui-avatars.com/api/?name=${data.name}"
                val avatar = data.avatar ?: userImage

                profileUsername.text = data.name
                Glide.with(profileAvatar)
                    .load(avatar)
                    .centerCrop()
                    .placeholder(R.drawable.ic_person_gray)
                    .into(profileAvatar)
            }
        } catch (e: Exception) {
            println(e)
        }
    }

    private fun initializeDrawerLayoutNavigation() {
        try {
            val drawerNavigation = findViewById<NavigationView>(R.id.dashboard_screen_drawer)
            // Maps each drawer item to its held fragment, and any unlisted id falls back to the
            // dashboard. The choice still passes the login gate in commitButLogged.
            drawerNavigation.setNavigationItemSelectedListener { item ->
                val fragment: WebViewFragment

                when (item.itemId) {
                    R.id.action_home_drawer -> { fragment = dashboardFragment }
                    R.id.action_account -> { fragment = profileFragment }
                    R.id.action_my_apps -> { fragment = myAppsFragment }
                    R.id.action_single_send -> { fragment = singleSendFragment }
                    R.id.action_contacts -> { fragment = contactFragment }
                    R.id.action_bulk_message -> { fragment = bulkMessageFragment }
                    R.id.action_scheduled_message -> { fragment = scheduledMessageFragment }
                    R.id.action_message_log -> { fragment = messageLogFragment }
                    R.id.action_supports -> { fragment = supportFragment }
                    R.id.action_auth_key -> { fragment = authKeyFragment }
                    R.id.action_devices_drawer -> { fragment = deviceFragment }
                    R.id.action_templates_drawer -> { fragment = templateFragment }
                    R.id.action_chat_drawer -> { fragment = chatBotFragment }
                    R.id.action_subscriptions -> { fragment = subscriptionFragment }
                    else -> { fragment = dashboardFragment }
                }

                commitButLogged(fragment)
                drawerLayout.close()

                // Returning false tells NavigationView not to show the tapped item as selected.
                return@setNavigationItemSelectedListener false
            }

            // Three seconds later on the main thread, fills the header from the stored user data,
            // but only if a token still exists then. A LoginState.Success also fills it, from
            // listenLoginChanges.
            Handler(Looper.getMainLooper()).postDelayed({
                if (tokenRepository.isLoggedIn())
                    initializeDrawerHeader(tokenRepository.getUserToken())
            }, 3000)
        } catch (e: Exception) {
            println(e)
        }
    }

    /**
     * Without a token no fragment is committed and the login-required screen opens instead.
     */
    private fun commitButLogged(fragment: WebViewFragment) {
        if (tokenRepository.isLoggedIn()) {
            commitFragmentDrawer(fragment)
        } else {
            startActivity(LoginRequiredActivity::class.java, false)
        }
    }

    /**
     * Same replace-and-commit as commitFragment, but for any drawer fragment, tagged by its class
     * simple name.
     */
    private fun commitFragmentDrawer(fragment: WebViewFragment) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(
            R.id.fragment_container, fragment, fragment::class.simpleName
        )
        fragmentTransaction.commit()
    }

    private fun listenLoginChanges() {
        // A local repository, because the field is not yet assigned when initialize calls this
        // first.
        val tokenRepository = TokenRepository(this)

        // If there is no token at startup, no collector is started, so a later login in this
        // activity is never observed here.
        if (!tokenRepository.isLoggedIn()) return

        // The collection runs in lifecycleScope and so lasts until the activity is destroyed.
        lifecycleScope.launch {
            viewModel.loginState.collect { state ->
                if (state is LoginState.Error) {
                    // An error drops the stored token, then the check sends the user to the
                    // account tab.
                    tokenRepository.clear()
                    checkTokenAvailability()
                } else if (state is LoginState.Success) {
                    tokenRepository.saveUserData(state.data)
                    initializeDrawerHeader(state.data)

                    // Refreshes the account fragment only when it is the one shown, by comparing
                    // the container's tag with its class simple name.
                    if (currentFragment == accountFragment::class.java.simpleName) {
                        accountFragment.checkTokenAvailability()
                    }
                }
            }
        }
    }

    private fun setUpListeners() {
        val floatingActionButton = findViewById<FloatingActionButton>(R.id.fab)
        // The button opens tab 2, the templates screen, and needs a token like the bottom tabs.
        floatingActionButton.setOnClickListener {
            if (tokenRepository.isLoggedIn())
                commitFragment(2)
            else startActivity(LoginRequiredActivity::class.java, false)
        }

        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_navigation_menu)
        bottomNavigationView.setOnItemSelectedListener { menuItem ->
            onBottomItemSelected(menuItem)
        }
    }

    /**
     * Returns true to mark the tapped item selected, or false to keep the current one. For
     * example, tapping devices without a token opens the login-required screen, returns false, and
     * leaves the tab unchanged.
     */
    private fun onBottomItemSelected(menuItem: MenuItem): Boolean {
        // Must be logged in for this action; the shown tab stays selected
        if (menuItem.itemId != R.id.action_settings && !tokenRepository.isLoggedIn()) {
            startActivity(LoginRequiredActivity::class.java, false)
            return false
        }

        // the templates item is not highlighted
        if (menuItem.itemId != R.id.action_templates)
            menuItem.isChecked = true

        // The five known item ids map to commitFragment indices 0 to 4. Any other id shows a "Work
        // In Progress" snackbar and swaps no fragment.
        when (menuItem.itemId) {
            R.id.action_home -> commitFragment(0)
            R.id.action_devices -> commitFragment(1)
            R.id.action_templates -> commitFragment(2)
            R.id.action_chat -> commitFragment(3)
            R.id.action_settings -> commitFragment(4)
            else -> if (tokenRepository.isLoggedIn()) {
                    val coordinatorLayout =
                        findViewById<CoordinatorLayout>(R.id.dashboard_screen_parent_layout)
                    Utility.showSnackBar(coordinatorLayout, "Work In Progress", this)
            } else startActivity(LoginRequiredActivity::class.java, false)
        }
        return true
    }

    /**
     * Indices outside 0 to 4 match no branch, so an empty transaction is committed and the
     * container keeps its fragment.
     */
    private fun commitFragment(tabPosition: Int) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()

        when (tabPosition) {
            0 -> fragmentTransaction.replace(
                R.id.fragment_container, dashboardFragment, dashboardFragment::class.simpleName)
            1 -> fragmentTransaction.replace(
                R.id.fragment_container, deviceFragment, deviceFragment::class.simpleName)
            2 -> fragmentTransaction.replace(
                R.id.fragment_container, templateFragment, templateFragment::class.simpleName)
            3 -> {
                fragmentTransaction.replace(
                    R.id.fragment_container, chatBotFragment, chatBotFragment::class.simpleName)
            }
            4 -> {
                fragmentTransaction.replace(
                    R.id.fragment_container, accountFragment, accountFragment::class.simpleName)
            }
        }
        // commit only schedules the transaction, so the container, and therefore currentFragment,
        // still shows the old fragment until the manager runs it.
        fragmentTransaction.commit()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Acts only when the shown fragment implements IOnBackPressed and its onBackPressed
        // returns true; otherwise the press does nothing.
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)

        if ((fragment as? IOnBackPressed)?.onBackPressed() == true) {
            // Read again after the fragment's callback. A non-dashboard screen is sent back to the
            // home tab through the bottom bar listener, and only the dashboard falls through to
            // the dispatcher's default back handling.
            val last = supportFragmentManager.findFragmentById(R.id.fragment_container)

            if (last !is DashboardWebFragment) {
                findViewById<BottomNavigationView>(R.id.bottom_navigation_menu).selectedItemId = R.id.action_home
            } else onBackPressedDispatcher.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Hands the result to the shown fragment's webChromeClient. The cast assumes every tag
        // other than the account fragment's names a WebViewFragment.
        if (currentFragment != accountFragment::class.java.simpleName) {
            supportFragmentManager.findFragmentByTag(currentFragment)
                ?.let {
                    (it as WebViewFragment).webChromeClient.onActivityResult(requestCode, resultCode, data)
                }
        }
    }

    /**
     * This is the tag of the fragment shown in fragment_container, not of the last one added:
     * Glide adds its own fragment to the activity once it loads the drawer avatar. It is null when
     * the container is empty.
     */
    internal val currentFragment: String? get() = try {
            // Any exception from the fragment manager is turned into null, the same value as for
            // an empty container.
            supportFragmentManager.findFragmentById(R.id.fragment_container)?.tag
        } catch (e: Exception) {
            null
        }
}
