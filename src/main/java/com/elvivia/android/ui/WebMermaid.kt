package com.elvivia.android.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.elvivia.android.core.wire
import java.io.ByteArrayInputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Draws mermaid diagrams in an off-screen WebView with the vendored mermaid
 * library and hands them back as bitmaps.
 */
class WebMermaid(private val context: Context) : MermaidDrawer<ImageBitmap?> {

    /** Main-thread only, as all WebView calls are. */
    private var view: WebView? = null

    /** The off-screen WebView, created and laid out on first use. */
    private fun viewOf(): WebView = view ?: WebView(context).apply {
        settings.javaScriptEnabled = true
        // Sandboxed: no file, content, geolocation, or network access.
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.blockNetworkLoads = true
        settings.setGeolocationEnabled(false)

        // Only the vendored library is served, from the assets, under a
        // content security policy; any other request gets a 403, a missing
        // asset a 404. Navigation is never followed.
        webViewClient = object : WebViewClient() {
            // Returning true cancels every navigation, so the page can never leave the loaded
            // document.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean = true

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse {
                // Exact string match: the same URL with a query or fragment is refused too.
                if (request.url.toString() != SCRIPT_URL) return WebResourceResponse(
                    "text/plain", null, 403, "Refused", emptyMap(),
                    ByteArrayInputStream(ByteArray(0)),
                )
                // assets.open throws when the file is missing; that case becomes a 404 instead of
                // an exception.
                val script = runCatching { context.assets.open(MERMAID_JS) }.getOrNull()
                    ?: return WebResourceResponse(
                        "text/plain", null, 404, "Not found", emptyMap(),
                        ByteArrayInputStream(ByteArray(0)),
                    )
                return WebResourceResponse(
                    "text/javascript", "utf-8", 200, "OK",
                    mapOf(
                        "Content-Security-Policy" to "default-src 'self' 'unsafe-inline' data:",
                    ),
                    script,
                )
            }
        }

        // Lays the view out off-screen at a fixed size.
        measure(WIDTH_PX, WIDTH_PX)
        layout(0, 0, WIDTH_PX, WIDTH_PX)
    }.also { view = it }

    override suspend fun draw(source: String, dark: Boolean): ImageBitmap? =
        withContext(Dispatchers.Main) {
            // WebView creation and calls must happen on the main thread, hence the Main context.
            val v = viewOf()
            val density = context.resources.displayMetrics.density
            v.loadDataWithBaseURL(ORIGIN, mermaidPage(source, dark, density), "text/html", "utf-8", null)

            // At most 200 polls of 50 ms each, so about 10 seconds before giving up.
            repeat(POLLS) {
                delay(POLL_MS)
                val result = CompletableDeferred<String?>()
                // evaluateJavascript hands back the value JSON-encoded, so a string arrives quoted
                // and escaped and must be parsed. An undefined or unparsable value becomes a null
                // state.
                v.evaluateJavascript("window.drawn") { result.complete(it) }
                val state = result.await()?.let { raw ->
                    runCatching { wire.parseToJsonElement(raw) }.getOrNull()
                }
                when {
                    // Not drawn yet, so keep polling.
                    state == null || state == JsonNull -> {}
                    // An object or array is not a data URL, so the drawing is treated as failed.
                    state !is JsonPrimitive ->
                        return@withContext null
                    else -> {
                        // Any content other than a PNG data URL means the drawing failed.
                        val png = state.contentOrNull?.takeIf { it.startsWith(PNG) }
                            ?: return@withContext null
                        return@withContext pictureOf(png)
                    }
                }
            }
            // Timed out without a result.
            null
        }

    private suspend fun pictureOf(dataUrl: String): ImageBitmap? =
        withContext(Dispatchers.Default) {
            val bytes = Base64.decode(dataUrl.removePrefix(PNG), Base64.DEFAULT)
            // decodeByteArray returns null for bytes that are not an image, which makes the result
            // null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }

    private companion object {
        /** Base URL of the page; a reserved domain, so it never resolves. */
        const val ORIGIN = "https://mermaid.sandbox.example/"
        /**
         * The interceptor compares requests against this exact string.
         */
        const val SCRIPT_URL = "$ORIGIN$MERMAID_JS"

        /** Width and height of the off-screen layout, in pixels. */
        const val WIDTH_PX = 1080

        /** How many times to poll for the drawing, POLL_MS apart, before giving up. */
        const val POLLS = 200

        const val POLL_MS = 50L
        const val PNG = "data:image/png;base64,"
    }
}
