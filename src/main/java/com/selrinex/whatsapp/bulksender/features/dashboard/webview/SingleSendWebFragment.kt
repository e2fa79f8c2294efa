/*
 * Shows the single-send page by giving the base WebViewFragment its title and the relative path
 * "user/sent-text-message".
 */
package com.selrinex.whatsapp.bulksender.features.dashboard.webview

import com.selrinex.whatsapp.bulksender.core.WebViewFragment

class SingleSendWebFragment : WebViewFragment() {
    override fun title(): String {
        return "Single Send"
    }

    override fun webViewUrl(): String {
        return "user/sent-text-message"
    }
}
