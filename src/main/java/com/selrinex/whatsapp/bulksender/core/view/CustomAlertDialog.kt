/*
 * A Dialog subclass that only passes its context and theme resource id to Dialog.
 */
package com.selrinex.whatsapp.bulksender.core.view

import android.app.Dialog
import android.content.Context

class CustomAlertDialog(context: Context, theme: Int) : Dialog(context, theme)
