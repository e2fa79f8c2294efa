/*
 * Base activity that fixes the startup order for its subclasses. onCreate picks an entry
 * transition, inflates the layout id the subclass returns and tints the status bar. Only after
 * that does it call initialize, so subclass setup can already find its views. Subclasses supply
 * setLayoutView and initialize and do not call setContentView themselves. The class also gives a
 * helper for launching another activity, optionally as a fresh task, and a back handler that
 * always ends in finish.
 */
package com.selrinex.whatsapp.bulksender.core

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.selrinex.whatsapp.bulksender.R
import com.selrinex.whatsapp.bulksender.features.login.LoginActivity
import com.selrinex.whatsapp.bulksender.features.login.LoginRequiredActivity
import com.selrinex.whatsapp.bulksender.utils.Utility

abstract class AiBuilderActivity : AppCompatActivity() {

    protected abstract fun setLayoutView(): Int

    protected abstract fun initialize(savedInstanceState: Bundle?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Compares simple class names only: the two login screens slide in from the bottom and
        // every other subclass slides in from the right.
        when (this::class.simpleName) {
            LoginRequiredActivity::class.simpleName,
            LoginActivity::class.simpleName -> {
                Utility.slideActivityBottomToTop(this)
            }
            else -> {
                Utility.slideActivityRightToLeft(this)
            }
        }

        // Must come before initialize so that findViewById calls in subclasses find the inflated
        // views.
        setContentView(setLayoutView())

        setStatusBarColor()

        initialize(savedInstanceState)
    }

    /**
     * With isNewTask true, CLEAR_TASK plus NEW_TASK empties the current task before clazz starts,
     * so back cannot return here. Assigning flags replaces any flags already on the intent.
     */
    fun startActivity(clazz: Class<out Activity>, isNewTask: Boolean) {
        val intent = Intent(this, clazz)
        if (isNewTask) {
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
    }

    /**
     * finish sits in the finally block, so the screen closes on every back press, even when the
     * dispatcher call throws.
     */
    override fun onBackPressed() {
        try {

            super.onBackPressedDispatcher.onBackPressed()

            when (this::class.simpleName) {
                LoginRequiredActivity::class.simpleName,
                LoginActivity::class.simpleName -> {
                    Utility.slideActivityLeftToRight(this)
                }
                else -> {
                    Utility.slideActivityLeftToRight(this)
                }
            }

        } catch (e: NullPointerException) {

        } finally {
            finish()
        }
    }

    /**
     * statusBarColor only takes effect with the translucent flag cleared and system bar
     * backgrounds enabled.
     */
    private fun setStatusBarColor() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
    }
}
