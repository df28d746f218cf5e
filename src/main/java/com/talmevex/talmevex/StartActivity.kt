/*
 * Shows a start screen with a button that opens the slot screen, plus a WebView whose address
 * comes from a remote text response. On a fresh start, getHtmlFromWeb fetches that response on a
 * background thread and posts the result to the main thread. An empty reply hides the WebView;
 * otherwise the WebView is shown and loads the address saved in preferences, or the response
 * itself if nothing is saved yet. When the activity is recreated with saved state, the WebView
 * restores its history instead of fetching again. Back presses first step back through WebView
 * history, then hide a visible WebView, and only then leave the activity.
 */
package com.talmevex.talmevex

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.net.URL
import java.util.concurrent.Executors

class StartActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Private preferences that keep the remembered address under "urlPrefsKey".
        sharedPreferences = getSharedPreferences("luckySpinAppPrefs", Context.MODE_PRIVATE)

        webView = findViewById(R.id.webView)
        // MyBrowser keeps link navigation inside this WebView.
        webView.webViewClient = MyBrowser()
        webView.webChromeClient = WebChromeClient()
        webView.settings.loadsImagesAutomatically = true
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webView.settings.javaScriptEnabled = true


        val btn = findViewById<TextView>(R.id.enterGameBnt)
        btn.setOnClickListener {
            val intent = Intent(this,LuckySlotsActivity::class.java)
            startActivity(intent)
        }

        // A saved state means the activity is being recreated, so restoring history replaces the
        // network fetch.
        if (savedInstanceState != null) {
            val webViewState = savedInstanceState.getBundle("webViewState")
            if (webViewState != null) {
                webView.restoreState(webViewState)
            }
        } else {
            getHtmlFromWeb()
        }

        // The fetch result is posted to the main thread and cannot run until onCreate returns, so
        // these settings are already in place when that load starts.
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        webView.settings.domStorageEnabled = true

    }

    // The response body is the URL to open; the first one received is remembered in preferences.
    private fun getHtmlFromWeb() {
        // A single-use thread; calling shutdown right after execute still lets the queued task
        // finish.
        val executorService = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executorService.execute {
            try {
                val url = URL("https://launch.example/start")
                // readText blocks until the whole body arrives, which is why it runs off the main
                // thread. Any failure here skips the post, leaving the WebView as the layout
                // defines it.
                val response = url.readText(Charsets.UTF_8)
                // WebView calls must happen on the main thread, hence the post through a
                // main-looper handler.
                handler.post {
                    if (response.isEmpty()) {
                        webView.visibility = View.GONE
                    } else {
                        webView.visibility = View.VISIBLE

                        val savedUrl = sharedPreferences.getString("urlPrefsKey", "")
                        // Once an address is saved it takes precedence over every later response;
                        // a new response is loaded and stored only while nothing is saved.
                        if (savedUrl.isNullOrEmpty()) {
                            webView.loadUrl(response)
                            sharedPreferences.edit().putString("urlPrefsKey", response).apply()
                        } else {
                            webView.loadUrl(savedUrl)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("TAG", "getHtmlFromWeb: $e")
            }
        }
        executorService.shutdown()
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            // With no history left, a visible WebView is hidden first, uncovering the start
            // screen, before a further press finishes the activity.
            if(webView.visibility == View.VISIBLE){
                webView.visibility = View.GONE
            }else{
                super.onBackPressed()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val bundle = Bundle()
        // The WebView history goes into a nested bundle under "webViewState", which onCreate reads
        // back on recreation.
        webView.saveState(bundle)
        outState.putBundle("webViewState", bundle)
    }

    override fun onRestoreInstanceState(state: Bundle) {
        super.onRestoreInstanceState(state)
        val bundle = Bundle()
        webView.saveState(bundle)
        state.putBundle("webViewState", bundle)
    }

    private class MyBrowser : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Loading the URL here and returning true keeps the navigation in this view instead of
            // handing it to another app.
            view.loadUrl(url)
            return true
        }
    }
}
