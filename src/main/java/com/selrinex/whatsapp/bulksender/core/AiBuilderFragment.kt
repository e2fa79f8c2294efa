/*
 * Base fragment that inflates the layout id its subclass returns and waits for the host activity
 * before running subclass setup. It also gives shortcuts for launching activities, with optional
 * task flags and a Bundle stored under the key "bundle". mContext and mActivity are filled just
 * before initialize runs, so subclasses can rely on them only from initialize onward.
 */
package com.selrinex.whatsapp.bulksender.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class AiBuilderFragment : Fragment() {

    var mContext: Context? = null
    var mActivity: AiBuilderActivity? = null

    protected abstract fun setLayoutView(): Int

    protected abstract fun initialize(savedInstanceState: Bundle?)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(setLayoutView(), container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mContext = this.activity
        // mActivity stays null when the host is not an AiBuilderActivity, while mContext is set
        // either way.
        if (activity is AiBuilderActivity) mActivity = activity as AiBuilderActivity

        initialize(savedInstanceState)
    }

    /**
     * Unlike the activity helper, this pairs CLEAR_TOP with NEW_TASK, and addFlags keeps any flags
     * already set.
     */
    fun startActivity(clazz: Class<out Activity>, isNewTask: Boolean) {
        val intent = Intent(this.context, clazz)
        if (isNewTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    fun startActivity(clazz: Class<out Activity>, extra: Bundle) {
        val intent = Intent(this.context, clazz)
        // The whole Bundle is nested under the single extra key "bundle", not merged into the
        // intent's own extras.
        intent.putExtra("bundle", extra)
        startActivity(intent)
    }

    fun startActivity(clazz: Class<out Activity>, isNewTask: Boolean, bundle: Bundle) {
        val intent = Intent(this.context, clazz)
        intent.putExtra("bundle", bundle)
        if (isNewTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

}
