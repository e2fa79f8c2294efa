/*
 * Shows the bulk-message page by giving the base WebViewFragment its title and the relative path
 * "user/bulk-message".
 */
package com.selrinex.whatsapp.bulksender.features.dashboard.webview

import com.selrinex.whatsapp.bulksender.core.WebViewFragment

class BulkMessageWebFragment : WebViewFragment() {
    override fun title(): String {
        return "Send Bulk Message"
    }

    override fun webViewUrl(): String {
        return "user/bulk-message"
    }
}
