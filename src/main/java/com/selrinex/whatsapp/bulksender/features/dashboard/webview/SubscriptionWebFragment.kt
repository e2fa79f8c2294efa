/*
 * Shows the subscription page by giving the base WebViewFragment its title and the relative path
 * "user/subscription".
 */
package com.selrinex.whatsapp.bulksender.features.dashboard.webview

import com.selrinex.whatsapp.bulksender.core.WebViewFragment

class SubscriptionWebFragment : WebViewFragment() {
    override fun title(): String {
        return "Subscription"
    }

    override fun webViewUrl(): String {
        return "user/subscription"
    }
}
