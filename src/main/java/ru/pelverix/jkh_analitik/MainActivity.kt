/*
 * Hosts a single-page app from the bundled assets in a WebView and gives its scripts four native
 * bridges: license status and activation, receipt files, exports to user-chosen documents, and
 * clipboard and printing. Work that needs a result from another app goes out through
 * startActivityForResult and comes back in onActivityResult, keyed by a request code. File picks
 * go back to the page through the stored chooser callback. Exports are held in pendingExports
 * until the save dialog returns, and the page then hears of the outcome through
 * window.AndroidBridgeCallbacks.resolve. Bridge methods hand UI work to the main thread with
 * runOnUiThread.
 */
package ru.pelverix.jkh_analitik

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.util.Base64
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.webkit.WebViewAssetLoader

import com.google.gson.Gson

import java.util.Locale

class MainActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var licenseManager: LicenseManager
    private val gson = Gson()
    /**
     * Holds at most one outstanding chooser callback; a new chooser request first completes the
     * old one with null so the page is not left waiting.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Export bytes keyed by the page-supplied id; saving again under the same id before the dialog
     * returns overwrites the earlier entry.
     */
    private val pendingExports = mutableMapOf<String, PendingExport>()
    /**
     * Keeps print WebViews reachable until onDestroy destroys them; the delayed print task also
     * checks membership here before printing.
     */
    private val printWebViews = mutableSetOf<WebView>()
    private lateinit var assetLoader: WebViewAssetLoader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        licenseManager = LicenseManager(applicationContext)
        webView = findViewById(R.id.webView)
        // Remote inspection of the page is turned off for every build.
        WebView.setWebContentsDebuggingEnabled(false)
        assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        // Pages come only from the asset loader, so local file access stays off.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = false
            displayZoomControls = false
        }
        webView.addJavascriptInterface(LicenseBridge(), "AndroidLicense")
        webView.addJavascriptInterface(FilesBridge(), "AndroidFiles")
        webView.addJavascriptInterface(ExportsBridge(), "AndroidExports")
        webView.addJavascriptInterface(AppBridge(), "AndroidApp")
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // Asset URLs under the loader's domain and /assets/ path are served from the APK;
                // any other request returns null and is handled by the WebView as usual.
                return request?.let { assetLoader.shouldInterceptRequest(it.url) }
            }

            // Only pages served from the bundled assets may be loaded in this WebView
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val host = request?.url?.host
                return host != WebViewAssetLoader.DEFAULT_DOMAIN
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback
                // Accept types may come as comma-joined strings, so each is split and normalized.
                // For example [".JSON, application/json"] becomes [".json", "application/json"],
                // which sets jsonOnly.
                val acceptedTypes = fileChooserParams
                    ?.acceptTypes
                    ?.flatMap { it.split(',') }
                    ?.map { it.trim().lowercase(Locale.ROOT) }
                    .orEmpty()
                val jsonOnly = acceptedTypes.any { it.contains("json") }
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    // Any other request, including one with no accept types, falls back to a PDF
                    // picker.
                    type = if (jsonOnly) "application/json" else "application/pdf"
                    putExtra(
                        Intent.EXTRA_ALLOW_MULTIPLE,
                        !jsonOnly && fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE
                    )
                }
                return try {
                    startActivityForResult(intent, REQUEST_OPEN_FILE)
                    true
                } catch (_: ActivityNotFoundException) {
                    // The field is cleared before the page is answered, so onActivityResult cannot
                    // answer the same callback a second time, and true tells the WebView that the
                    // callback has been answered.
                    this@MainActivity.filePathCallback = null
                    filePathCallback?.onReceiveValue(null)
                    Toast.makeText(this@MainActivity, "Не найдено приложение для выбора файлов", Toast.LENGTH_LONG).show()
                    true
                }
            }
        }

        // A fresh start loads the entry page. After recreation the saved WebView history is
        // restored instead.
        if (savedInstanceState == null) {
            webView.loadUrl("https://${WebViewAssetLoader.DEFAULT_DOMAIN}/assets/index.html")
        } else {
            webView.restoreState(savedInstanceState)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The WebView state is written before super so it lands in the same bundle.
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_OPEN_FILE -> {
                // Without a waiting callback, for example after onDestroy, the result is dropped.
                val callback = filePathCallback ?: return
                filePathCallback = null
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onReceiveValue(null)
                    return
                }
                val uris = mutableListOf<Uri>()
                // A multi-select result lists its files in clipData, and a single pick may come in
                // data. The check below adds data only when clipData does not already hold the
                // same Uri, so a file present in both is passed once.
                data.clipData?.let { clip ->
                    for (index in 0 until clip.itemCount) uris.add(clip.getItemAt(index).uri)
                }
                data.data?.let { if (it !in uris) uris.add(it) }
                callback.onReceiveValue(uris.toTypedArray())
            }
            REQUEST_EXPORT_FILE -> {
                // If the result carries no id, as a save dialog's result does not, the newest
                // pending export is assumed: dialogs stack, so the last one opened returns first.
                // With no pending entry nothing is resolved.
                val exportId = data?.getStringExtra(EXTRA_EXPORT_ID)
                    ?: pendingExports.keys.lastOrNull()
                    ?: return
                val export = pendingExports.remove(exportId) ?: return
                val uri = data?.data
                if (resultCode != Activity.RESULT_OK || uri == null) {
                    resolveExport(export.id, false, "Сохранение отменено")
                    return
                }
                try {
                    // Mode "wt" truncates an existing document so no old bytes are left after the
                    // new content.
                    contentResolver.openOutputStream(uri, "wt")?.use { output ->
                        output.write(export.bytes)
                    } ?: throw IllegalStateException("Не удалось открыть выбранный файл")
                    resolveExport(export.id, true, "")
                } catch (error: Exception) {
                    resolveExport(export.id, false, error.message ?: "Не удалось сохранить файл")
                }
            }
        }
    }

    private fun saveExport(id: String, fileName: String, mimeType: String, encoded: String) {
        try {
            // A malformed Base64 string throws here, before anything is stored, and the catch
            // reports it to the page.
            val bytes = Base64.decode(encoded, Base64.DEFAULT)
            // Characters reserved in file names become underscores, so "a/b:c.pdf" turns into
            // "a_b_c.pdf". A blank name becomes "export".
            val safeName = fileName.replace(Regex("""[\\/:*?"<>|]"""), "_").ifBlank { "export" }
            pendingExports[id] = PendingExport(id, bytes)
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = mimeType
                putExtra(Intent.EXTRA_TITLE, safeName)
                putExtra(EXTRA_EXPORT_ID, id)
            }
            startActivityForResult(intent, REQUEST_EXPORT_FILE)
        } catch (error: Exception) {
            pendingExports.remove(id)
            resolveExport(id, false, error.message ?: "Не удалось сохранить файл")
        }
    }

    /**
     * The payload is JSON built by Gson, which quotes the id and message for use as a script
     * literal. The call is posted to the WebView and does nothing if the page has not defined the
     * callbacks object.
     */
    private fun resolveExport(id: String, success: Boolean, error: String) {
        val payload = gson.toJson(mapOf("id" to id, "success" to success, "error" to error))
        webView.post {
            webView.evaluateJavascript(
                "window.AndroidBridgeCallbacks&&window.AndroidBridgeCallbacks.resolve($payload)",
                null
            )
        }
    }

    private fun receiptUri(path: String): Uri {
        val file = licenseManager.receiptFile(path)
        // A missing path raises IllegalArgumentException with this message, which openReceipt
        // hands back to the page.
        require(file.isFile) { "Файл не найден" }
        return FileProvider.getUriForFile(this, "$packageName.files", file)
    }

    /**
     * An empty string means the view intent was built and posted. Any error text returned here
     * describes a failure found before posting.
     */
    private fun openReceipt(path: String): String {
        return try {
            val uri = receiptUri(path)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/pdf")
                // The read grant lets the viewer open the FileProvider Uri. NEW_TASK starts the
                // viewer in its own task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // Bridge calls arrive off the main thread, so the launch is posted. A missing viewer
            // then shows only a toast.
            runOnUiThread {
                try {
                    startActivity(intent)
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(this, "Не найдено приложение для просмотра PDF", Toast.LENGTH_LONG).show()
                }
            }
            ""
        } catch (error: Exception) {
            if (error is ActivityNotFoundException) {
                "Не найдено приложение для просмотра PDF"
            } else {
                error.message ?: "Не удалось открыть PDF"
            }
        }
    }

    /**
     * Returns true once the intent is built. A later failure to find a share target is shown only
     * as a toast.
     */
    private fun shareReceipt(path: String): Boolean {
        return try {
            val uri = receiptUri(path)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Setting clipData as well as EXTRA_STREAM lets the read grant reach the target
                // picked in the chooser.
                clipData = ClipData.newUri(contentResolver, "Квитанция", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            runOnUiThread {
                try {
                    startActivity(Intent.createChooser(intent, "Поделиться квитанцией"))
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(this, "Не найдено приложение для отправки PDF", Toast.LENGTH_LONG).show()
                }
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun printHtml(html: String, jobName: String) {
        // A separate off-screen WebView renders the print HTML so the main page is left as it is.
        // JavaScript is off in it.
        val printWebView = WebView(this)
        printWebViews.add(printWebView)
        printWebView.settings.javaScriptEnabled = false
        printWebView.webViewClient = object : WebViewClient() {
            // Relative stylesheets and images in the print HTML are served from the assets too.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? = request?.let { assetLoader.shouldInterceptRequest(it.url) }

            override fun onPageFinished(view: WebView, url: String?) {
                // Printing waits 400 ms after load and is skipped if onDestroy has already run or
                // the view has left the set. The delay is posted on the attached main WebView: the
                // off-screen view is never attached, so its own queue would never run.
                webView.postDelayed({
                    if (printWebViews.contains(view) && !isDestroyed) {
                        val printManager = getSystemService(PRINT_SERVICE) as PrintManager
                        val adapter = view.createPrintDocumentAdapter(jobName)
                        printManager.print(jobName, adapter, PrintAttributes.Builder().build())
                    }
                }, 400)
            }
        }
        // The HTML is given the asset origin as its base URL.
        printWebView.loadDataWithBaseURL(
            "https://${WebViewAssetLoader.DEFAULT_DOMAIN}/assets/",
            html,
            "text/html",
            "UTF-8",
            null
        )
    }

    inner class AppBridge {
        /**
         * Version string reported to the page.
         */
        @JavascriptInterface
        fun version(): String = BuildConfig.VERSION_NAME

        @JavascriptInterface
        fun copyText(text: String) {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("Код установки", text))
            runOnUiThread { Toast.makeText(this@MainActivity, "Код установки скопирован", Toast.LENGTH_SHORT).show() }
        }

        @JavascriptInterface
        fun print(html: String, jobName: String) {
            // A WebView may only be created on the main thread, so printing is posted there.
            runOnUiThread { printHtml(html, jobName) }
        }
    }

    inner class ExportsBridge {
        @JavascriptInterface
        fun save(id: String, fileName: String, mimeType: String, encoded: String) {
            // Decoding and the save dialog both run on the main thread. The result reaches the
            // page later through resolveExport.
            runOnUiThread { saveExport(id, fileName, mimeType, encoded) }
        }
    }

    inner class FilesBridge {
        @JavascriptInterface
        fun save(path: String, encoded: String, receiptId: String): String =
            licenseManager.saveReceiptJson(path, encoded, receiptId)

        @JavascriptInterface
        fun read(path: String): String = licenseManager.readReceipt(path)

        @JavascriptInterface
        fun open(path: String): String = openReceipt(path)

        @JavascriptInterface
        fun share(path: String): Boolean = shareReceipt(path)
    }

    inner class LicenseBridge {
        @JavascriptInterface
        fun status(): String = licenseManager.statusJson()

        @JavascriptInterface
        fun activate(key: String): String = licenseManager.activateJson(key)

        @JavascriptInterface
        fun consume(receiptId: String): String = licenseManager.consumeJson(receiptId)
    }

    override fun onDestroy() {
        // The page's chooser gets a null answer. Pending exports are dropped without a resolve
        // call, since the WebView is destroyed next.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        pendingExports.clear()
        // Each print view is detached from any parent before it is destroyed.
        printWebViews.forEach { (it.parent as? ViewGroup)?.removeView(it); it.destroy() }
        printWebViews.clear()
        webView.destroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Closes an open modal in the page first; otherwise navigates back or finishes
        webView.evaluateJavascript(
            "(function(){var m=document.querySelector('.modal-overlay.open');if(m){m.classList.remove('open');return true}return false})()"
        ) { handled ->
            if (handled != "true") {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        }
    }

    /**
     * The id is kept alongside the bytes so the result handler can report back under it.
     */
    private data class PendingExport(
        val id: String,
        val bytes: ByteArray
    )

    companion object {
        /**
         * Request codes let onActivityResult tell chooser results from export results.
         */
        private const val REQUEST_OPEN_FILE = 0x1005
        private const val REQUEST_EXPORT_FILE = 0x1006
        /**
         * Extra placed on the save request to carry the export id.
         */
        private const val EXTRA_EXPORT_ID = "ru.pelverix.jkh_analitik.EXPORT_ID"
    }
}
