/*
 * Shows the scheduled-message list by giving the base WebViewFragment its title and the relative
 * path "user/schedule-message-list".
 */
package com.selrinex.whatsapp.bulksender.features.dashboard.webview

import com.selrinex.whatsapp.bulksender.core.WebViewFragment

class ScheduledMessageWebFragment : WebViewFragment() {
    override fun title(): String {
        return "Scheduled Message"
    }

    override fun webViewUrl(): String {
        return "user/schedule-message-list"
    }
}
