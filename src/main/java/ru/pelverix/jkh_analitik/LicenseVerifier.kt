/*
 * Checks signed license keys against an Ed25519 public key loaded once from PEM text. A key has
 * three dot-separated parts: the literal JKHA1, a Base64url JSON payload, and a Base64url 64-byte
 * signature over the raw payload bytes. The payload is parsed only after the signature holds, and
 * then its version, product and machine fields are compared.
 */
package ru.pelverix.jkh_analitik

import com.google.gson.JsonParser
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import java.io.IOException
import java.util.Base64

internal class LicenseVerifier @Throws(IOException::class) constructor(publicKeyPem: String) {
    private val publicKey: Ed25519PublicKeyParameters

    init {
        // Strips the PEM armor lines and all whitespace so only the Base64 body remains.
        val clean = publicKeyPem
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .filterNot(Char::isWhitespace)
        val der = Base64.getDecoder().decode(clean)
        // DER SubjectPublicKeyInfo header of an Ed25519 public key
        val prefix = byteArrayOf(
            0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00
        )
        // 44 bytes leaves exactly 32 bytes after the 12-byte header, and the constructor below
        // reads those bytes from that offset.
        require(der.size == 44 && der.copyOfRange(0, prefix.size).contentEquals(prefix)) {
            "Неверный открытый ключ"
        }
        publicKey = Ed25519PublicKeyParameters(der, prefix.size)
    }

    @Throws(LicenseException::class)
    fun verify(key: String, expectedMachine: String): VerifiedLicense {
        try {
            val normalized = key.filterNot(Char::isWhitespace)
            val parts = normalized.split('.')
            if (parts.size != 3 || parts[0] != "JKHA1") throw LicenseException("Неверный формат ключа")
            val payload = Base64.getUrlDecoder().decode(parts[1])
            val signature = Base64.getUrlDecoder().decode(parts[2])
            if (signature.size != 64) throw LicenseException("Неверный формат ключа")

            val verifier = Ed25519Signer()
            verifier.init(false, publicKey)
            verifier.update(payload, 0, payload.size)
            if (!verifier.verifySignature(signature)) throw LicenseException("Ключ не подходит для этой программы")

            val json = JsonParser.parseString(payload.toString(Charsets.UTF_8)).asJsonObject
            if (json.get("v")?.asInt != 1 || json.get("product")?.asString != "JKH-ANALITIK") {
                throw LicenseException("Ключ не подходит для этой программы")
            }
            if (json.get("machine")?.asString != expectedMachine) {
                throw LicenseException("Ключ выдан для другого устройства")
            }
            return VerifiedLicense(json.get("customer")?.asString ?: "")
        } catch (error: LicenseException) {
            throw error
        } catch (_: Exception) {
            throw LicenseException("Неверный формат ключа")
        }
    }
}
