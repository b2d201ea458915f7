package site.alrevo.app

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.net.HttpURLConnection
import java.net.URL

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun DownloadBrowserPage(start: String, onBack: () -> Unit = {}, onDownload: (String, Map<String, String>) -> Unit) {
    // Starts as the instruction shown above the page and is replaced once a download is caught, so
    // the user sees that the app has taken over.
    var status by remember { mutableStateOf(tr("Tap the page's download button. The app takes the download over by itself and unpacks it.")) }
    // Set to true only in the download listener, before the page is torn down, so that onDispose
    // below can tell a caught download apart from plain leaving.
    var starting by remember { mutableStateOf(false) }
    // The Unit key runs this effect once, and its onDispose fires when the page leaves
    // composition.
    DisposableEffect(Unit) {
        onDispose {
            // Leaving without a caught download counts as going back.
            if (!starting) onBack()
        }
    }
    Column(Modifier.fillMaxSize()) {
        Label(status, MenuStyle.body(14f, MenuStyle.dimText), Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), 3)
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // Scripts may not open windows on their own; windows that do open land in
                    // the chrome client below.
                    settings.javaScriptCanOpenWindowsAutomatically = false
                    // With multiple windows on, target=_blank links and window.open go through
                    // onCreateWindow instead of replacing the current page.
                    settings.setSupportMultipleWindows(true)
                    CookieManager.getInstance().setAcceptCookie(true)
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                    // The address of the page most recently started here, used as the reference
                    // site for outgoing links and as the Referer for downloads. It stays null
                    // until the first onPageStarted.
                    var page: String? = null
                    // Addresses already checked in the background. A second tap on the same link
                    // fails the add and loads in this view without another check.
                    val checkedLinks = LinkedHashSet<String>()

                    // Open a link out to the phone's browser.
                    fun openOutside(url: String, what: String) {
                        GameFolder.log("Browser sent $what from ${Uri.parse(url).host ?: "?"} to the browser")
                        runCatching {
                            // runCatching keeps the browser running when no app can handle the
                            // address. NEW_TASK lets the activity start from the view's context.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    }

                    webViewClient = object : WebViewClient() {
                        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                            page = url
                        }

                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            val url = request.url.toString()
                            // Before any page has started there is no site to compare against, so
                            // the WebView is left to load the address itself.
                            val shown = page ?: return false
                            // Returning false lets the WebView load the address normally. That
                            // happens for the same site, for an unparsable host, and for paths
                            // such as /get/download/7 or /pack.r01.
                            if (!otherSite(url, shown) || looksLikeFile(url)) return false
                            // A link to another site is checked once in the background: files
                            // load here, pages go out to the browser.
                            if (!checkedLinks.add(url)) return false
                            // Read on the main thread, before the worker starts, so the HEAD
                            // request looks like the browser and carries its cookies.
                            val agent = this@apply.settings.userAgentString
                            val cookies = CookieManager.getInstance().getCookie(url)
                            // Network calls cannot run on the main thread, and the WebView must be
                            // touched only there, so the answer is posted back to the view.
                            Thread {
                                val file = isFile(url, agent, cookies)
                                this@apply.post { if (file) this@apply.loadUrl(url) else openOutside(url, "a link") }
                            }.start()
                            // Cancels this navigation. The worker decides afterwards whether to
                            // load the address here or send it out.
                            return true
                        }
                    }
                    webChromeClient = object : WebChromeClient() {
                        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                            // A new window gets a throwaway view; its first address is loaded here
                            // when it is a file and sent out otherwise.
                            val popup = WebView(context)
                            popup.webViewClient = object : WebViewClient() {
                                override fun shouldOverrideUrlLoading(popupView: WebView, request: WebResourceRequest): Boolean {
                                    val url = request.url.toString()
                                    // The popup only ever sees its first address, which goes to
                                    // the main view or out to the phone's browser. This check is
                                    // by path only, with no HEAD request.
                                    if (looksLikeFile(url)) this@apply.loadUrl(url) else openOutside(url, "a popup")
                                    popupView.destroy()
                                    return true
                                }
                            }
                            (resultMsg.obj as WebView.WebViewTransport).webView = popup
                            resultMsg.sendToTarget()
                            return true
                        }
                    }
                    setDownloadListener { url, userAgent, _, mime, size ->
                        // Pass along what the file's host needs to serve it: the user agent, the
                        // cookies and the page it came from.
                        val cookies = CookieManager.getInstance().getCookie(url)
                        // Cookie is left out when the cookie manager has none for the address.
                        // Referer is left out before any page has started.
                        val headers = buildMap {
                            put("User-Agent", userAgent)
                            if (cookies != null) put("Cookie", cookies)
                            page?.let { put("Referer", it) }
                        }
                        // A malformed address is logged with "?" as its host instead of throwing.
                        val host = runCatching { URL(url).host }.getOrDefault("?")
                        GameFolder.log("Browser caught a download from $host ($mime, ${if (size > 0) "$size bytes" else "size unknown"}), ${if (cookies != null) "with" else "without"} cookies")
                        status = tr("Download caught. Starting…")
                        // Must be set before onDownload so that, if the caller leaves this page,
                        // onDispose does not also call onBack.
                        starting = true
                        stopLoading()
                        onDownload(url, headers)
                    }
                    loadUrl(start)
                }
            },
            modifier = Modifier.fillMaxSize(),
            // The page, its scripts and its renderer end with the view.
            onRelease = { it.destroy() },
        )
    }
}

/** Asks the server with a HEAD request whether the address serves a file download. */
private fun isFile(url: String, agent: String, cookies: String?): Boolean = runCatching {
    // runCatching turns any failure, including a non-HTTP address failing this cast or a timeout,
    // into false.
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = "HEAD"
    connection.connectTimeout = 8000
    connection.readTimeout = 8000
    connection.instanceFollowRedirects = true
    connection.setRequestProperty("User-Agent", agent)
    if (cookies != null) connection.setRequestProperty("Cookie", cookies)
    try {
        // Lowercased for case-insensitive checks, so "Application/Zip" matches "zip". A missing
        // header becomes an empty string and matches nothing.
        val type = (connection.contentType ?: "").lowercase()
        val disposition = (connection.getHeaderField("Content-Disposition") ?: "").lowercase()
        "attachment" in disposition ||
            listOf("zip", "rar", "7z", "octet-stream").any { it in type } ||
            connection.contentLengthLong > 50_000_000L
    } finally {
        // Runs even when reading the headers throws, and the exception still reaches runCatching.
        connection.disconnect()
    }
}.getOrDefault(false)

/** True when the address's path names an archive (or archive part) or a download. */
private fun looksLikeFile(url: String): Boolean {
    // An unparsable address gives an empty path, which matches nothing, so it is not treated as a
    // file.
    val path = runCatching { URL(url).path.lowercase() }.getOrDefault("")
    return Regex("\\.(zip|rar|7z|001)$|\\.(z|r)\\d\\d$").containsMatchIn(path) || "download" in path
}

/** True when a page doesn't live where we're asking to download from: a different host
 *  entirely. Compares the part that identifies ownership (example.co.uk, not
 *  mirror3.example.co.uk) so a site and its own subdomain count as one place. */
private fun otherSite(url: String, shown: String): Boolean {
    // When either host cannot be parsed, the link counts as the same site and loads in place.
    val linkHost = runCatching { URL(url).host.lowercase() }.getOrNull() ?: return false
    val pageHost = runCatching { URL(shown).host.lowercase() }.getOrNull() ?: return false
    return registrable(linkHost) != registrable(pageHost)
}

private fun registrable(host: String): String {
    val parts = host.split('.')
    // One- and two-label hosts such as "localhost" or "example.com" are already the registrable
    // part.
    if (parts.size <= 2) return host
    // For "mirror3.example.co.uk", the label before last is "co" and "uk" has two letters, so
    // three labels are kept, giving "example.co.uk". For "cdn.files.host.com", only "host.com" is
    // kept.
    return parts.takeLast(if (parts[parts.size - 2] in setOf("co", "com", "net", "org", "ac", "gov", "edu") && parts.last().length == 2) 3 else 2).joinToString(".")
}
