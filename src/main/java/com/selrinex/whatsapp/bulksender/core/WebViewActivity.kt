/*
 * Base activity for screens that show one web page in the shared activity_webview layout.
 * initialize builds the full address from a fixed base plus the subclass path. It then attaches a
 * page client that drives the progress indicator, installs a chrome client and wires the back
 * icon. Back first walks the WebView history and finishes only when none is left. Activity results
 * are passed on to the chrome client.
 */
package com.selrinex.whatsapp.bulksender.core

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatImageView
import com.selrinex.whatsapp.bulksender.R
import com.selrinex.whatsapp.bulksender.utils.MyWebChromeClient
import com.selrinex.whatsapp.bulksender.utils.MyWebViewClient

abstract class WebViewActivity : AiBuilderActivity(), View.OnClickListener {

    private lateinit var webChromeClient: MyWebChromeClient

    protected abstract fun webViewUrl(): String

    protected abstract fun title(): String

    override fun setLayoutView(): Int {
        return R.layout.activity_webview
    }

    /**
     * Replaces the base back handler entirely, so AiBuilderActivity's dispatcher call and slide
     * animation do not run here.
     */
    override fun onBackPressed() {
        if (findViewById<WebView>(R.id.web_view_plate).canGoBack())
            findViewById<WebView>(R.id.web_view_plate).goBack()
        else
            finish()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.webviewScreenBack -> onBackPressed()
        }
    }

    override fun initialize(savedInstanceState: Bundle?) {
        // webViewUrl returns a path relative to the base; for example, "user/subscription" becomes
        // the base followed by that path.
        val webViewUrl = "https://app.example/" + webViewUrl()

        findViewById<WebView>(R.id.web_view_plate).webViewClient =
            MyWebViewClient(
                this,
                webViewUrl,
                findViewById(R.id.web_view_plate),
                findViewById(R.id.web_view_progress_indicator)
            )

        webChromeClient = MyWebChromeClient(this)
        findViewById<WebView>(R.id.web_view_plate).webChromeClient = webChromeClient

        initializeClickListener()
    }

    private fun initializeClickListener() {
        findViewById<AppCompatImageView>(R.id.webviewScreenBack).setOnClickListener(this)
    }

    /**
     * webChromeClient is set in initialize, which runs from onCreate, so the field is ready before
     * any result arrives.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        webChromeClient.onActivityResult(requestCode, resultCode, data)
    }
}
