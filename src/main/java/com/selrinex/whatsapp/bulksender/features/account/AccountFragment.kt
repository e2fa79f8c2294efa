/*
 * Shows the account screen: a header that reflects whether the token store reports a logged-in
 * user, a list of rows that each open an embedded web page, and log in/out, rate and share
 * actions. initialize builds one instance of each web-page fragment, then sets up the token store,
 * labels, click listeners and login state in that order. Each later step reads the lateinit
 * tokenRepository, so initializeToken must come first. Every tap goes through onClick, which sends
 * web-page rows through commitButLogged so that a logged-out user gets the login-required screen
 * instead. Logging out clears the store, starts the login screen and finishes the host activity.
 */
package com.selrinex.whatsapp.bulksender.features.account

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.selrinex.whatsapp.bulksender.R
import com.selrinex.whatsapp.bulksender.core.AiBuilderFragment
import com.selrinex.whatsapp.bulksender.core.WebViewFragment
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
import com.selrinex.whatsapp.bulksender.features.login.LoginActivity
import com.selrinex.whatsapp.bulksender.features.login.LoginRequiredActivity
import com.selrinex.whatsapp.bulksender.features.login.data.repository.TokenRepository

/**
 * Acts as the single click listener for every row, so onClick tells the rows apart by view id.
 */
class AccountFragment : AiBuilderFragment(), View.OnClickListener {
    /**
     * Source of the login state, user name and avatar. It is assigned in initializeToken and read
     * by checkTokenAvailability, setPfpImage and several onClick branches, so it must be set
     * before any of them runs.
     */
    private lateinit var tokenRepository: TokenRepository

    /**
     * Created once in initialize and kept, so repeated taps on the same row commit the same
     * fragment instance rather than a new one.
     */
    private lateinit var dashboardFragment: DashboardWebFragment
    private lateinit var chatBotFragment: ChatBotWebFragment
    private lateinit var templateFragment: TemplateWebFragment
    private lateinit var deviceFragment: DeviceWebFragment
    private lateinit var profileFragment: ProfileWebFragment
    private lateinit var subscriptionFragment: SubscriptionWebFragment
    private lateinit var singleSendFragment: SingleSendWebFragment
    private lateinit var myAppsFragment: MyAppsWebFragment
    private lateinit var contactFragment: ContactWebFragment
    private lateinit var bulkMessageFragment: BulkMessageWebFragment
    private lateinit var scheduledMessageFragment: ScheduledMessageWebFragment
    private lateinit var messageLogFragment: MessageLogWebFragment
    private lateinit var supportFragment: SupportWebFragment
    private lateinit var authKeyFragment: AuthKeyWebFragment

    override fun setLayoutView(): Int {
        return R.layout.fragment_account
    }

    /**
     * Each step calls requireView(), which throws if the fragment has no view yet.
     * checkTokenAvailability runs last so its labels overwrite those set by initializeTextViews.
     */
    override fun initialize(savedInstanceState: Bundle?) {
        // Initialize all fragments
        dashboardFragment = DashboardWebFragment()
        chatBotFragment = ChatBotWebFragment()
        templateFragment = TemplateWebFragment()
        deviceFragment = DeviceWebFragment()
        profileFragment = ProfileWebFragment()
        subscriptionFragment = SubscriptionWebFragment()
        singleSendFragment = SingleSendWebFragment()
        myAppsFragment = MyAppsWebFragment()
        contactFragment = ContactWebFragment()
        bulkMessageFragment = BulkMessageWebFragment()
        scheduledMessageFragment = ScheduledMessageWebFragment()
        messageLogFragment = MessageLogWebFragment()
        supportFragment = SupportWebFragment()
        authKeyFragment = AuthKeyWebFragment()

        initializeToken()
        initializeTextViews()
        initializeClickListener()
        checkTokenAvailability()
    }

    /**
     * Public, so the header can be refreshed after the login state changes. Logged in: shows the
     * logout icon and text, the user name, the logged-in settings section and the premium button,
     * then loads the avatar. Logged out: hides the section and shows log-in labels. The icon and
     * the premium button visibility are not touched in this branch, so they keep whatever the
     * layout or an earlier call set.
     */
    fun checkTokenAvailability() {

        if (tokenRepository.isLoggedIn()) {

            requireView().findViewById<AppCompatImageView>(R.id.settings_login_sign_up_icon)
                .setImageResource(R.drawable.ic_logout)
            requireView().findViewById<AppCompatTextView>(R.id.settings_login_sign_up_text).text =
                getString(R.string.log_out)
            requireView().findViewById<Button>(R.id.btnLoginSignUp).text =
                getString(R.string.log_out)

            // A null token or null name passes null text, which a TextView shows as empty.
            requireView().findViewById<TextView>(R.id.tvAccountName).text =
                tokenRepository.getUserToken()?.name
            requireView().findViewById<LinearLayout>(R.id.logged_in_settings).visibility =
                View.VISIBLE
            requireView().findViewById<View>(R.id.go_premium_button).visibility = View.VISIBLE

            setPfpImage()

        } else {
            requireView().findViewById<LinearLayout>(R.id.logged_in_settings).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvAccountName).text =
                getString(R.string.log_in)
            requireView().findViewById<AppCompatTextView>(R.id.settings_login_sign_up_text).text =
                getString(R.string.login_sign_up)
            requireView().findViewById<Button>(R.id.btnLoginSignUp).text =
                getString(R.string.login_sign_up)
        }
    }

    /**
     * Loads the profile picture with Glide, using the stored avatar if it is non-null. Otherwise
     * it uses a generated-avatar URL built from the user name, so a name of Ann gives a URL ending
     * in name=Ann. The image is center-cropped, and a gray person icon shows while it loads. The
     * !! throws if no token is stored; the only caller runs this inside the logged-in branch.
     */
    private fun setPfpImage() {
        val userToken = tokenRepository.getUserToken()!!
        // Generated avatar used when the user has none
        val pfpUrl = "https://ui-avatars.com/api/?name=" + userToken.name
        var pfp = userToken.avatar
        // Only null falls back to the generated URL; an empty avatar string is passed to Glide as
        // is.
        if (pfp == null) pfp = pfpUrl

        Glide.with(requireView().findViewById<AppCompatImageView>(R.id.profile_icon_image_view).context)
            .load(pfp)
            .centerCrop()
            .placeholder(R.drawable.ic_person_gray)
            .into(requireView().findViewById<AppCompatImageView>(R.id.profile_icon_image_view))

    }

    /**
     * Creates the repository from the fragment's context, and only when an activity is attached.
     */
    private fun initializeToken() {
        if (activity != null) tokenRepository = TokenRepository(requireContext())
    }

    /**
     * Registers this fragment on the login button and row, the premium button, each web-page row,
     * and the rate and share rows. An id registered here needs a matching branch in onClick, or
     * taps on it do nothing.
     */
    private fun initializeClickListener() {
        requireView().findViewById<Button>(R.id.btnLoginSignUp).setOnClickListener(this)
        // premium
        requireView().findViewById<View>(R.id.go_premium_button).setOnClickListener(this)

        // login section
        requireView().findViewById<LinearLayoutCompat>(R.id.settings_login_sign_up_frame)
            .setOnClickListener(this)

        // commit click listeners
        requireView().findViewById<ConstraintLayout>(R.id.settings_account_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.dashboard_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.chat_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.template_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.devices_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.settings_support_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.single_send_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.my_apps_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.contact_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.bulk_message_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.scheduled_message_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.message_log_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.subscriptions_settings_frame)
            .setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.auth_key_settings_frame)
            .setOnClickListener(this)

        // rate and share
        requireView().findViewById<ConstraintLayout>(R.id.settings_rate_us).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.settings_share).setOnClickListener(this)

    }

    /**
     * Sets row labels from string resources at runtime, replacing any text in the layout.
     * settings_login_sign_up_text set here is overwritten again by checkTokenAvailability.
     */
    private fun initializeTextViews() {
        requireView().findViewById<AppCompatTextView>(R.id.appCompatTextView).text =
            getString(R.string.my_account)
        requireView().findViewById<AppCompatTextView>(R.id.settings_rate_us_text).text =
            getString(R.string.rate_us)
        requireView().findViewById<AppCompatTextView>(R.id.settings_share_text).text =
            getString(R.string.share)
        requireView().findViewById<AppCompatTextView>(R.id.settings_support_text).text =
            getString(R.string.support)
        requireView().findViewById<AppCompatTextView>(R.id.settings_transaction_text).text =
            getString(R.string.transaction)
        requireView().findViewById<AppCompatTextView>(R.id.settings_my_ads_text).text =
            getString(R.string.my_ads)
        requireView().findViewById<AppCompatTextView>(R.id.settings_support_text).text =
            getString(R.string.support)
        requireView().findViewById<AppCompatTextView>(R.id.settings_account_settings_text).text =
            getString(R.string.account_settings)
        requireView().findViewById<AppCompatTextView>(R.id.settings_login_sign_up_text).text =
            getString(R.string.login_sign_up)
        requireView().findViewById<AppCompatTextView>(R.id.appCompatTextView).text =
            getString(R.string.my_account)
    }

    /**
     * Dispatches on the tapped view's id. A null view or an unlisted id matches no branch, so
     * nothing happens.
     */
    override fun onClick(view: View?) {
        when (view?.id) {

            // The button and the row behave the same. Logged-in users get a confirmation dialog,
            // and others are sent to LoginActivity through the base class's startActivity helper
            // with false.
            R.id.btnLoginSignUp, R.id.settings_login_sign_up_frame -> {

                if (tokenRepository.isLoggedIn()) showLogoutAlertDialog()
                else startActivity(LoginActivity::class.java, false)

            }

            // The premium button opens the same subscription fragment instance as the
            // subscriptions row.
            R.id.go_premium_button -> {
                commitButLogged(subscriptionFragment)
            }

            // webview
            R.id.dashboard_settings_frame -> {
                commitButLogged(dashboardFragment)
            }
            R.id.chat_settings_frame -> {
                commitButLogged(chatBotFragment)
            }
            R.id.template_settings_frame -> {
                commitButLogged(templateFragment)
            }
            R.id.devices_settings_frame -> {
                commitButLogged(deviceFragment)
            }
            // The account settings row maps to the profile web page, not a separate settings
            // screen.
            R.id.settings_account_settings_frame -> {
                commitButLogged(profileFragment)
            }
            R.id.subscriptions_settings_frame -> {
                commitButLogged(subscriptionFragment)
            }
            R.id.single_send_settings_frame -> {
                commitButLogged(singleSendFragment)
            }
            R.id.my_apps_settings_frame -> {
                commitButLogged(myAppsFragment)
            }
            R.id.contact_settings_frame -> {
                commitButLogged(contactFragment)
            }
            R.id.bulk_message_settings_frame -> {
                commitButLogged(bulkMessageFragment)
            }
            R.id.scheduled_message_settings_frame -> {
                commitButLogged(scheduledMessageFragment)
            }
            R.id.message_log_settings_frame -> {
                commitButLogged(messageLogFragment)
            }
            R.id.auth_key_settings_frame -> {
                commitButLogged(authKeyFragment)
            }
            // Support also requires login, like every web-page row.
            R.id.settings_support_frame -> {
                commitButLogged(supportFragment)
            }

            // Tries the store app through a market: URI for this package. If no activity handles
            // that scheme, startActivity throws ActivityNotFoundException and the https store page
            // for the same id is opened instead. A null context gives an empty package id in both
            // URIs.
            R.id.settings_rate_us -> {
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse(
                                "market://details?id=" + (context?.packageName ?: "")
                            )
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse(
                                "https://play.google.com/store/apps/details?id=" + (context?.packageName
                                    ?: "")
                            )
                        )
                    )

                }
            }

            // Sends a fixed plain-text message through the system chooser. The user picks the
            // target app on every tap, and no default app is remembered.
            R.id.settings_share -> {
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.putExtra(
                    Intent.EXTRA_TEXT, "Hey Check out this Great app:"
                )
                sendIntent.type = "text/plain"
                startActivity(
                    Intent.createChooser(
                        sendIntent,
                        "Share To:"
                    )
                )
            }

        }
    }

    /**
     * Gatekeeper for every web-page row: it commits the fragment only when logged in. Otherwise it
     * starts LoginRequiredActivity through the base class helper with isNewTask set to false.
     */
    private fun commitButLogged(fragment: WebViewFragment) {
        if (tokenRepository.isLoggedIn()) commitFragment(fragment)
        else startActivity(LoginRequiredActivity::class.java, isNewTask = false)
    }

    /**
     * Replaces whatever the parent fragment manager holds in R.id.fragment_container, tagging it
     * with the class's simple name, so DashboardWebFragment is tagged "DashboardWebFragment". The
     * transaction is not added to the back stack, and commit() schedules it to run later rather
     * than at once. commit() throws if called after the host has saved its state.
     */
    private fun commitFragment(fragment: WebViewFragment) {
        val transaction = parentFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_container, fragment, fragment::class.simpleName)
        transaction.commit()
    }

    /**
     * Clears the stored token first, so the login screen starts logged out. It then starts
     * LoginActivity with true and finishes the host activity so it is removed from the task.
     */
    private fun logoutUser() {
        tokenRepository.clear()
        startActivity(LoginActivity::class.java, true)
        activity?.finish()
    }

    /**
     * Asks for confirmation before logging out. YES dismisses the dialog and then logs out; NO
     * only dismisses.
     */
    private fun showLogoutAlertDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        builder.setTitle("")
        builder.setMessage("Are you sure you want to log out")
        builder.setPositiveButton("YES") { dialog, _ ->
            dialog.dismiss()
            logoutUser()
        }
        builder.setNegativeButton("NO") { dialog, _ ->
            dialog.dismiss()
        }
        builder.create().show()
    }
}
