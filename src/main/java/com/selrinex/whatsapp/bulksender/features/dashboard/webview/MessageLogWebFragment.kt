/*
 * Shows the message log by giving the base WebViewFragment its title and the relative path
 * "user/message-log".
 */
package com.selrinex.whatsapp.bulksender.features.dashboard.webview

import com.selrinex.whatsapp.bulksender.core.WebViewFragment

class MessageLogWebFragment : WebViewFragment() {
    override fun title(): String {
        return "Message Log"
    }

    override fun webViewUrl(): String {
        return "user/message-log"
    }
}
