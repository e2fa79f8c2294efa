/*
 * Shows the apps list by giving the base WebViewFragment its title and the relative path
 * "user/apps-list".
 */
package com.selrinex.whatsapp.bulksender.features.dashboard.webview

import com.selrinex.whatsapp.bulksender.core.WebViewFragment

class MyAppsWebFragment : WebViewFragment() {
    override fun title(): String {
        return "My Apps"
    }

    override fun webViewUrl(): String {
        return "user/apps-list"
    }
}
