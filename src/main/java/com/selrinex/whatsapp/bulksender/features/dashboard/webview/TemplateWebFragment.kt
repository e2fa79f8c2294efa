/*
 * Shows the template page by giving the base WebViewFragment its title and the relative path
 * "user/my-template".
 */
package com.selrinex.whatsapp.bulksender.features.dashboard.webview

import com.selrinex.whatsapp.bulksender.core.WebViewFragment

class TemplateWebFragment : WebViewFragment() {
    override fun title(): String {
        return "Template"
    }

    override fun webViewUrl(): String {
        return "user/my-template"
    }
}
