/*
 * Back-press hook for fragments; WebViewFragment shows what its Boolean result means.
 */
package com.selrinex.whatsapp.bulksender.core

interface IOnBackPressed {

    fun onBackPressed(): Boolean

}
