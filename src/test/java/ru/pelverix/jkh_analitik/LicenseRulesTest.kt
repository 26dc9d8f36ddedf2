/*
 * Tests the trial gate, which counts distinct receipt ids against an allowance unless licensed,
 * and the signed-key verifier. The gate works through three lambdas over the fields below: a
 * licence check, a read of the used ids, and a write that replaces them. Every save the gate makes
 * is therefore visible to the test.
 */
package ru.pelverix.jkh_analitik

import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.SecureRandom
import java.util.Base64

class LicenseRulesTest {
    private val used = mutableSetOf<String>()
    private var licensed = false
    private val gate = TrialGate({ licensed }, { used.toSet() }, { used.clear(); used += it })

    @Test
    fun trialGateRefusesBlankIdsFoldsLongIdsAndLetsLicenceThrough() {
        assertFalse(gate.consume("  ").allowed)
        // Two 181-character ids that differ only in their last character are both stored as the
        // same 180-character prefix. So the second uses no new slot, and one of two slots remains.
        assertTrue(gate.consume("x".repeat(180) + "1").allowed)
        assertEquals(1, gate.consume("x".repeat(180) + "2").remaining)
        assertEquals(setOf("x".repeat(180)), used)
        gate.consume("b")
        // With b added both slots are taken, so a third distinct id is refused.
        assertFalse(gate.consume("c").allowed)
        licensed = true
        // Once licensed, consumption is allowed and nothing is recorded: the used set keeps its
        // two ids.
        assertTrue(gate.consume("c").licensed)
        assertEquals(2, used.size)
    }

    // A key pair made here for a verifier built here: the app's own key asset is not involved.
    private val keys = Ed25519KeyPairGenerator().apply { init(Ed25519KeyGenerationParameters(SecureRandom())) }.generateKeyPair()
    private val prefix = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)
    private val pem = "-----BEGIN PUBLIC KEY-----\n" +
        Base64.getEncoder().encodeToString(prefix + (keys.public as Ed25519PublicKeyParameters).encoded) +
        "\n-----END PUBLIC KEY-----\n"
    private val verifier = LicenseVerifier(pem)

    /**
     * Builds JKHA1, payload and signature joined by dots, each in unpadded URL-safe Base64.
     * Passing other bytes as sign gives a signature that does not match the payload.
     */
    private fun key(payload: String, sign: ByteArray = payload.toByteArray()): String {
        val signer = Ed25519Signer().apply { init(true, keys.private as Ed25519PrivateKeyParameters); update(sign, 0, sign.size) }
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return "JKHA1.${encoder.encodeToString(payload.toByteArray())}.${encoder.encodeToString(signer.generateSignature())}"
    }

    private fun refusal(key: String) = assertThrows(LicenseException::class.java) { verifier.verify(key, "M") }.message

    @Test
    fun verifierAcceptsSignedKeyAndRefusesEachFault() {
        assertEquals("ООО Дом", verifier.verify(key("""{"v":1,"product":"JKH-ANALITIK","machine":"M","customer":"ООО Дом"}"""), "M").customer)
        assertEquals("Неверный формат ключа", refusal("JKHA2.a.b"))
        assertEquals("Неверный формат ключа", refusal("JKHA1.e30.AAAA"))
        // A bad signature gets the same message as a wrong product or version.
        assertEquals("Ключ не подходит для этой программы", refusal(key("""{"v":1}""", "other".toByteArray())))
        assertEquals("Ключ не подходит для этой программы", refusal(key("""{"v":1,"product":"OTHER","machine":"M"}""")))
        assertEquals("Ключ не подходит для этой программы", refusal(key("""{"v":2,"product":"JKH-ANALITIK","machine":"M"}""")))
        assertEquals("Ключ выдан для другого устройства", refusal(key("""{"v":1,"product":"JKH-ANALITIK","machine":"N"}""")))
        // A correctly signed payload that is not JSON counts as a format error.
        assertEquals("Неверный формат ключа", refusal(key("not json")))
        // Altering the start of the encoded key makes the constructor throw.
        assertThrows(IllegalArgumentException::class.java) { LicenseVerifier(pem.replace("MCow", "MCox")) }
    }
}
