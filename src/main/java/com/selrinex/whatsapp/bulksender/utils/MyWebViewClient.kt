/*
 * Shows web pages in a WebView, hiding a separate loading view until each page finishes, and adds
 * a Basic Authorization header when a user is logged in and the URL is under BASE_URL. The
 * constructor sets up the WebView's settings, cookies and download listener, then starts the first
 * load. shouldOverrideUrlLoading makes the same header choice for every later navigation.
 * onPageFinished runs script that hides site layout on BASE_URL pages, then passes the finished
 * URL to every callback added through onUrlChangesListener. Plain-text and Word data: URL
 * downloads are decoded and written into a Downloads subfolder.
 */
package com.selrinex.whatsapp.bulksender.utils

import android.app.Activity
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Environment
import android.text.Spanned
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.core.text.HtmlCompat

import com.selrinex.whatsapp.bulksender.features.login.data.models.UserResult
import com.selrinex.whatsapp.bulksender.features.login.data.repository.TokenRepository

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.URLDecoder

import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFParagraph
import org.apache.poi.xwpf.usermodel.XWPFRun

/**
 * The view argument is the loading placeholder, which is shown while a page loads and removed once
 * it finishes.
 */
class MyWebViewClient(
    activity: Activity,
    mUrl: String,
    webView: WebView,
    view: View
) : WebViewClient() {
    private var mActivity: Activity = activity
    private val tokenRepository = TokenRepository(mActivity)
    private var mView: View = view
    private var desiredUrl: String = ""
    /**
     * Callbacks run in the order they were added, once per finished page, and there is no way to
     * remove them.
     */
    private val urlChanges = arrayListOf<(String) -> Unit>()
    private val CHANNEL_ID = "channelID"
    val CHANNEL_NAME = "channelName"

    init {
        desiredUrl = mUrl
        // Visibility is set before the first loadUrl, so the placeholder already covers the
        // WebView when loading begins.
        mView.visibility = View.VISIBLE
        webView.visibility = View.INVISIBLE
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            loadsImagesAutomatically = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            loadWithOverviewMode = true
            useWideViewPort = true
        }
        webView.scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
        // Only data: URLs are handled; any other download is ignored.
        webView.setDownloadListener { url, _, _, mimeType, _ ->
            if (url.startsWith("data:")) {
                createAndSaveFileFromBase64Url(url, mimeType)
            }
        }
        Log.d("Awaad-Constructor", mUrl)

        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        if (tokenRepository.isLoggedIn() && mUrl.startsWith(UriConstants.BASE_URL, ignoreCase = true)) {
            // The code expects isLoggedIn() to mean a stored token exists; a null token here
            // throws.
            val data = tokenRepository.getUserToken()!!
            val authBasic = getAuthBasic(data)
            webView.loadUrl(mUrl, mapOf("Authorization" to authBasic))
        } else
            webView.loadUrl(mUrl)
    }

    private fun getAuthBasic(data: UserResult): String {
        val str = "${data.email}:${data.password}"
        val base64String = Base64.encodeToString(str.toByteArray(), Base64.NO_WRAP)
        return "Basic $base64String"
    }

    /**
     * Every navigation is loaded again through loadUrl, so each new page gets the same header
     * choice as the first load.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url.toString()
        Log.d("Awaad-Request", request?.isRedirect.toString())
        Log.d("Awaad-ShouldOverrideUrl", url)

        if (tokenRepository.isLoggedIn() && url.startsWith(UriConstants.BASE_URL, ignoreCase = true)) {
            val data = tokenRepository.getUserToken()!!
            val authBasic = getAuthBasic(data)
            view?.loadUrl(url, mapOf("Authorization" to authBasic))
        } else
            view?.loadUrl(url)

        // Returning true tells the WebView that this method has handled the navigation and it must
        // not load the URL itself.
        return true
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        Log.d("Awaad-Started", url.toString())
        // This runs for every navigation, so the placeholder comes back each time a new page
        // starts.
        mView.visibility = View.VISIBLE
        view?.visibility = View.INVISIBLE
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // This uses contains rather than startsWith, so any URL whose text includes BASE_URL also
        // gets the hiding script.
        if (url != null && url.contains(UriConstants.BASE_URL))
            hideUnnecessary(view)

        if (url != null)
            // The hiding script runs asynchronously, so callbacks may run before it has changed
            // the page.
            for (i in urlChanges) {
                i.invoke(url)
            }
        // GONE removes the placeholder from the layout, not just from view.
        mView.visibility = View.GONE
        view?.visibility = View.VISIBLE
        super.onPageFinished(view, url)
    }

    private fun createAndSaveFileFromBase64Url(url: String, mimeType: String) {
        Toast.makeText(mActivity, "Downloading...", Toast.LENGTH_SHORT).show()
        val path = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "AIBot"
        )
        // For any other mime type, return leaves the method before any folder or file is created.
        val filetype = when (mimeType) {
            "text/plain" -> "txt"
            "application/vnd.ms-word" -> "docx"
            else -> return
        }
        // The name is "document_<millis>.txt" or ".docx", so downloads made in different
        // milliseconds do not overwrite each other.
        val filename = "document_${System.currentTimeMillis()}.$filetype"
        val file = File(path, filename)

        try {
            if (!path.exists())
                path.mkdirs()
            if (!file.exists())
                file.createNewFile()

            // Everything after the first comma is the payload; for "data:text/plain,Hello%20there"
            // this gives "Hello%20there", which the next line decodes to "Hello there" (URLDecoder
            // also turns '+' into a space).
            val base64EncodedString = url.substring(url.indexOf(",") + 1)
            val decodedString = URLDecoder.decode(base64EncodedString, "UTF-8")

            if (mimeType == "text/plain")
                file.writeText(decodedString)
            else if (mimeType == "application/vnd.ms-word") {
                val stream: OutputStream = FileOutputStream(file)
                // The literal text "Export HTML To Doc" is removed from the markup before
                // conversion.
                val str = decodedString.replace("Export HTML To Doc", "")
                convertHtmlToWord(str, stream)
            }
            // Scanning adds the new file to the media index so other apps can see it; the callback
            // only logs.
            MediaScannerConnection.scanFile(
                mActivity,
                arrayOf(file.toString()),
                null
            ) { scannedPath, uri ->
                Log.d("Awaad", "Scanned $scannedPath")
                Log.d("Awaad", "-> uri=$uri")
            }
            Toast.makeText(mActivity, "Download completed", Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            Log.d("Awaad", "Error writing $file", e)
            Toast.makeText(mActivity, "Error Downloading $file", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The HTML is reduced to plain text and written as one run in one paragraph, so all formatting
     * is lost; the stream is closed after writing.
     */
    private fun convertHtmlToWord(html: String, outputStream: OutputStream) {
        val document = XWPFDocument()
        val paragraph: XWPFParagraph = document.createParagraph()
        val run: XWPFRun = paragraph.createRun()
        val spanned: Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
        val plainText = String(CharArray(spanned.length).apply {
            TextUtils.getChars(spanned, 0, spanned.length, this, 0)
        })
        run.setText(plainText)
        document.write(outputStream)
        outputStream.close()
    }

    // Hides the site's header, footer, navigation and sidebar elements inside the app
    private fun hideUnnecessary(view: WebView?) {
        // Each statement has its own try/catch, so a missing element does not stop the rest; the
        // first block resizes an image instead of hiding it, and the null callback ignores the
        // result.
        view?.evaluateJavascript(
            "try {\n" + "    document.querySelector(\"img[src='https://media.example/assets/img/404.jpg']\").style = \"height:auto;max-height:500px;width:calc(100vw / 1.3);max-width:500px;\"\n" + "} catch (e) {}\n" + "try {\n" + "    document.getElementsByClassName(\"fixed-plugin\")[0].style.display = \"none\"\n" + "} catch (e) {}\n" + "try {\n" + "    // Hide header\n" + "    document.getElementById(\"header\").style.display = \"none\"\n" + "} catch (e) {}\n" + "try {\n" + "    // Hide footer\n" + "    document.getElementsByTagName(\"footer\")[0].style.display = \"none\"\n" + "} catch (e) {}\n" + "try {\n" + "    // Hide navbar\n" + "    document.getElementById(\"navbarBlur\").style.display = \"none\"\n" + "} catch (e) {}\n" + "try {\n" + "    // Hide titlebar\n" + "    document.getElementById(\"titlebar\").style.display = \"none\"\n" + "} catch (e) {}\n" + "try {\n" + "    // Hide sidebar\n" + "    document.getElementsByClassName(\"dashboard-sidebar\")[0].style.display = \"none\"\n" + "} catch (e) {}\n" + "try {\n" + "    // Hide small-footer\n" + "    document.getElementsByClassName(\"small-footer margin-top-15\")[0].style.display = \"none\"\n" + "} catch (e) {}\n" + "try {\n" + "    document.getElementsByClassName(\"dashboard-footer-spacer\")[0].style.display = \"none\"\n" + "} catch (e) {}\n" + "try {\n" + "    document.getElementById(\"breadcrumbs\").style.display = \"none\"\n" + "} catch (e) {}",
            null
        )
    }

    /**
     * For "report.pdf" this returns "application/pdf"; if there is no extension or the extension
     * is unknown, it returns "".
     */
    fun getMimeType(file: File): String {
        var type = ""
        val extension = MimeTypeMap.getFileExtensionFromUrl(file.path)
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: ""
        }
        return type
    }

    /**
     * Callbacks can be added before or after the first load; each one only receives URLs of pages
     * that finish after it was added.
     */
    fun onUrlChangesListener(lambda: ((String) -> Unit)) {
        urlChanges.add(lambda)
    }
}
