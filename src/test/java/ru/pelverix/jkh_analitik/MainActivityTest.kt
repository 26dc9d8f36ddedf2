/*
 * Robolectric tests that drive MainActivity the way its page does. Each test finds the JavaScript
 * bridges the activity registered on its WebView and calls their methods directly, parsing the
 * JSON strings they return. Dialog flows are completed by handing results to the shadow activity.
 * Answers the activity sends back to the page are read as the last evaluated script, after the
 * main looper has been idled.
 */
package ru.pelverix.jkh_analitik

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own controller. The activity is
     * set up lazily, on first use of activity, webView or a bridge.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity: MainActivity by lazy { controller.setup().get() }
    private val webView: WebView by lazy { activity.findViewById(R.id.webView) }
    private val pdf = "%PDF-1.4 квитанция".toByteArray()
    /**
     * Receipt contents travel through the bridges as single-line Base64 text.
     */
    private val pdfBase64 = Base64.encodeToString(pdf, Base64.NO_WRAP)

    // The sandbox keeps FileProvider's static root cache between tests, but each test has a new filesDir.
    @Before
    fun clearFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * Returns the object registered under the given JavaScript name. The getters below cast it to
     * the activity's nested bridge types so tests call it as the page would.
     */
    private fun bridge(name: String): Any = shadowOf(webView).getJavascriptInterface(name)
    private val license get() = bridge("AndroidLicense") as MainActivity.LicenseBridge
    private val files get() = bridge("AndroidFiles") as MainActivity.FilesBridge
    private val exports get() = bridge("AndroidExports") as MainActivity.ExportsBridge
    private val app get() = bridge("AndroidApp") as MainActivity.AppBridge

    private fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject

    /**
     * A minimal main-frame GET, enough to drive the client's interception and navigation checks.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Only mode and accept types vary. createIntent gives an empty Intent, so the action and type
     * asserted later come from the activity itself.
     */
    private fun chooserParams(mode: Int, vararg types: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = arrayOf(*types)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    /**
     * Counts calls as well as keeping the value, so tests can prove the page's callback is
     * answered exactly once, and with null on cancel.
     */
    private class Received : ValueCallback<Array<Uri>> {
        var calls = 0
        var value: Array<Uri>? = null
        override fun onReceiveValue(value: Array<Uri>?) { calls++; this.value = value }
    }

    /**
     * Calls the chrome client as the WebView would. True means the activity took the request and
     * owes the callback an answer.
     */
    private fun pick(mode: Int, vararg types: String): Received {
        val received = Received()
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, received, chooserParams(mode, *types)))
        return received
    }

    /**
     * Runs everything queued on the main looper first, so a script the activity queued there has
     * been evaluated before it is read.
     */
    private fun lastScript(): String {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    @Test
    fun startLoadsBundledPageWithFourBridges() {
        val shadow = shadowOf(webView)
        assertEquals("https://appassets.androidplatform.net/assets/index.html", shadow.lastLoadedUrl)
        for (name in listOf("AndroidLicense", "AndroidFiles", "AndroidExports", "AndroidApp")) {
            assertNotNull(name, shadow.getJavascriptInterface(name))
        }
        val client = shadow.webViewClient
        val response = client.shouldInterceptRequest(webView, request(shadow.lastLoadedUrl))!!
        // Requests to the start URL are answered with the bytes of assets/index.html.
        assertArrayEquals(activity.assets.open("index.html").readBytes(), response.data.readBytes())
        // Navigation to the bundled page stays in the WebView (false). Another host is taken over
        // (true), so the WebView does not load it.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(shadow.lastLoadedUrl)))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/")))
    }

    @Test
    fun statusIsUnlicensedTrialWithMachineCode() {
        val status = json(license.status())
        assertFalse(status["licensed"].asBoolean)
        // Six groups of four upper-case hex digits joined by hyphens. A fresh install reports a
        // limit of two with both left.
        assertTrue(status["machineCode"].asString.matches(Regex("[0-9A-F]{4}(-[0-9A-F]{4}){5}")))
        assertEquals(2, status["limit"].asInt)
        assertEquals(2, status["remaining"].asInt)
    }

    @Test
    fun activationRefusesKeyWithVerifierMessage() {
        val signature = Base64.encodeToString(ByteArray(64), Base64.URL_SAFE or Base64.NO_WRAP)
        val payload = Base64.encodeToString("{\"v\":1}".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        val result = json(license.activate("JKHA1.$payload.$signature"))
        assertFalse(result["success"].asBoolean)
        // The error field carries the verifier's message word for word, and the status stays
        // unlicensed.
        assertEquals("Ключ не подходит для этой программы", result["error"].asString)
        assertFalse(json(license.status())["licensed"].asBoolean)
    }

    @Test
    fun trialAllowsTwoDistinctReceipts() {
        assertTrue(json(license.consume("a"))["allowed"].asBoolean)
        assertEquals(0, json(license.consume("b"))["remaining"].asInt)
        // An id already counted stays allowed after the allowance is used up; only a new id such
        // as c is refused.
        assertTrue(json(license.consume("a"))["allowed"].asBoolean)
        assertFalse(json(license.consume("c"))["allowed"].asBoolean)
        assertEquals(0, json(license.status())["remaining"].asInt)
    }

    @Test
    fun savedReceiptIsWrittenAndReadBack() {
        // save takes a file name, Base64 contents and the source receipt id. The file lands under
        // the receipts folder in filesDir, and read accepts a path starting with that folder.
        assertTrue(json(files.save("r1.pdf", pdfBase64, "r1"))["allowed"].asBoolean)
        assertArrayEquals(pdf, File(activity.filesDir, "receipts_хранилище/r1.pdf").readBytes())
        assertEquals(pdfBase64, files.read("receipts_хранилище/r1.pdf"))
    }

    @Test
    fun openViewsReceiptThroughFileProvider() {
        files.save("r1.pdf", pdfBase64, "r1")
        // An empty string means success; on failure open returns an error text instead, as in the
        // missing-file test.
        assertEquals("", files.open("r1.pdf"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/pdf", intent.type)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("ru.pelverix.jkh_analitik.files", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading the content Uri back through the resolver shows the provider maps it to the
        // saved file.
        assertArrayEquals(pdf, activity.contentResolver.openInputStream(intent.data!!)!!.readBytes())
    }

    @Test
    fun shareSendsReceiptThroughChooser() {
        files.save("r1.pdf", pdfBase64, "r1")
        // share reports success as a boolean and starts a chooser wrapping an ACTION_SEND whose
        // stream comes from the same provider.
        assertTrue(files.share("r1.pdf"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("ru.pelverix.jkh_analitik.files", stream.authority)
    }

    @Test
    fun pickedPdfsReachThePage() {
        val received = pick(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "application/pdf")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        assertEquals("application/pdf", request.intent.type)
        assertTrue(request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val first = Uri.parse("content://docs/1")
        val second = Uri.parse("content://docs/2")
        val result = Intent().apply {
            // The first Uri is both the result's data and the first clip item, yet the page
            // receives each Uri once, in clip order.
            clipData = ClipData.newRawUri("", first).apply { addItem(ClipData.Item(second)) }
            data = first
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        assertArrayEquals(arrayOf(first, second), received.value)
    }

    @Test
    fun exportWritesChosenDocumentAndResolvesPage() {
        exports.save("e1", "a/b:c.json", "application/json", pdfBase64)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        // Slash and colon in the suggested name become underscores, and the export id rides on the
        // request as an extra.
        assertEquals("a_b_c.json", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("e1", request.intent.getStringExtra("ru.pelverix.jkh_analitik.EXPORT_ID"))
        val target = Uri.parse("content://docs/export")
        val written = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(target, written)
        // A second export comes before the first dialog returns. Its dialog is on top, so it answers first,
        // and a save dialog's result carries only the chosen Uri.
        exports.save("e2", "x.json", "application/json", "Ag==")
        val second = Uri.parse("content://docs/second")
        val writtenSecond = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(second, writtenSecond)
        // This result arrives through the first request's intent yet resolves e2. So a result with
        // no id goes to the newest pending export.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(second))
        assertArrayEquals(byteArrayOf(2), writtenSecond.toByteArray())
        // The page learns the outcome from a script calling AndroidBridgeCallbacks.resolve with a
        // JSON object holding the export id and success.
        assertTrue(lastScript().contains("""AndroidBridgeCallbacks.resolve({"id":"e2","success":true"""))
        // The remaining export, e1, takes the next result and writes the original bytes to its
        // Uri.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(target))
        assertArrayEquals(pdf, written.toByteArray())
        assertTrue(lastScript().contains("""AndroidBridgeCallbacks.resolve({"id":"e1","success":true"""))
    }

    @Test
    fun copyTextFillsClipboard() {
        app.copyText("1234-ABCD")
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("1234-ABCD", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun printRendersHtmlOffScreenThenPrints() {
        app.print("<table></table>", "Квитанции")
        // printWebViews is private, so reflection reads the set of off-screen print views; a
        // single print call leaves exactly one.
        @Suppress("UNCHECKED_CAST")
        val views = MainActivity::class.java.getDeclaredField("printWebViews")
            .apply { isAccessible = true }.get(activity) as Set<WebView>
        val printView = shadowOf(views.single())
        // The HTML is loaded with the assets folder as base URL, so relative links in it resolve
        // to bundled files.
        assertEquals("https://appassets.androidplatform.net/assets/", printView.lastLoadDataWithBaseURL.baseUrl)
        assertEquals("<table></table>", printView.lastLoadDataWithBaseURL.data)
        // Finishing the page load and then advancing the main clock 400 ms is enough for printing
        // to be requested.
        printView.webViewClient.onPageFinished(views.single(), "about:blank")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // Robolectric has no print service: PrintManager.print logs that it was asked.
        assertEquals(1, ShadowLog.getLogsForTag("PrintManager").size)
    }

    @Test
    fun versionMatchesManifest() {
        // The bridge reports BuildConfig.VERSION_NAME, which matches the installed package's
        // versionName.
        assertEquals(BuildConfig.VERSION_NAME, app.version())
        assertEquals(app.version(), activity.packageManager.getPackageInfo(activity.packageName, 0).versionName)
    }

    @Test
    fun backClosesModalFirstThenFinishes() {
        activity.onBackPressed()
        // Back asks the page by script. True means the page closed a modal itself and the activity
        // stays; false lets it finish.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreateRestoresStateAndDestroyAnswersChooser() {
        val received = pick(WebChromeClient.FileChooserParams.MODE_OPEN, "application/pdf")
        val state = Bundle()
        controller.saveInstanceState(state)
        // The activity rebuilt from saved state loads no URL, so the page is not reloaded over the
        // restored WebView.
        val restored = Robolectric.buildActivity(MainActivity::class.java).setup(state)
        assertNull(shadowOf(restored.get().findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // Destroying the old activity while its chooser is open answers the page's callback once
        // with null, so the page is not left waiting.
        controller.pause().stop().destroy()
        assertEquals(1, received.calls)
        assertNull(received.value)
    }

    @Test
    fun receiptPathsStayInsideReceiptsFolder() {
        // Rejected paths: a parent step, an absolute path, a sibling folder whose name only begins
        // with the receipts folder's name, and a path that climbs out after going down.
        for (bad in listOf("../a.pdf", "/a.pdf", "../receipts_хранилище2/a.pdf", "sub/../../a.pdf")) {
            assertEquals(bad, "Недопустимый путь", json(files.save(bad, pdfBase64, "r1"))["error"].asString)
        }
        // A name already prefixed with the receipts folder is stored directly in it, so read finds
        // it as plain a.pdf.
        assertTrue(json(files.save("receipts_хранилище/a.pdf", pdfBase64, "r1"))["allowed"].asBoolean)
        assertEquals(pdfBase64, files.read("a.pdf"))
        // An empty source receipt id fails with its own error.
        assertEquals("Исходная квитанция не найдена", json(files.save("b.pdf", pdfBase64, ""))["error"].asString)
    }

    @Test
    fun chooserTakesJsonTypesAndAnswersCancelWithNull() {
        // A single accept entry holding a comma-separated list with an upper-case extension still
        // yields the JSON type. Multiple selection is explicitly off even though the mode asks for
        // it.
        val received = pick(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, ".JSON, application/json")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("application/json", request.intent.type)
        assertFalse(request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(1, received.calls)
        assertNull(received.value)
        // With no picker app the page is answered once, and the WebView is told so.
        shadowOf(activity.application).checkActivities(true)
        val unanswerable = pick(WebChromeClient.FileChooserParams.MODE_OPEN, "application/pdf")
        assertEquals(1, unanswerable.calls)
        assertNull(unanswerable.value)
    }

    @Test
    fun exportFailuresReachThePage() {
        // A lone Base64 character is not valid contents, so the failure reaches the page at once
        // and no save dialog starts.
        exports.save("bad", "x.json", "application/json", "A")
        assertTrue(lastScript().contains(""""id":"bad","success":false"""))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        exports.save("e2", "x.json", "application/json", pdfBase64)
        // A result without the id extra resolves the one pending export.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled dialog resolves the export with success false and a cancellation error.
        assertTrue(lastScript().contains(""""id":"e2","success":false,"error":"Сохранение отменено""""))
    }

    @Test
    fun missingReceiptCannotBeOpenedOrShared() {
        // With no saved file, open returns the not-found text, share returns false and nothing is
        // started.
        assertEquals("Файл не найден", files.open("none.pdf"))
        assertFalse(files.share("none.pdf"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
