package app.webview

import android.content.Context
import android.webkit.WebView

/**
 * The app's WebView. JavaScript is enabled, since the bridge runs script in it.
 */
class ComeWebView(context: Context) : WebView(context) {
    init {
        settings.javaScriptEnabled = true
    }
}
