/*
 * Holds the web app's base address and the relative paths of its auth API and user pages.
 * MyWebViewClient compares URLs against BASE_URL to decide whether to send credentials and whether
 * to hide site layout.
 */
package com.selrinex.whatsapp.bulksender.utils

object UriConstants {
    const val FORGOT_PASSWORD_ROUTE = "api/auth/password/forgot"
    const val RESET_PASSWORD_ROUTE = "api/auth/password/reset"
    const val BASE_URL = "https://app.example/"
    const val LOGIN_ROUTE = "api/auth/signin"
    const val REGISTER_ROUTE = "api/auth/signup"
    const val PROFILE_URL = "user/profile"
    const val SINGLE_SEND_URL = "user/sent-text-message"
    const val MY_APPS_URL = "user/apps-list"
    const val BULK_MESSAGE_URL = "user/bulk-message"
    const val DEVICE_URL = "user/device-list"
    const val CONTACT_URL = "user/contact"
    const val TEMPLATE_URL = "user/my-template"
    const val MESSAGE_LOG_URL = "user/message-log"
    const val SCHEDULE_URL = "user/schedule-message-list"
    const val AUTH_KEY_URL = "user/auth-key"
    const val CHATBOT_URL = "user/autoreply-chatbot"
    const val SUPPORT_URL = "user/support-ticket"
    const val SUBSCRIPTION_URL = "user/subscription"
    const val DASHBOARD_URL = "user/dashboard"
    const val ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID"
}
