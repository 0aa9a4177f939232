/*
 * Sends player statistics through a WebView: it turns on JavaScript, loads the stat page on
 * "init", then two seconds later pushes the event into window.stat.
 */
package ru.synovia.vesti.player

import android.os.Handler
import android.webkit.WebView

object Analitics {
    fun eventSend(event: String, video_id: Int, brand_id: String, param: String, webview: WebView, isLive: Boolean) {
        val settings = webview.settings
        settings.javaScriptEnabled = true
        if (event == "init") {
            // When isLive is true the id sent is the fixed value 21 and isVod is 0; brand_id is
            // appended only when non-empty.
            webview.loadUrl(
                "https://player.vgtrk.com/iframe/stat?id=" + (if (!isLive) video_id else 21) +
                        "&sid=vesti_android&isVod=" + (if (!isLive) 1 else 0) + if (brand_id != "") "&brand_id=$brand_id" else ""
            )
        }
        // The delay lets a just-started page load before window.stat is used; seek adds seekTime
        // and fullscreen adds fullscreenMode from param.
        Handler().postDelayed({
            webview.loadUrl(
                "javascript:window.stat.push('$event" + if (event == "seek") "', {seekTime:$param});" else if (event == "fullscreen") "', {fullscreenMode:$param});" else "');"
            )
        }, 2000)
    }
}
