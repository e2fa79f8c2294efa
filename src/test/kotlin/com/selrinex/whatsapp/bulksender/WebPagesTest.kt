/*
 * Checks the dashboard's WebView pages under Robolectric: which links the client loads with an
 * extra header, how a finished page changes the header icons, where data-URL downloads are
 * written, and how file-chooser results reach the page's callback. Each test starts a local
 * AuthServer, signs a user up and stores them as signed in, and only then builds the dashboard, so
 * it opens signed in. No real page loads, so the tests call the WebView's client, chrome client
 * and download listener directly through Robolectric shadows and read back what the shadow
 * recorded. The web property looks up the shown fragment on each use, so after a fragment switch
 * it gives the new fragment's WebView.
 */
package com.selrinex.whatsapp.bulksender

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import com.selrinex.whatsapp.bulksender.features.dashboard.DashboardActivity
import com.selrinex.whatsapp.bulksender.features.dashboard.webview.SubscriptionWebFragment
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.AuthServer
import java.io.File
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class WebPagesTest {
    private val server = AuthServer()
    private lateinit var dashboard: DashboardActivity
    private val web get() = webViewOf(shown(dashboard))
    private val aiBot = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AIBot")

    /**
     * start() sets the auth.api.url property to this server, so it has to run before signUp and
     * storeSignedInUser make their calls.
     */
    @Before fun start() {
        server.start()
        signUp("alice01", "alice@example.com", "secret123")
        storeSignedInUser("alice@example.com", "secret123")
        dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // The drawer header and its avatar load 3 s after the start.
        idleFor(3100)
    }

    @After fun stop() = server.stop()

    /**
     * Looks up a header icon in the view of whichever fragment the container shows now.
     */
    private fun icon(id: Int) = shown(dashboard).requireView().findViewById<View>(id)

    /**
     * Calls the client's end-of-load callback by hand, then gives the main looper 250 ms so that
     * work posted from it runs before the asserts.
     */
    private fun finish(url: String) {
        shadowOf(web).webViewClient.onPageFinished(web, url)
        idleFor(250)
    }

    @Test fun linksInsideTheWebAppCarryTheUsersBasicHeaderAndOthersDoNot() {
        // Pages that get the header load no insecure parts, and the client's own load is the only one.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
        // true means the client handled the link itself; its loadUrl call is what the shadow
        // records, URL and extra headers together.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, linkTo("https://app.example/user/contact")))
        assertEquals("https://app.example/user/contact", shadowOf(web).lastLoadedUrl)
        assertEquals(mapOf("Authorization" to "Basic YWxpY2VAZXhhbXBsZS5jb206c2VjcmV0MTIz"), shadowOf(web).lastAdditionalHttpHeaders)

        // A link off app.example is loaded too, but without extra headers, so the recorded headers
        // are null.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, linkTo("https://example.org/help"))
        assertEquals("https://example.org/help", shadowOf(web).lastLoadedUrl)
        assertNull(shadowOf(web).lastAdditionalHttpHeaders)
    }

    @Test fun aFinishedPageIsTrimmedAndItsUrlSetsTheHeaderIcons() {
        // A finished page off app.example gets no script at all.
        finish("https://example.org/help")
        assertNull(shadowOf(web).lastEvaluatedJavascript)
        finish("https://app.example/user/contact")
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("document.getElementById(\"header\").style.display = \"none\""))
        assertEquals(View.GONE, icon(R.id.iv_menu).visibility)
        assertEquals(View.VISIBLE, icon(R.id.iv_back).visibility)

        // The page's part: the WebView went from the dashboard to the contact page.
        shadowOf(web).pushEntryToHistory("https://app.example/user/dashboard")
        shadowOf(web).pushEntryToHistory("https://app.example/user/contact")
        // The two history entries let goBack run; afterwards the icons return to the menu set.
        icon(R.id.iv_back).performClick()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertEquals(View.VISIBLE, icon(R.id.iv_menu).visibility)
        assertEquals(View.GONE, icon(R.id.iv_back).visibility)

        // Only the subscription page hides the premium icon, as INVISIBLE so its space stays; any
        // other app page shows it again.
        finish("https://app.example/user/subscription")
        assertEquals(View.INVISIBLE, icon(R.id.iv_go_premium).visibility)
        finish("https://app.example/user/dashboard")
        assertEquals(View.VISIBLE, icon(R.id.iv_go_premium).visibility)
        assertEquals(View.VISIBLE, icon(R.id.iv_menu).visibility)

        // The tap swaps the container to SubscriptionWebFragment, so web now reads that fragment's
        // WebView.
        icon(R.id.iv_go_premium).performClick()
        idleFor(100)
        assertTrue(shown(dashboard) is SubscriptionWebFragment)
        assertEquals("https://app.example/user/subscription", shadowOf(web).lastLoadedUrl)
        assertEquals(View.INVISIBLE, icon(R.id.iv_go_premium).visibility)
    }

    /**
     * URLEncoder turns "Hello, 100% sure" into "Hello%2C+100%25+sure", so the first test shows the
     * app decodes both the percent escapes and the plus signs back to the original text.
     */
    private fun download(mimeType: String, content: String) = shadowOf(web).downloadListener
        .onDownloadStart("data:$mimeType;charset=utf-8," + URLEncoder.encode(content, "UTF-8"), "", "", mimeType, 0)

    @Test fun aDownloadedTextOrWordFileIsSavedUnderDownloadsAIBot() {
        download("text/plain", "Hello, 100% sure\nsecond line")
        // single() fails unless exactly one file is in the folder.
        val text = aiBot.listFiles()!!.single()
        assertTrue(text.name.endsWith(".txt"))
        assertEquals("Hello, 100% sure\nsecond line", text.readText())
        // One toast at the start of the download and the latest one after the file is written.
        assertTrue(ShadowToast.showedToast("Downloading..."))
        assertEquals("Download completed", ShadowToast.getTextOfLatestToast())

        download("application/vnd.ms-word", "<h1>Export HTML To Doc</h1><p>Report for <b>May</b></p>")
        // The folder now holds both files, so the .docx is picked by its extension.
        val word = aiBot.listFiles()!!.single { it.name.endsWith(".docx") }
        val words = XWPFDocument(word.inputStream()).use { doc -> doc.paragraphs.joinToString { it.text } }
        assertTrue(words, words.contains("Report for May"))
        // The saved document keeps the paragraph text without tags, and the h1 text does not
        // appear.
        assertTrue(words, !words.contains("<p>") && !words.contains("Export HTML To Doc"))
    }

    @Test fun aDownloadThatCannotBeWrittenShowsTheErrorToast() {
        // A plain file where the AIBot folder should be makes the write fail; the error toast
        // names the target path, which starts with document_.
        aiBot.parentFile!!.mkdirs()
        aiBot.writeText("a file where the folder belongs")
        download("text/plain", "Hello")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error Downloading ${aiBot.path}/document_"))
    }

    @Test fun aPagesFileChooserGetsThePickedFilesOrNullOnCancel() {
        val picked = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        val one = Uri.parse("content://media/1")
        val two = Uri.parse("content://media/2")
        // Three rounds: one pick in data, two picks in clipData, then a cancel with no data.
        val results = listOf(
            Activity.RESULT_OK to Intent().setData(one),
            Activity.RESULT_OK to Intent().apply { clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) } },
            Activity.RESULT_CANCELED to null
        )
        for ((code, data) in results) {
            // true tells the WebView the app took over the chooser and holds the callback until a
            // result comes back.
            assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { picked.add(it) }, params))
            val picker = shadowOf(dashboard).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE))
            // Delivers the picker's result to the dashboard as if the picker had returned.
            shadowOf(dashboard).receiveResult(picker.intent, code, data)
        }
        // Each round calls the callback once, and a cancel passes null rather than an empty array.
        assertEquals(3, picked.size)
        assertArrayEquals(arrayOf(one), picked[0])
        assertArrayEquals(arrayOf(one, two), picked[1])
        assertNull(picked[2])
    }
}
