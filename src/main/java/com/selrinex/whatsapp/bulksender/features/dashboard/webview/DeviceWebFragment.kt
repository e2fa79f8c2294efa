/*
 * Shows the device list by giving the base WebViewFragment its title and the relative path
 * "user/device-list".
 */
package com.selrinex.whatsapp.bulksender.features.dashboard.webview

import com.selrinex.whatsapp.bulksender.core.WebViewFragment

class DeviceWebFragment : WebViewFragment() {
    override fun title(): String {
        return "Device"
    }

    override fun webViewUrl(): String {
        return "user/device-list"
    }
}
