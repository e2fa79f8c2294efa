/*
 * Shows the contacts page by giving the base WebViewFragment its title and the relative path
 * "user/contact".
 */
package com.selrinex.whatsapp.bulksender.features.dashboard.webview

import com.selrinex.whatsapp.bulksender.core.WebViewFragment

class ContactWebFragment : WebViewFragment() {
    override fun title(): String {
        return "Contacts Book"
    }

    override fun webViewUrl(): String {
        return "user/contact"
    }
}
