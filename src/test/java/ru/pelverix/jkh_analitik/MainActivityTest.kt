package ru.pelverix.jkh_analitik

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    private fun start(): WebView = controller.setup().get().findViewById(R.id.webView)

    @Test
    fun startLoadsBundledPageWithFourBridges() {
        val webView = shadowOf(start())
        assertEquals("https://appassets.androidplatform.net/assets/index.html", webView.lastLoadedUrl)
        for (name in listOf("AndroidLicense", "AndroidFiles", "AndroidExports", "AndroidApp")) {
            assertNotNull(name, webView.getJavascriptInterface(name))
        }
    }
}
