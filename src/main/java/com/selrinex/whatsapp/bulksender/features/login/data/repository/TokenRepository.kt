/*
 * Keeps the signed-in user's email, name, password and avatar in a private SharedPreferences file
 * and rebuilds them as a UserResult. saveUserData writes them, getUserToken reads them back,
 * isLoggedIn decides from the stored fields, and clear wipes both the preferences and all WebView
 * cookies. The password is stored Base64-encoded and decoded on read, so writer and reader must
 * use the same java.util.Base64 codec, which needs API 26, hence the RequiresApi marks.
 */
package com.selrinex.whatsapp.bulksender.features.login.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.webkit.CookieManager

import androidx.annotation.RequiresApi

import com.selrinex.whatsapp.bulksender.features.login.data.models.UserResult

import java.util.Base64

class TokenRepository(context: Context) {

    companion object {
        private const val SHARED_PREFS_NAME = "MyLoginTokenPrefs"
        private const val KEY_EMAIL = "emailToken"
        private const val KEY_USERNAME = "usernameToken"
        private const val KEY_PASSWORD = "passwordToken"
        private const val KEY_AVATAR = "avatarToken"
    }

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A null argument does nothing. Otherwise all four keys are written in one editor and applied
     * asynchronously, so a read right after already sees the in-memory values, and a null avatar
     * removes that key.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun saveUserData(data: UserResult?) {
        data?.let {
            sharedPreferences.edit().apply {
                // Example: "abc" becomes "YWJj", since toByteArray encodes as UTF-8.
                val hashedPassword = Base64.getEncoder().encodeToString(it.password.toByteArray())
                putString(KEY_EMAIL, it.email)
                putString(KEY_USERNAME, it.name)
                putString(KEY_PASSWORD, hashedPassword)
                putString(KEY_AVATAR, it.avatar)
                apply()
            }
        }
    }


    /**
     * Cookie removal runs asynchronously with no callback, and flush then persists the cookie
     * store's current state.
     */
    fun clear() {
        sharedPreferences.edit().apply {
            clear()
            apply()
        }
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
    }

    /**
     * True as soon as any one of email, name or password is a non-empty string, so a store with
     * none of them, or only an avatar, counts as logged out.
     */
    fun isLoggedIn(): Boolean {

        val email = sharedPreferences.getString(KEY_EMAIL, null)
        val username = sharedPreferences.getString(KEY_USERNAME, null)
        val password = sharedPreferences.getString(KEY_PASSWORD, null)
        return !email.isNullOrEmpty() || !username.isNullOrEmpty() || !password.isNullOrEmpty()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun getUserToken(): UserResult? {
        val email = sharedPreferences.getString(KEY_EMAIL, null)
        val username = sharedPreferences.getString(KEY_USERNAME, null)
        val hashedPassword = sharedPreferences.getString(KEY_PASSWORD, null)
        val avatar = sharedPreferences.getString(KEY_AVATAR, null)

        // Check if the user is logged in
        return if (isLoggedIn()) {
            // Decode the Base64-encoded password back to the original password
            val decodedPasswordBytes =
                Base64.getDecoder().decode(hashedPassword)
            val decodedPassword = String(decodedPasswordBytes)

            // Return the user data with sensitive fields only if the user is logged in
            UserResult(
                email = email!!,
                name = username!!,
                password = decodedPassword,
                avatar = avatar
            ) // This will include the original password
        } else {
            null
        }
    }

}
