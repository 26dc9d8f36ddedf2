/*
 * Holds the app's license and trial state: it derives a per-device machine code, checks stored
 * keys through LicenseVerifier and meters free receipt saves through TrialGate. All state lives in
 * one private SharedPreferences file: the license key, a fallback install id and the set of
 * receipt ids already spent. Results go back as JSON strings or Base64 text. activateJson,
 * saveReceiptJson and readReceipt report failures as error fields or an empty string. Caller paths
 * go through receiptFile, which confines them to the receipts folder under filesDir.
 */
package ru.pelverix.jkh_analitik

import android.content.Context
import android.provider.Settings
import android.util.Base64
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID

internal class LicenseManager(private val context: Context) {
    private val gson = Gson()
    private val preferences = context.getSharedPreferences("jkh_license_store", Context.MODE_PRIVATE)
    private val receiptsRoot = File(context.filesDir, "receipts_хранилище")

    /**
     * Reads the PEM asset on first use, so a missing or malformed key throws on that first access,
     * which currentLicense and activateJson catch.
     */
    private val verifier by lazy {
        val pem = context.assets.open("license-public-key.pem").bufferedReader().use { it.readText() }
        LicenseVerifier(pem)
    }

    // Device identifier: ANDROID_ID when available, otherwise a persisted random install id.
    // Shown to the user as the first 12 bytes of its SHA-256 in groups of four hex digits.
    val machineCode: String by lazy {
        // The "Android|" and "Android-random|" tags keep the two sources from hashing alike; the
        // random id is saved on first use so later runs reuse it.
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )?.takeIf { it.isNotBlank() }?.let { "Android|$it" }
            ?: run {
                val installId = preferences.getString(INSTALL_ID_KEY, null)
                    ?: UUID.randomUUID().toString().also { generated ->
                        preferences.edit().putString(INSTALL_ID_KEY, generated).apply()
                    }
                "Android-random|$installId"
            }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("JKH-Analitik|$androidId".toByteArray())
            .take(12)
            .joinToString(separator = "") { "%02X".format(it) }
        // 24 hex digits split into six groups, giving a 29-character code shaped like
        // XXXX-XXXX-XXXX-XXXX-XXXX-XXXX.
        digest.chunked(4).joinToString("-")
    }

    /**
     * A valid license bypasses the trial; saving the spent set uses commit, so it is written
     * before consume returns.
     */
    private val trial = TrialGate(
        licensed = { currentLicense() != null },
        loadUsed = {
            preferences.getStringSet(USED_RECEIPTS_KEY, emptySet()).orEmpty()
        },
        saveUsed = { receipts ->
            preferences.edit().putStringSet(USED_RECEIPTS_KEY, receipts).commit()
        }
    )

    /**
     * Re-verifies the stored key against the current machine code on every call; any failure,
     * including a key for another device, counts as unlicensed.
     */
    private fun currentLicense(): VerifiedLicense? {
        val key = preferences.getString(LICENSE_KEY, null) ?: return null
        return try {
            verifier.verify(key, machineCode)
        } catch (exception: Exception) {
            null
        }
    }

    fun statusJson(): String {
        val license = currentLicense()
        val used = preferences.getStringSet(USED_RECEIPTS_KEY, emptySet()).orEmpty().size
        return gson.toJson(
            mapOf(
                "licensed" to (license != null),
                "customer" to (license?.customer ?: ""),
                "machineCode" to machineCode,
                "limit" to TrialGate.FREE_LIMIT,
                "remaining" to (TrialGate.FREE_LIMIT - used).coerceAtLeast(0)
            )
        )
    }

    fun activateJson(key: String): String {
        return try {
            val verified = verifier.verify(key, machineCode)
            // The key is stored only after verification succeeds, and it is committed
            // synchronously so the statusJson call below already sees it.
            preferences.edit().putString(LICENSE_KEY, key.filterNot(Char::isWhitespace)).commit()
            // The status is parsed back into a Map so it nests as a JSON object rather than a
            // quoted string.
            gson.toJson(mapOf("success" to true, "state" to gson.fromJson(statusJson(), Map::class.java), "customer" to verified.customer))
        } catch (exception: Exception) {
            gson.toJson(mapOf("success" to false, "error" to (exception.message ?: "Не удалось активировать лицензию")))
        }
    }

    fun consumeJson(receiptId: String): String = gson.toJson(trial.consume(receiptId))

    @Throws(IOException::class)
    fun receiptFile(relativePath: String): File {
        // Backslashes become slashes and a leading receipts folder name is dropped, so paths given
        // relative to filesDir or to the root resolve alike.
        val normalized = relativePath.replace('\\', '/').removePrefix("receipts_хранилище/")
        require(normalized.isNotBlank() && !normalized.startsWith('/')) { "Недопустимый путь" }
        val root = receiptsRoot.canonicalFile
        val target = File(root, normalized).canonicalFile
        // Canonical paths resolve .. and symlinks first; the appended separator rejects the root
        // itself and siblings such as receipts_хранилище2.
        require(target.path.startsWith(root.path + File.separator)) { "Недопустимый путь" }
        return target
    }

    fun saveReceiptJson(relativePath: String, encoded: String, receiptId: String): String {
        return try {
            val target = receiptFile(relativePath)
            // With an id, saving spends or reuses a trial slot; without one, only an existing
            // receipt may be overwritten, spending no slot and reporting 0 remaining.
            val permission = if (receiptId.isNotBlank()) {
                trial.consume(receiptId)
            } else {
                require(target.isFile) { "Исходная квитанция не найдена" }
                TrialPermission(true, currentLicense() != null, 0)
            }
            if (!permission.allowed) return gson.toJson(permission)

            target.parentFile?.mkdirs()
            val data = Base64.decode(encoded, Base64.DEFAULT)
            // Writing to a .tmp sibling and renaming keeps a partial write from replacing the
            // receipt; if rename fails, the copy is forced and the temp file removed.
            val temporary = File(target.parentFile, "${target.name}.tmp")
            temporary.writeBytes(data)
            if (!temporary.renameTo(target)) {
                temporary.copyTo(target, overwrite = true)
                temporary.delete()
            }
            gson.toJson(permission)
        } catch (error: Exception) {
            gson.toJson(mapOf("allowed" to false, "licensed" to false, "remaining" to 0, "error" to (error.message ?: "Не удалось сохранить PDF")))
        }
    }

    /**
     * Returns unwrapped Base64, or an empty string for a missing file, rejected path or read
     * error, so an empty file and a missing one look the same.
     */
    fun readReceipt(relativePath: String): String = try {
        val target = receiptFile(relativePath)
        if (target.isFile) Base64.encodeToString(target.readBytes(), Base64.NO_WRAP) else ""
    } catch (_: Exception) {
        ""
    }

    private companion object {
        const val LICENSE_KEY = "license_key"
        const val INSTALL_ID_KEY = "install_id"
        const val USED_RECEIPTS_KEY = "used_receipts"
    }
}
