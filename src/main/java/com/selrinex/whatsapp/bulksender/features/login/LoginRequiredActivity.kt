/*
 * Shows a full-screen login-required prompt that stays open when the user touches outside it.
 * Cancel only closes it; OK closes it and opens LoginActivity after a short delay.
 */
package com.selrinex.whatsapp.bulksender.features.login

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.selrinex.whatsapp.bulksender.R
import com.selrinex.whatsapp.bulksender.core.AiBuilderActivity

class LoginRequiredActivity : AiBuilderActivity(), View.OnClickListener {

    override fun setLayoutView(): Int {
        return R.layout.fragment_login_required
    }

    override fun initialize(savedInstanceState: Bundle?) {
        // Stretches the window to fill the screen in both directions.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setFinishOnTouchOutside(false)
        findViewById<AppCompatTextView>(R.id.login_required_text_view).text =
            getString(R.string.login_required)
        findViewById<AppCompatTextView>(R.id.login_required_sub_text_view).text =
            getString(R.string.must_login)
    }



    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.login_cancel_button -> {
                onBackPressed()
            }

            R.id.login_ok_button -> {
                onBackPressed()
                // Posted to the current thread's looper, so LoginActivity starts 500 ms after the
                // back press, even while this activity is finishing.
                Handler().postDelayed({
                    startActivity(LoginActivity::class.java, false)
                }, 500L)
            }
        }

    }


}
