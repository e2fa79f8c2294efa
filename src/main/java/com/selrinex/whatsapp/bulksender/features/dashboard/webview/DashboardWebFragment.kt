/*
 * Shows the dashboard page by giving the base WebViewFragment its title and the relative path
 * "user/dashboard".
 */
package com.selrinex.whatsapp.bulksender.features.dashboard.webview

import com.selrinex.whatsapp.bulksender.core.WebViewFragment

class DashboardWebFragment : WebViewFragment() {
    override fun title(): String {
        return "Dashboard"
    }

    override fun webViewUrl(): String {
        return "user/dashboard"
    }
}
