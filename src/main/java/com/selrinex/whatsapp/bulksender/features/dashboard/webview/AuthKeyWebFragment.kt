/*
 * Shows the Auth Key page by giving the base WebViewFragment its title and the relative path
 * "user/auth-key".
 */
package com.selrinex.whatsapp.bulksender.features.dashboard.webview

import com.selrinex.whatsapp.bulksender.core.WebViewFragment

class AuthKeyWebFragment : WebViewFragment() {
    override fun title(): String {
        return "Auth Key"
    }

    override fun webViewUrl(): String {
        return "user/auth-key"
    }
}
