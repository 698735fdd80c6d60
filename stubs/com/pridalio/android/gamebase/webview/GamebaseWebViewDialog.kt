// Stand-in for the Gamebase SDK's web view screen (which can't be had): one Dialog holding a WebView.
package com.pridalio.android.gamebase.webview

import android.app.Activity
import android.app.Dialog
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * A full-screen WebView. With onScheme, a link whose scheme is not http(s) goes to onScheme instead
 * of loading; onClose runs when the dialog closes.
 */
internal class GamebaseWebViewDialog(
    activity: Activity,
    onScheme: ((String) -> Unit)? = null,
    onClose: (() -> Unit)? = null,
) : Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
    val webView = WebView(activity)

    init {
        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Called for the links of every API level")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (onScheme == null || url.startsWith("http://") || url.startsWith("https://")) return false
                onScheme(url)
                return true
            }
        }
        setContentView(webView)
        setOnDismissListener { onClose?.invoke() }
    }

    fun show(url: String) {
        webView.loadUrl(url)
        show()
    }
}
