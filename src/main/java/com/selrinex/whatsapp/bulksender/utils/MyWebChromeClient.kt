package com.selrinex.whatsapp.bulksender.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class MyWebChromeClient(private val mActivity: Activity) : WebChromeClient() {
    private val FILE_UPLOAD_REQUEST_CODE = 1000
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    private var mFileChooserParams: FileChooserParams? = null
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        println("Choose File")
        // Held until onActivityResult answers it; that method then clears it.
        mFilePathCallback = filePathCallback
        mFileChooserParams = fileChooserParams

        val intent = fileChooserParams?.createIntent()
        intent?.addCategory(Intent.CATEGORY_OPENABLE)
        intent?.setType("*/*")
        // The !! throws if fileChooserParams is null, since createIntent() is then never called.
        mActivity.startActivityForResult(intent!!, FILE_UPLOAD_REQUEST_CODE)
        // Returning true tells the WebView this client will deliver the result through the
        // callback.
        return true
    }
    /**
     * @param requestCode The integer request code originally supplied to startActivityForResult(),
     * allowing you to identify who this result came from.
     * @param resultCode The integer result code returned by the child activity through its setResult().
     * @param data An Intent, which can return result data to the caller (various data can beattached to Intent "extras").
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        println("Sampaikan ini")
        println("$requestCode, $resultCode, $data")
        if (requestCode == FILE_UPLOAD_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            println("Sampaikan ini")
            var results: Array<Uri>? = null
            //Check if response is a single file Or multiple files, if passed in intent.
            val clipData = data?.clipData
            if (clipData != null) {
                println(clipData.itemCount)
                results = Array(clipData.itemCount) {
                    val item = clipData.getItemAt(it)
                    println(item.uri)
                    item.uri
                }
            }
            if (results == null) {
                val uri = data?.data
                if (uri != null) {
                    println("Sampaikan ini 4")
                    results = arrayOf(uri)
                }
            }
            println("Sampaikan ini 3")
            // results stays null when no URI came back, which the WebView treats like a cancel.
            mFilePathCallback?.onReceiveValue(results)
        } else {
            println("Sampaikan ini 2")
            mFilePathCallback?.onReceiveValue(null)
        }
        mFilePathCallback = null
        mFileChooserParams = null
    }
}
