/*
 * Base fragment for dashboard pages shown in a WebView under a toolbar with menu, back and premium
 * icons. initialize runs once the host activity exists. It builds the page address and attaches a
 * page client whose URL-change callback updates the toolbar after a short delay. It also installs
 * a chrome client, sets the title and wires the icon clicks. The menu and back icons swap
 * depending on whether the current URL ends with the fragment's own path, and the premium icon
 * hides on subscription pages. Back presses step through the WebView history first, and the
 * Boolean result tells the caller whether it still has to act.
 */
package com.selrinex.whatsapp.bulksender.core

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.selrinex.whatsapp.bulksender.R
import com.selrinex.whatsapp.bulksender.features.dashboard.DashboardActivity
import com.selrinex.whatsapp.bulksender.features.dashboard.webview.SubscriptionWebFragment
import com.selrinex.whatsapp.bulksender.features.login.data.repository.TokenRepository
import com.selrinex.whatsapp.bulksender.utils.MyWebChromeClient
import com.selrinex.whatsapp.bulksender.utils.MyWebViewClient

abstract class WebViewFragment : AiBuilderFragment(), View.OnClickListener, IOnBackPressed {

    /**
     * Assigned in initialize; reading webChromeClient before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _webChromeClient: MyWebChromeClient
    val webChromeClient: MyWebChromeClient
        get() = _webChromeClient
    private lateinit var tokenRepository: TokenRepository

    private lateinit var subscriptionFragment: SubscriptionWebFragment

    protected abstract fun webViewUrl(): String

    protected abstract fun title(): String

    override fun setLayoutView(): Int {
        return R.layout.fragment_web_view
    }

    /**
     * Returns false when it stepped back one page in the web history, so the press is consumed.
     * Returns true when there is no history, leaving the press to the caller. Any failure, such as
     * having no view yet, also yields false.
     */
    override fun onBackPressed(): Boolean {
        return try {
            if (requireView().findViewById<WebView>(R.id.web_view_fragment).canGoBack()) {
                requireView().findViewById<WebView>(R.id.web_view_fragment).goBack()
                // After stepping back, reaching the first history entry restores the menu icon and
                // hides back, the same state toggleBackButton gives the start page.
                if (!requireView().findViewById<WebView>(R.id.web_view_fragment).canGoBack()) {
                    requireView().findViewById<AppCompatImageView>(R.id.iv_menu).visibility =
                        View.VISIBLE
                    requireView().findViewById<AppCompatImageView>(R.id.iv_back).visibility =
                        View.GONE
                }
                return false
            }
            true
        } catch (e: Exception) {
            println(e)
            false
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.iv_go_premium -> {
                // Replaces this fragment in fragment_container with the one
                // SubscriptionWebFragment built in initialize, tagged by its simple class name; no
                // back-stack entry is added.
                parentFragmentManager.beginTransaction().apply {
                    replace(
                        R.id.fragment_container,
                        subscriptionFragment,
                        subscriptionFragment::class.simpleName
                    )
                    commit()
                }
            }
            R.id.iv_back -> onBackPressed()
            R.id.iv_menu -> {
                (activity as DashboardActivity?)?.apply {
                    if (drawerLayout.isOpen) {
                        drawerLayout.closeDrawer(Gravity.LEFT)
                    } else {
                        drawerLayout.openDrawer(Gravity.LEFT)
                    }
                }
            }

        }
    }

    override fun initialize(savedInstanceState: Bundle?) {

        // Runs nothing while the fragment has no activity, and the lateinit fields then stay
        // unset.
        activity?.run {

            subscriptionFragment = SubscriptionWebFragment()

            tokenRepository = TokenRepository(this)


            val webViewUrl = "https://app.example/" + webViewUrl()

            val webViewClient = MyWebViewClient(
                this,
                webViewUrl,
                requireView().findViewById(R.id.web_view_fragment),
                requireView().findViewById(R.id.tc_web_view_fragment_progress_indicator)
            )

            webViewClient.onUrlChangesListener { url ->
                val handler = Handler(Looper.getMainLooper())
                // Posts to the main looper after LISTENER_DELAY so the view changes run on the UI
                // thread. Each URL change posts its own delayed update, and none of them are
                // cancelled.
                handler.postDelayed({
                    hideSubscription(url)
                    toggleBackButton(url)
                }, LISTENER_DELAY)
            }

            requireView().findViewById<WebView>(R.id.web_view_fragment).webViewClient = webViewClient

            _webChromeClient = MyWebChromeClient(this)
            requireView().findViewById<WebView>(R.id.web_view_fragment).webChromeClient =
                _webChromeClient

            requireView().findViewById<AppCompatTextView>(R.id.group_chat_title).text = title()

            initializeClickListener()

            // Covers the first load: when this fragment is itself the subscription page, the
            // premium icon is hidden before any URL callback arrives.
            hidePremium()
        }


    }

    private fun hideSubscription(url: String) {
        return try {
            // Substring match: a URL such as the base plus "user/subscription/plans" also hides
            // the icon. INVISIBLE keeps the icon's space in the toolbar.
            if (url.contains("user/subscription")) {
                requireView().findViewById<ImageView>(R.id.iv_go_premium).visibility =
                    View.INVISIBLE
            } else {
                requireView().findViewById<ImageView>(R.id.iv_go_premium).visibility = View.VISIBLE
            }
        } catch (e: Exception) {
            // Catches requireView failures when a delayed update lands after the view is gone.
            println(e)
        }
    }

    private fun toggleBackButton(url: String) {
        return try {
            // The start page is any URL ending in this fragment's path. With the path
            // "user/subscription", a URL ending exactly so shows menu, while one ending in
            // "user/subscription?x=1" shows back.
            if (!url.endsWith(webViewUrl())) {
                requireView().findViewById<AppCompatImageView>(R.id.iv_menu).visibility = View.GONE
                requireView().findViewById<AppCompatImageView>(R.id.iv_back).visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<AppCompatImageView>(R.id.iv_menu).visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatImageView>(R.id.iv_back).visibility =
                    View.GONE
            }
        } catch (e: Exception) {
            println(e)
        }
    }

    private fun hidePremium() {
        // Exact comparison, unlike the substring test in hideSubscription.
        if (webViewUrl() == "user/subscription") {
            requireView().findViewById<ImageView>(R.id.iv_go_premium).visibility = View.INVISIBLE
        }
    }

    private fun initializeClickListener() {
        requireView().findViewById<ImageView>(R.id.iv_go_premium).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.iv_menu).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.iv_back).setOnClickListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        (requireView().findViewById<WebView>(R.id.web_view_fragment).webChromeClient as MyWebChromeClient).onActivityResult(
            requestCode,
            resultCode,
            data
        )
    }

    companion object {
        /**
         * Milliseconds to wait after a URL change before the toolbar is updated.
         */
        private const val LISTENER_DELAY = 200L
    }
}
