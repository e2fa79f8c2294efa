/*
 * Shows the help and support page by giving the base WebViewFragment its title and the relative
 * path "user/support-ticket".
 */
package com.selrinex.whatsapp.bulksender.features.dashboard.webview

import com.selrinex.whatsapp.bulksender.core.WebViewFragment

class SupportWebFragment : WebViewFragment() {
    override fun title(): String {
        return "Help & Support"
    }

    override fun webViewUrl(): String {
        return "user/support-ticket"
    }
}
