/*
 * Stateless helpers on a companion object for UI tasks: styled snackbars, activity transition
 * animations, hiding the keyboard and simple input checks. Each call uses the view or activity
 * passed to it and keeps nothing between calls.
 */
package com.selrinex.whatsapp.bulksender.utils

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.selrinex.whatsapp.bulksender.R

import java.util.regex.Pattern

class Utility {
    companion object {
        /**
         * The text view is looked up by the Material snackbar_text id; if it is not found, the
         * null-safe calls skip the text styling but still show the colored bar.
         */
        fun showSnackBar(view: View, msg: String, context: Context) {
            val snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_LONG)
            val sbView = snackbar.view
            val textView = sbView.findViewById<TextView?>(R.id.snackbar_text)
            sbView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
            textView?.gravity = Gravity.CENTER
            textView?.textSize = 18f
            textView?.setTextColor(context.resources.getColor(R.color.white_color_text))
            snackbar.show()
        }

        /**
         * overridePendingTransition only takes effect when it is called right after startActivity
         * or finish.
         */
        fun slideActivityLeftToRight(activity: Activity) {
            activity.overridePendingTransition(
                R.anim.left_to_right_start,
                R.anim.right_to_left_end
            )
        }

        fun slideActivityRightToLeft(activity: Activity) {
            activity.overridePendingTransition(
                R.anim.right_to_left_start,
                R.anim.left_to_right_end
            )
        }

        fun slideActivityBottomToTop(activity: Activity) {
            activity.overridePendingTransition(
                R.anim.slide_in_bottom,
                R.anim.slide_out_bottom
            )
        }

        /**
         * Whitespace counts as text, so "  " returns true and only an empty field returns false.
         */
        fun hasText(editText: EditText): Boolean {
            return !TextUtils.isEmpty(editText.text)
        }

        fun hideKeyboard(activity: Activity) {
            val imm =
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            var view = activity.currentFocus
            // With no focused view, a new detached View is used so that a view is always available
            // to read a window token from.
            if (view == null) {
                view = View(activity)
            }
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        fun isValidEmail(email: String) = Patterns.EMAIL_ADDRESS.matcher(email).matches()

        /**
         * "abc123" returns true, while "user_1" and "" return false, because + requires at least
         * one letter or digit and nothing else.
         */
        fun isValidAlphaNumeric(username: String): Boolean {
            val regex = "^[a-zA-Z0-9]+$"
            // The pattern is compiled again on every call.
            val pattern = Pattern.compile(regex)
            val matcher = pattern.matcher(username)
            return matcher.matches()
        }
    }
}
