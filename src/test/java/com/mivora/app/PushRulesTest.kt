/*
 * Checks the push rules directly, with no screen involved. It covers PushCrypto's seal-and-decrypt
 * round trip plus a known published vector, route-scoped dedupe keys in PushRouting and
 * PushDeliveryStore, PushStreamPolicy's verdicts and backoff bounds, and PushRelay's address
 * normalising and refusal messages. Tests share no state; the delivery store writes to its own
 * temp file.
 */
package com.mivora.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivora.app.push.PushCrypto
import com.mivora.app.push.PushDeliveryStore
import com.mivora.app.push.PushRelay
import com.mivora.app.push.PushRouting
import com.mivora.app.push.PushStreamPolicy
import com.mivora.app.push.PushStreamPolicy.Verdict
import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.interfaces.ECPublicKey
import java.security.spec.ECPrivateKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The rules push rests on: the Web Push crypto, dedupe keys, stream verdicts and relay addresses.
 * Under Robolectric: run bare, kotlin.random would initialise android.jar's Build for the whole JVM.
 */
@RunWith(AndroidJUnit4::class)
class PushRulesTest {
    /**
     * Decodes the vectors below with the same base64url decoder the push code uses.
     */
    private fun b64(s: String) = PushCrypto.base64UrlDecode(s)

    @Test
    fun sealDecryptsAndTheRfc8291ExampleDecrypts() {
        val device = PushCrypto.generateKeyPair()
        val pub = PushCrypto.publicKeyBytes(device.public)
        // A fixed 16-byte auth secret holding 0 through 15; decrypt succeeds only when handed the
        // same bytes.
        val auth = ByteArray(16) { it.toByte() }
        // seal needs only the public key bytes and auth. decrypt also takes the private key, as
        // the receiving device holds both.
        val record = PushCrypto.seal("hello".toByteArray(), pub, auth)
        assertEquals("hello", String(PushCrypto.decrypt(record, device.private, pub, auth)))
        // Another auth secret or a flipped byte does not decrypt.
        assertThrows(PushCrypto.DecryptException::class.java) { PushCrypto.decrypt(record, device.private, pub, ByteArray(16)) }
        // The last byte lies inside the authenticated record, so changing it must fail
        // authentication rather than yield altered plaintext.
        record[record.size - 1] = (record.last() + 1).toByte()
        assertThrows(PushCrypto.DecryptException::class.java) { PushCrypto.decrypt(record, device.private, pub, auth) }

        // RFC 8291 Appendix A: the receiver's keys and auth secret, and the encrypted message.
        val params = (device.public as ECPublicKey).params
        // BigInteger(1, bytes) reads the raw scalar as unsigned, so a leading high bit is not
        // taken as a minus sign.
        val uaPrivate = KeyFactory.getInstance("EC").generatePrivate(
            ECPrivateKeySpec(BigInteger(1, b64("q1mFgc8TmJ5CDne_qe_b8da35Iviu9jhtV-GVoStS48")), params),
        )
        val plain = PushCrypto.decrypt(
            b64("DGv6ra1nlYgDCS1FRnbzlwAAEABBBP4z9KsN6nGRTbVYI_c7VJSPQTBtkgcy27mlmlMoZIIgDll6e3vCYLocInmYWAmS6TlzAC8wEqKK6PBru3jl7A_yl95bQpu6cVPTpK4Mqgkf1CXztLVBSt2Ks3oZwbuwXPXLWyouBWLVWGNWQexSgSxsj_Qulcy4a-fN"),
            uaPrivate,
            b64("BCVxsr7N_eNgVRqvHtD0zTZsEc6-VV-JvLexhqUzORcxaOzi6-AYWXvTBHm4bjyPjs7Vd8pZGH6SRpkNtoIAiw4"),
            b64("BTBZMqHH6r4Tts7J_aSIgg"),
        )
        assertEquals("When I grow up, I want to be a watermelon", String(plain))
    }

    @Test
    fun eventsAreSeenPerRoute() {
        // Moving the boundary between the two parts must change the key, so ledgerKey cannot be a
        // plain concatenation ("ab"+"c" and "a"+"bc" would collide).
        assertFalse(PushRouting.ledgerKey("ab", "c") == PushRouting.ledgerKey("a", "bc"))
        // createTempFile followed by delete leaves an unused path with no file behind it, so the
        // store starts empty.
        val store = PushDeliveryStore(File.createTempFile("delivery", ".json").apply { delete(); deleteOnExit() })
        store.record("conn-1", "ev-1", "2025-01-01T00:00:00Z")
        assertTrue(store.seen("conn-1", "ev-1"))
        // An event recorded under conn-1 is not seen under conn-2, so dedupe is per route.
        assertFalse(store.seen("conn-2", "ev-1"))
        // The one-argument form finds ev-1 without naming a route.
        assertTrue(store.seen("ev-1"))
        assertFalse(store.seen("conn-1", "ev-2"))
        // Forgetting the source route drops a registration stored through the legacy setter too.
        store.setRegistration("https://relay.example.com/s/old")
        store.forget("source")
        assertNull(store.registration("source"))
    }

    @Test
    fun streamOutcomesAndBackoff() {
        // The auth and gone codes, and 418, are permanent. No response (null), success, 408, 425,
        // 429 and 5xx all retry.
        for (code in listOf(401, 403, 404, 410, 418)) assertTrue("$code", PushStreamPolicy.classify(code) is Verdict.Permanent)
        for (code in listOf(null, 200, 408, 425, 429, 500, 503)) assertEquals("$code", Verdict.Retry, PushStreamPolicy.classify(code))
        // Backoff is random, so each bound is checked 20 times: attempt 1 within 0.5–1 s, attempt
        // 4 within 4–8 s, and Int.MAX_VALUE capped at 30–60 s instead of overflowing.
        repeat(20) {
            assertTrue(PushStreamPolicy.backoffMs(1) in 500L..1_000L)
            assertTrue(PushStreamPolicy.backoffMs(4) in 4_000L..8_000L)
            assertTrue(PushStreamPolicy.backoffMs(Int.MAX_VALUE) in 30_000L..60_000L)
        }
    }

    @Test
    fun relayAddressesAreNormalizedOrRefused() {
        // Normalising trims spaces, adds https when no scheme is given and drops a trailing slash.
        // Plain http passes only for a loopback host with debug on, and a query string is refused
        // even in debug.
        assertEquals("https://relay.example.com", PushRelay.normalize(" relay.example.com/ ", debug = false))
        assertEquals("http://127.0.0.1:8081", PushRelay.normalize("http://127.0.0.1:8081/", debug = true))
        assertNull(PushRelay.normalize("http://127.0.0.1:8081", debug = false))
        assertNull(PushRelay.normalize("https://relay.example.com/?x=1", debug = true))
        val refused = mapOf(
            "" to "Enter the relay's address.",
            "http://relay.example.com" to "Plain HTTP is only allowed for a local relay in a debug build. Use HTTPS.",
            "ws://relay.example.com" to "That is not a URL.",
            "https://me:pw@relay.example.com" to "A relay URL cannot carry a username or password.",
        )
        // Each input must both fail normalize and give exactly its message from refusal, even with
        // debug on.
        for ((input, why) in refused) {
            assertNull(input, PushRelay.normalize(input, debug = true))
            assertEquals(input, why, PushRelay.refusal(input, debug = true))
        }
    }
}
