/*
 * Shows the chatbot auto-reply page by giving the base WebViewFragment its title and the relative
 * path "user/autoreply-chatbot".
 */
package com.selrinex.whatsapp.bulksender.features.dashboard.webview

import com.selrinex.whatsapp.bulksender.core.WebViewFragment

class ChatBotWebFragment : WebViewFragment() {
    override fun title(): String {
        return "Chat Bot"
    }

    override fun webViewUrl(): String {
        return "user/autoreply-chatbot"
    }
}
