/*
 * Robolectric tests that drive MainActivity's WebView by calling the clients and listeners that
 * the activity registered, found through the WebView's shadow. Each test launches the activity
 * fresh. It then feeds page-finished, error, progress, link and download callbacks, and checks the
 * results on the Compose semantics tree, the SwipeRefreshLayout, started intents, DownloadManager
 * requests and toasts. The WebView and the Compose root are looked up again on every use, because
 * a retry replaces the WebView.
 */
package com.example.rechavimzelaze

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboWebSettings
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

private const val FORUM = "https://portal.example"
private val SPLASH = listOf("🚗", "רכבים זה לזה", "טוען את הפורום...")
private const val OFFLINE = "אופס! אין חיבור לאינטרנט"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity

    /**
     * The default user agent is overridden before the activity is built, so the activity reads
     * this string when it sets up its WebView.
     */
    @Before
    fun start() {
        RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 15; wv) Chrome/131.0")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs work that was posted to the main looper during setup, so every test starts from a
        // settled screen.
        idle()
    }

    @Test
    fun launchLoadsTheForumUnderTheSplash() {
        // The expected user agent is the default one with the "; wv" token removed.
        assertEquals(FORUM, shadowOf(webView()).lastLoadedUrl)
        with(webView().settings) {
            assertTrue(javaScriptEnabled)
            assertTrue(domStorageEnabled)
            assertEquals("Mozilla/5.0 (Linux; Android 15) Chrome/131.0", userAgentString)
        }
        assertTrue(texts().containsAll(SPLASH))
    }

    @Test
    fun splashFadesOutWhenThePageFinishes() {
        finishPage(FORUM)
        assertTrue(texts().none { it in SPLASH })
    }

    @Test
    fun offlineScreenRetriesTheForum() {
        finishPage(FORUM)
        val web = webView()
        // An error on a sub-resource, where mainFrame is false, must leave the page shown; only
        // the main-frame error below brings up the offline screen.
        shadowOf(web).webViewClient.onReceivedError(web, request("$FORUM/logo.png", mainFrame = false), null)
        idle()
        assertFalse(OFFLINE in texts())

        shadowOf(web).webViewClient.onReceivedError(web, request(FORUM), null)
        idle()
        assertTrue(OFFLINE in texts())

        click("נסה שוב")
        assertFalse(OFFLINE in texts())
        assertTrue(texts().containsAll(SPLASH))
        // Retrying builds a new WebView instead of reloading the old one, and the splash comes
        // back while it loads.
        assertNotSame(web, webView())
        assertEquals(FORUM, shadowOf(webView()).lastLoadedUrl)
    }

    @Test
    fun pullToRefreshReloadsExceptOnChats() {
        val web = webView()
        val swipe = web.parent as SwipeRefreshLayout
        // Progress below 100 shows the refresh spinner, and reaching 100 hides it.
        shadowOf(web).webChromeClient.onProgressChanged(web, 40)
        assertTrue(swipe.isRefreshing)
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        assertFalse(swipe.isRefreshing)

        pullDown(swipe)
        assertEquals(1, shadowOf(web).reloadInvocations)

        // Under a /chat/ path pull-to-refresh is switched off, and leaving for another path
        // switches it back on.
        finishPage("$FORUM/chat/5")
        assertFalse(swipe.isEnabled)
        finishPage("$FORUM/threads/7")
        assertTrue(swipe.isEnabled)
    }

    @Test
    fun linksToOtherAppsOpenOutside() {
        val web = webView()
        // Asserts that a link reports as handled exactly when an ACTION_VIEW intent for that same
        // URL was started.
        fun opens(url: String, mainFrame: Boolean = true): Boolean {
            val handled = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(url, mainFrame))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(handled, started != null)
            if (started != null) assertEquals(Intent.ACTION_VIEW to url, started.action to started.dataString)
            return handled
        }
        // A tel: link opens outside even from a sub-frame, while the Drive link opens outside only
        // from the main frame.
        assertTrue(opens("tel:0501234567", mainFrame = false))
        assertTrue(opens("https://drive.google.com/file/d/1/view"))
        assertFalse(opens("https://drive.google.com/file/d/1/view", mainFrame = false))
        assertTrue(opens("https://www.facebook.com/v19.0/dialog/oauth?client_id=1"))
        // Forum pages and other web pages stay in the WebView.
        assertFalse(opens("$FORUM/threads/7"))
        assertFalse(opens("https://example.org/news"))

        // With activity checking on, starting an intent that no installed activity resolves fails.
        // The whatsapp link must then report as not handled.
        shadowOf(activity.application).checkActivities(true)
        assertFalse(opens("whatsapp://send?text=hi"))
    }

    @Test
    fun downloadsGoToDownloadManager() {
        val url = "$FORUM/files/manual.pdf"
        CookieManager.getInstance().setCookie(url, "session=42")
        // The cookie set just above must come back as a request header, and the file name is taken
        // from the Content-Disposition header.
        shadowOf(webView()).downloadListener.onDownloadStart(url, "agent", "attachment; filename=\"manual.pdf\"", "application/pdf", 10)
        val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals(Uri.parse(url), request.uri)
        assertTrue(request.requestHeaders.containsAll(listOf(Pair("cookie", "session=42"), Pair("User-Agent", "agent"))))
        assertEquals("manual.pdf", request.title)
        assertTrue(request.destination.toString().endsWith("/Download/manual.pdf"))
        assertEquals("ההורדה התחילה...", ShadowToast.getTextOfLatestToast())

        // DownloadManager.Request accepts only http and https URIs, so an ftp URL must end in the
        // error toast.
        shadowOf(webView()).downloadListener.onDownloadStart("ftp://files.example/a.zip", "agent", "", "application/zip", 10)
        assertEquals("שגיאה בהורדת הקובץ", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backGoesBackThenCloses() {
        val web = shadowOf(webView())
        // Two history entries let the first back press go back. After that step there is no
        // earlier entry, so the second press finishes the activity.
        web.pushEntryToHistory(FORUM)
        web.pushEntryToHistory("$FORUM/threads/7")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * Runs main-looper tasks that are due within ms milliseconds of the shadow clock.
     */
    private fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun finishPage(url: String) {
        val web = webView()
        shadowOf(web).webViewClient.onPageFinished(web, url)
        // Advancing the clock one second lets delayed work, such as the splash fade-out, run
        // before the next assertion.
        idle(1000)
    }

    /**
     * Searches depth-first, checking the view itself before its children, and returns the first
     * match or null.
     */
    private fun find(view: View, match: (View) -> Boolean): View? = when {
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
        else -> null
    }

    private fun webView() = find(activity.window.decorView) { it is WebView } as WebView

    /**
     * Reads the merged semantics tree, so text inside a clickable element is reported on that
     * element's node.
     */
    private fun nodes() = (find(activity.window.decorView) { it is ViewRootForTest } as ViewRootForTest)
        .semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun texts() = nodes().flatMap { it.texts() }

    private fun click(text: String) {
        // single fails the test unless exactly one node carries the text. Its click action is then
        // invoked and the looper drained.
        nodes().single { text in it.texts() }
            .config[SemanticsActions.OnClick].action!!()
        idle()
    }

    // SwipeRefreshLayout calls its listener from View.onAnimationEnd, which Robolectric's view
    // animations never call, so a pull is its listener's call.
    private fun pullDown(swipe: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /**
     * Minimal request stub: a GET with a user gesture, no redirect and no headers, where only the
     * URL and the frame flag vary.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
