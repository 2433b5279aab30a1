/*
 * Shows a web site in a WebView on a Compose screen, with a splash overlay, an offline page and
 * pull-to-refresh. MainScreen owns the state, and WebViewScreen's callbacks change it: a finished
 * page hides the splash, a main-frame error swaps the WebView for the offline page, and each
 * finished URL decides whether swiping may refresh. Retry clears the error, brings back the splash
 * and bumps refreshTrigger, which WebViewScreen's update step reads. shouldOverrideUrlLoading
 * decides which links leave the app through an ACTION_VIEW intent.
 */
package com.example.rechavimzelaze

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.rechavimzelaze.ComposableSingletonsMainActivity.loadingContent as SplashScreenContent


class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, and MainScreen's systemBarsPadding keeps the page
        // out from under them.
        enableEdgeToEdge()

        setContent(content = ComposableSingletonsMainActivity.themedMainScreenContent)
    }
}

@Composable
fun MainScreen() {
    // Starts true, so the splash covers the screen until the first onPageFinished; retry sets it
    // back to true.
    var isLoading by remember { mutableStateOf(true) }
    // While true, WebViewScreen is dropped from composition and the offline page takes its place.
    var isNetworkError by remember { mutableStateOf(false) }
    // Follows the last finished URL and is applied to the SwipeRefreshLayout in WebViewScreen's
    // update step.
    var isSwipeEnabled by remember { mutableStateOf(true) }
    // משתנה שמאפשר לנו לכפות רענון של ה-WebView
    var refreshTrigger by remember { mutableIntStateOf(0) }

    // The splash is the Box's last child, so while it is visible it draws over both the WebView
    // and the offline page.
    Box(modifier = Modifier
        .fillMaxSize()
        .systemBarsPadding()
        .imePadding() // מאפשר לגלול למעלה בטלפון וירטואלי כשהמקלדת עולה
        .background(Color.White),
        contentAlignment = Alignment.TopStart) {

        // This branch replaces WebViewScreen, so an error disposes the WebView and its remembered
        // state. Retry composes a fresh one, and its factory loads the URL again.
        if (isNetworkError) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "⚠️",
                    fontSize = 80.sp
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    "אופס! אין חיבור לאינטרנט",
                    color = Color.DarkGray,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    "אנא בדוק את החיבור שלך ונסה שוב.",
                    color = Color.Gray
                )
                Spacer(modifier = Modifier.height(24.dp))
                Button(onClick = {
                    // ברגע שלוחצים נסה שוב:
                    isNetworkError = false // מסתירים את הודעת "אין אינטרנט"
                    isLoading = true       // מראים שוב את מסך הלוגו
                    refreshTrigger++       // מגדילים את הטריגר, מה שיגרום ל-WebView לרענן
                }, content = ComposableSingletonsMainActivity.retryButtonContent)
            }
        } else {
            // Each callback only writes MainScreen state. For example, a finished URL ending in
            // /chats/7 sets isSwipeEnabled to false, and the next page without "chat" sets it back
            // to true.
            WebViewScreen(
                url = "https://portal.example",
                refreshTrigger = refreshTrigger, // מעבירים את הטריגר ל-WebView
                isSwipeEnabled = isSwipeEnabled,
                onLoadingFinished = { isLoading = false },
                onError = { isNetworkError = true },
                onUrlChanged = { newUrl ->
                    isSwipeEnabled = !newUrl.contains("chats") && !newUrl.contains("chat")
                }
            )
        }

        // Only the exit is animated. When isLoading turns false, the splash fades out over 800 ms,
        // and entering uses AnimatedVisibility's default.
        AnimatedVisibility(
            visible = isLoading,
            exit = fadeOut(animationSpec = tween(durationMillis = 800))
        ) {
            SplashScreenContent()
        }
    }
}

@SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
@Composable
fun WebViewScreen(
    url: String,
    refreshTrigger: Int,
    isSwipeEnabled: Boolean,
    onLoadingFinished: () -> Unit,
    onError: () -> Unit,
    onUrlChanged: (String) -> Unit
) {
    // Holds the WebView built in the factory so that BackHandler and the update step can reach it.
    // It is null until the factory has run, and the ?. calls then do nothing.
    var webView: WebView? by remember { mutableStateOf<WebView?>(null) }
    val context = LocalContext.current // מאחסן את ה-context בצורה בטוחה

    // Always enabled, so back never reaches the default handler. It steps back through the
    // WebView's history, and once there is none it finishes the activity if the context is one.
    BackHandler(enabled = true) {
        if (webView?.canGoBack() == true) {
            webView?.goBack()
        } else {
            (context as? Activity)?.finish()
        }
    }

    // The factory runs each time this composable enters composition and returns a
    // SwipeRefreshLayout that wraps the WebView, so update receives the layout, not the WebView.
    AndroidView(
        factory = { ctx ->
            val swipeRefreshLayout = SwipeRefreshLayout(ctx)
            WebView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptCookie(true)
                // Third-party cookies are allowed for this WebView. The download listener reads
                // cookies back from the same CookieManager.
                cookieManager.setAcceptThirdPartyCookies(this, true)

                settings.run {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    databaseEnabled = true
                    setSupportZoom(true)
                    builtInZoomControls = true
                    displayZoomControls = false
                    javaScriptCanOpenWindowsAutomatically = true
                    mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    cacheMode = WebSettings.LOAD_DEFAULT
                    loadsImagesAutomatically = true
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    // Removes the "; wv" token that marks the default user agent as a WebView and
                    // leaves the rest of the string unchanged.
                    userAgentString = userAgentString.replace("; wv", "")
                }

                // Hands downloads to the system DownloadManager. Any exception while building or
                // enqueuing the request shows an error toast instead of the start toast.
                setDownloadListener { downloadUrl, userAgent, contentDisposition, mimetype, _ ->
                    try {
                        val request = DownloadManager.Request(Uri.parse(downloadUrl)).apply {
                            setMimeType(mimetype)
                            // Sends the cookies the WebView holds for that URL, plus its user
                            // agent, with the download request.
                            val cookies = CookieManager.getInstance().getCookie(downloadUrl)
                            addRequestHeader("cookie", cookies)
                            addRequestHeader("User-Agent", userAgent)
                            setDescription("מוריד קובץ...")
                            // The same guessed name, built from the URL, the Content-Disposition
                            // header and the MIME type, is used as the notification title and as
                            // the file name in the public Downloads folder.
                            setTitle(URLUtil.guessFileName(downloadUrl, contentDisposition, mimetype))
                            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(downloadUrl, contentDisposition, mimetype))
                        }
                        val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                        dm.enqueue(request)
                        Toast.makeText(ctx, "ההורדה התחילה...", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        Toast.makeText(ctx, "שגיאה בהורדת הקובץ", Toast.LENGTH_SHORT).show()
                    }
                }

                // Drives the refresh spinner from page progress: at 60 it keeps spinning and at
                // 100 it stops. It also spins for loads that no swipe started.
                webChromeClient = object : WebChromeClient() {
                    override fun onProgressChanged(view: WebView?, newProgress: Int) {
                        swipeRefreshLayout.isRefreshing = newProgress < 100
                    }
                }

                webViewClient = object : WebViewClient() {
                    // Runs for every finished page. It sets the swipe rule from the URL, then
                    // hides the splash; after the first page, that second call leaves isLoading
                    // false.
                    override fun onPageFinished(view: WebView?, url: String?) {
                        url?.let { onUrlChanged(it) }
                        onLoadingFinished()
                    }
                    // Only main-frame errors count, so a failing image or script inside a loaded
                    // page does not bring up the offline page.
                    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                        if (request?.isForMainFrame == true) onError()
                    }
                    // Returning true means an intent took the URL and the WebView does not load
                    // it; returning false lets the WebView load it itself.
                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        // With a null request this becomes the text "null", which matches none of
                        // the checks below, so the load stays in the WebView.
                        val targetUrl = request?.url.toString()

                        // בדיקה 1: האם מדובר בקישור ליישומונים חיצוניים (וואטסאפ, פייסבוק וכו')
                        val isExternalApp = targetUrl.startsWith("whatsapp:") || 
                                targetUrl.startsWith("fb:") || 
                                targetUrl.startsWith("fb-messenger:") || 
                                targetUrl.startsWith("instagram:") || 
                                targetUrl.startsWith("tg:") || 
                                targetUrl.startsWith("twitter:") || 
                                targetUrl.startsWith("tel:") || 
                                targetUrl.startsWith("mailto:") || 
                                targetUrl.startsWith("sms:") || 
                                targetUrl.startsWith("intent:")

                        // בדיקה 2: האם הקישור הוא לגוגל דרייב או לשירותי גוגל
                        val isGoogleDrive = targetUrl.startsWith("https://drive.google.com/") || 
                                targetUrl.startsWith("https://docs.google.com/") || 
                                targetUrl.startsWith("https://accounts.google.com/") ||
                                targetUrl.startsWith("https://content-autofill.googleapis.com/")

                        // בדיקה 3: האם זה חלק מהדומיין של האתר
                        val isLocalDomain = targetUrl.contains("portal")

                        // בדיקה 4: דפי רשת אימות חיצוניים (למשל: Firebase Auth, Google, Apple, Meta/Facebook)
                        val isAuthWeb = targetUrl.contains("firebaseauth") || 
                                targetUrl.contains("idpiframe") || 
                                targetUrl.contains("authorize") ||
                                targetUrl.contains("connect") ||
                                targetUrl.contains("graph") ||
                                targetUrl.contains("access_token") ||
                                targetUrl.contains("oauth") ||
                                targetUrl.contains("wa.me")

                        // יישומים חיצוניים, גוגל דרייב ודפי אימות נפתחים מחוץ ל-WebView
                        if (isExternalApp || (isGoogleDrive && !isLocalDomain && request?.isForMainFrame == true) || ((isAuthWeb) && request?.isForMainFrame == true)) {
                            // Examples: tel:123 opens externally from any frame. A main-frame URL
                            // under a listed document host whose text lacks "portal" opens
                            // externally. A main-frame URL containing oauth opens externally, but
                            // the same URL in a subframe stays in the WebView.
                            try {
                                val intent = Intent(Intent.ACTION_VIEW).apply {
                                    data = Uri.parse(targetUrl)
                                }
                                ctx.startActivity(intent)
                                return true 
                            } catch (e: Exception) {
                                // אם האפליקציה לא מותקנת, פשוט תמשיך בתוך הדפדפן
                                return false
                            }
                        }
                        return false
                    }

                }

                loadUrl(url)
                swipeRefreshLayout.addView(this)
                // A pull reloads the current page, and onProgressChanged clears the spinner once
                // progress reaches 100.
                swipeRefreshLayout.setOnRefreshListener { this.reload() }
                webView = this
            }
            swipeRefreshLayout
        },
        modifier = Modifier.fillMaxSize(),
        update = { swipeLayout ->
            swipeLayout.isEnabled = isSwipeEnabled
            // אם ה-refreshTrigger חיובי, טוענים מחדש את ה-WebView
            if (refreshTrigger > 0 && webView?.url == null) {
                // After a retry, refreshTrigger is above zero. A WebView that has no URL yet gets
                // the starting URL; otherwise the current page reloads. At the initial 0, neither
                // branch runs.
                webView?.loadUrl(url)
            } else if (refreshTrigger > 0) {
                webView?.reload()
            }
        }
    )
}
