/*
 * Checks the linked-devices pairing and transport protocol by playing the host's side with JDK
 * HMAC and SHA-256 and Tink Ed25519, rather than with the library's own helpers. Each test has the
 * library build or parse a message and reads its JSON back. It then rebuilds the expected
 * transcript with t and checks the device's MAC and signature. Host-built answers from pairAnswer,
 * challengeJson and transportAnswer go back into verify. Keys, nonces and ids are random per test
 * instance, while now is a fixed clock passed explicitly. refused and detail turn each thrown
 * LinkedDevicesProtocolError into a value, so every refusal is asserted by its exact kind or
 * detail text.
 */
package com.mivora.app.linked

import com.google.crypto.tink.subtle.Ed25519Sign
import org.junit.runner.RunWith
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.crypto.tink.subtle.Ed25519Verify
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The host's part is played here from the transcript rules, independently of the library. */
// Under Robolectric too: a plain JVM test that loads Kotlin's platform checks breaks later Robolectric tests.
@RunWith(AndroidJUnit4::class)
class LinkedDevicesTest {
    /**
     * Fixed Unix-seconds clock; every nowSeconds given to the library derives from it, so expiry
     * checks never depend on real time.
     */
    private val now = 1_700_000_000L
    /**
     * The host's key pair: its public half goes into links and answers, and its private half signs
     * answers and challenges unless a test passes another signer.
     */
    private val host = Ed25519Sign.KeyPair.newKeyPair()
    private val hostKey = host.publicKey
    /**
     * The pairing secret travels only in the link fragment (#s=) and is the root of every pairing
     * MAC.
     */
    private val secret = rnd(32)
    private val inv = rnd(16)
    /**
     * deviceId and capability are what the host grants in a pair answer, and the paired credential
     * already holds them for the transport tests.
     */
    private val deviceId = rnd(16)
    private val capability = rnd(32)
    private val seed = rnd(32)
    /**
     * Derived from seed, so signatures the library makes from a credential's deviceSeed must
     * verify against this key.
     */
    private val deviceKey = Ed25519Sign.KeyPair.newKeyPairFromSeed(seed).publicKey
    private val unpaired = LinkedDevicesCredential(hostKey = hostKey, deviceSeed = seed, brokerUrl = "https://broker.example")
    private val paired = unpaired.copy(deviceId = b64(deviceId), reconnectCapability = capability)
    /**
     * Offer SDP whose fingerprint is the bytes 01 through 20 hex, colon-joined; the transport test
     * swaps "01:02" to get a different answer fingerprint.
     */
    private val sdp = "v=0\r\na=fingerprint:sha-256 " + (1..32).joinToString(":") { "%02X".format(it) } + "\r\n"

    /**
     * The default broker is percent-encoded, has an uppercase host and a trailing slash, so
     * parsing must lowercase it and drop the slash. The secret and invitation capability sit after
     * '#'.
     */
    private fun link(e: Long = now + 600, v: String = "2", b: String = "https%3A%2F%2FBroker.Example%2Fapi%2F", h: ByteArray = hostKey) =
        "mivora://pair?v=$v&b=$b&h=${b64(h)}&i=${b64(inv)}&e=$e&n=Studio+Mac#s=${b64(secret)}&c=cap_1"

    @Test fun parsesALinkAndRefusesBadOnes() {
        val l = LinkedDevicesPairingLink.parse(link())
        // hostId is the base64url SHA-256 of the host key; the fingerprint below is its first 8
        // bytes as colon-separated uppercase hex.
        assertEquals(listOf("https://broker.example/api", now + 600, "Studio Mac", "cap_1", b64(sha(hostKey))),
            listOf(l.broker, l.expiresAtSeconds, l.hostLabel, l.invitationCapability, l.hostId))
        assertTrue(l.hostKey.contentEquals(hostKey) && l.invitationId.contentEquals(inv) && l.pairingSecret.contentEquals(secret))
        assertEquals(sha(hostKey).take(8).joinToString(":") { "%02X".format(it) }, l.hostFingerprint)
        // Expiry is reached at e itself: with e = now+600, now+599 is live and now+600 is expired.
        assertFalse(l.isExpired(now + 599))
        assertTrue(l.isExpired(now + 600))
        val red = l.redacted()
        assertTrue(red.contains("h=${b64(hostKey)}") && red.endsWith("#s=<redacted>") && !red.contains(b64(secret)))
        // Plain http is accepted for a loopback broker, while the bad list refuses it for any
        // other host.
        assertEquals("http://127.0.0.1:8080", LinkedDevicesPairingLink.parse(link(b = "http://127.0.0.1:8080/")).broker)
        assertTrue(LinkedDevicesPairingLink.isLoopback("[::1]") && LinkedDevicesPairingLink.isLoopback("app.localhost"))
        assertFalse(LinkedDevicesPairingLink.isLoopback("example.com"))
        LinkedDevicesPairingLink.validateLabel("Pixel 9 ✓")
        // Refused labels: empty, containing a newline, 65 characters, or containing a zero-width
        // space; the accepted label shows non-ASCII symbols are allowed.
        for (label in listOf("", "a\nb", "x".repeat(65), "a\u200Bb")) {
            assertSame(label, LinkedDevicesProtocolError.InvalidLink, refused { LinkedDevicesPairingLink.validateLabel(label) })
        }
        // One defect per link: version 3, zero expiry, a leading-zero expiry, a 31-byte host key,
        // http to a public host, no fragment, an unknown parameter, a duplicate v, the wrong
        // scheme, a newline in the name, and a bare link.
        val bad = listOf(
            link(v = "3"), link(e = 0), link().replace("e=${now + 600}", "e=0${now + 600}"), link(h = rnd(31)),
            link(b = "http://example.com"), link().substringBefore('#'), link() + "&x=1", link().replace("v=2", "v=2&v=2"),
            link().replace("mivora:", "https:"), link().replace("n=Studio+Mac", "n=a%0Ab"), "mivora://pair?v=2",
        )
        for (raw in bad) assertSame(raw, LinkedDevicesProtocolError.InvalidLink, refused { LinkedDevicesPairingLink.parse(raw) })
        // The attempt also checks expiry itself, so a link parsed earlier cannot be used at or
        // after e.
        assertSame(LinkedDevicesProtocolError.Expired, refused { LinkedDevicesPairingAttempt(l, unpaired, "Pixel", nowSeconds = now + 600) })
    }

    @Test fun pairsFromALinkToACredential() {
        val l = LinkedDevicesPairingLink.parse(link())
        val attempt = LinkedDevicesPairingAttempt(l, unpaired, "Pixel 9", nowSeconds = now)
        // The host reads the request off the wire and checks its MAC and signature.
        val r = read(LinkedDevicesCodec.encode(attempt.request))
        // Field order must match the library's, since t length-prefixes fields in sequence and any
        // reordering changes both MAC and signature.
        val tReq = t("pair-request", "device".toByteArray(), inv, hostKey, r.b("device_key"), r.b("device_nonce"), r.s("device_name").toByteArray())
        assertEquals("Pixel 9", r.s("device_name"))
        assertArrayEquals(mac(secret, tReq), r.b("mac"))
        Ed25519Verify(deviceKey).verify(r.b("sig"), tReq)
        assertArrayEquals(sha(tReq), attempt.requestHash)
        val sas = mac(secret, t("pair-sas", inv, hostKey, deviceKey))
        // The SAS takes the first 4 bytes of the HMAC as an unsigned big-endian int, mod
        // 1,000,000, zero-padded: bytes 00 01 E2 40 give 123456, shown as "123456".
        assertEquals("%06d".format(ByteBuffer.wrap(sas).int.toLong().and(0xFFFFFFFFL) % 1_000_000), attempt.sas)

        // pairedAtSeconds takes the time given to verify (now+5), not the attempt's start time.
        val c = attempt.verify(pairAnswer(r, sha(tReq)), nowSeconds = now + 5)
        assertEquals(listOf(b64(deviceId), "web-v1", "/work", "Studio Mac", "https://broker.example/api", now + 5),
            listOf(c.deviceId, c.scope, c.basePath, c.hostLabel, c.brokerUrl, c.pairedAtSeconds))
        assertArrayEquals(capability, c.reconnectCapability)
        assertTrue(c.paired && c.deviceSeed.contentEquals(seed) && c.hostKey.contentEquals(hostKey))

        // Tampered answers.
        fun tampered(e: LinkedDevicesProtocolError, answer: PairAnswer) = assertSame(e, refused { attempt.verify(answer) })
        // Each tamper breaks exactly one check: the MAC key, the signing key, or the host key,
        // which then differs from the link's.
        tampered(LinkedDevicesProtocolError.BadMac, pairAnswer(r, sha(tReq), macSecret = rnd(32)))
        tampered(LinkedDevicesProtocolError.BadSignature, pairAnswer(r, sha(tReq), signer = Ed25519Sign.KeyPair.newKeyPair().privateKey))
        tampered(LinkedDevicesProtocolError.HostIdentityChanged, pairAnswer(r, sha(tReq), key = Ed25519Sign.KeyPair.newKeyPair().publicKey))
        // These answers are correctly MACed and signed over the altered request hash or base path,
        // so only the binding and path checks can refuse them: a wrong hash, a path with "..", and
        // a relative path.
        for ((hash, path) in listOf(sha(tReq + byteArrayOf(0)) to "/work", sha(tReq) to "/a/../b", sha(tReq) to "work")) {
            assertEquals("pair answer binding", detail { attempt.verify(pairAnswer(r, hash, path)) })
        }
        // A credential whose hostKey differs from the link's is refused before any request is
        // built.
        assertEquals("device identity", detail { LinkedDevicesPairingAttempt(l, unpaired.copy(hostKey = rnd(32)), "Pixel", nowSeconds = now) })
    }

    @Test fun transportHandshakeGivesTheAnswerSdp() {
        val h = read(LinkedDevicesCodec.encode(LinkedDevicesTransportAttempt.hello(paired)))
        // The hello carries no host nonce; the device signs its own nonce together with the grant
        // it holds.
        Ed25519Verify(deviceKey).verify(h.b("sig"), t("transport-hello", "device".toByteArray(), hostKey, deviceKey, deviceId, capability, h.b("device_nonce")))

        // The challenge expires 60 seconds after now; the later case with now-30 is already
        // expired.
        val attempt = LinkedDevicesTransportAttempt(challenge(now + 60), paired, sdp, nowSeconds = now)
        val r = read(LinkedDevicesCodec.encode(attempt.request))
        val tReq = t("transport-request", "device".toByteArray(), r.b("challenge_id"), hostKey, r.b("host_nonce"), deviceKey, r.b("device_nonce"), deviceId, sdp.toByteArray())
        Ed25519Verify(deviceKey).verify(r.b("sig"), tReq)
        val answerSdp = sdp.replace("01:02", "AA:BB")
        assertEquals(answerSdp, attempt.verify(transportAnswer(r, sha(tReq), answerSdp)))

        // A fingerprint mismatch, a tampered answer and a bad challenge are refused.
        val mismatch = answerSdp + "a=fingerprint:sha-256 " + (1..32).joinToString(":") { "%02X".format(it) } + "\r\n"
        assertEquals("SDP fingerprints disagree", detail { attempt.verify(transportAnswer(r, sha(tReq), mismatch)) })
        assertEquals("transport answer binding", detail { attempt.verify(transportAnswer(r, sha(tReq + byteArrayOf(0)), answerSdp)) })
        assertSame(LinkedDevicesProtocolError.BadSignature, refused { attempt.verify(transportAnswer(r, sha(tReq), answerSdp, signer = rnd(32))) })
        assertEquals("SDP fingerprint missing", detail { LinkedDevicesTransportAttempt(challenge(now + 60), paired, "v=0\r\n", nowSeconds = now) })
        assertEquals("transport challenge", detail { LinkedDevicesTransportAttempt(challenge(now - 30), paired, sdp, nowSeconds = now) })
        // A random 32-byte signer makes the challenge's signature fail against the host key, so
        // the attempt is refused at construction.
        assertSame(LinkedDevicesProtocolError.BadSignature, refused { LinkedDevicesTransportAttempt(challenge(now + 60, signer = rnd(32)), paired, sdp, nowSeconds = now) })
        // A credential without a deviceId cannot say hello.
        assertEquals("transport credential", detail { LinkedDevicesTransportAttempt.hello(paired.copy(deviceId = null)) })
    }

    @Test fun codecWritesExactMessagesAndRefusesOthers() {
        val l = LinkedDevicesPairingLink.parse(link())
        val request = LinkedDevicesPairingAttempt(l, unpaired, "Pixel", nowSeconds = now).request
        val encoded = LinkedDevicesCodec.encode(request)
        // Key sets are compared exactly, so adding or dropping a field on the wire fails here.
        assertEquals(setOf("v", "type", "invitation_id", "device_key", "device_nonce", "device_name", "mac", "sig"), read(encoded).keys)
        assertEquals("pair_request", LinkedDevicesCodec.typeOf(encoded))
        assertEquals(setOf("v", "type", "device_key", "device_id", "reconnect_capability", "device_nonce", "sig"),
            read(LinkedDevicesCodec.encode(LinkedDevicesTransportAttempt.hello(paired))).keys)
        val tr = LinkedDevicesTransportAttempt(challenge(now + 60), paired, sdp, nowSeconds = now).request
        assertEquals(setOf("v", "type", "challenge_id", "host_nonce", "device_key", "device_nonce", "device_id", "offer_sdp", "sig"),
            read(LinkedDevicesCodec.encode(tr)).keys)
        // An offer of 262,144 characters makes the encoded message too big to send.
        assertEquals("message size", detail { LinkedDevicesCodec.encode(tr.copy(offerSdp = "x".repeat(262_144))) })

        val good = listOf<Pair<String, Any>>("v" to 2, "type" to "pair_reject", "invitation_id" to inv, "reason" to "denied")
        val reject = LinkedDevicesCodec.decodePairReject(obj(*good.toTypedArray()))
        assertTrue(reject.invitationId.contentEquals(inv) && reject.reason == "denied")
        // typeOf yields null for a version it does not speak instead of throwing.
        assertEquals(null, LinkedDevicesCodec.typeOf("{\"v\":3,\"type\":\"pair_reject\"}"))
        // Shape failures: an extra key, missing v, v of 3, the wrong type, an array, truncated
        // JSON, an oversized reason, and v as an object.
        val shape = listOf(
            obj(*good.toTypedArray(), "extra" to "x"), obj(*good.drop(1).toTypedArray()), obj(*(good.drop(1) + ("v" to 3)).toTypedArray()),
            obj(*(good.drop(2) + ("v" to 2) + ("type" to "pair_answer")).toTypedArray()), "[]", "{",
            obj(*(good.dropLast(1) + ("reason" to "x".repeat(262_144))).toTypedArray()), obj(*good.toTypedArray()).replace("\"v\":2", "\"v\":{}"),
        )
        for (data in shape) assertEquals("message shape", detail { LinkedDevicesCodec.decodePairReject(data) })
        // A well-shaped message with a numeric reason or a padded base64url id fails on its fields
        // instead.
        val fields = listOf(
            obj(*(good.dropLast(1) + ("reason" to 7)).toTypedArray()),
            obj(*(good.take(2) + ("invitation_id" to b64(inv) + "=") + good.last()).toTypedArray()),
        )
        for (data in fields) assertEquals("message fields", detail { LinkedDevicesCodec.decodePairReject(data) })
        assertEquals("message fields", detail { LinkedDevicesCodec.decodeTransportChallenge(challengeJson(now + 60).replace("${now + 60}", "\"soon\"")) })
    }

    // --- the host's part ---

    private fun pairAnswer(r: JsonObject, requestHash: ByteArray, basePath: String = "/work", macSecret: ByteArray = secret,
                           signer: ByteArray = host.privateKey, key: ByteArray = hostKey): PairAnswer {
        // The trailing empty field is the empty host_label. Defaults give a valid answer; each
        // parameter lets a test alter one input consistently in both transcript and JSON.
        val tr = t("pair-answer", "host".toByteArray(), inv, key, r.b("device_key"), r.b("device_nonce"), requestHash, deviceId,
            capability, "web-v1".toByteArray(), basePath.toByteArray(), ByteArray(0))
        return LinkedDevicesCodec.decodePairAnswer(obj("v" to 2, "type" to "pair_answer", "invitation_id" to inv, "host_key" to key,
            "device_key" to r.b("device_key"), "device_nonce" to r.b("device_nonce"), "request_hash" to requestHash, "device_id" to deviceId, "reconnect_capability" to capability,
            "scope" to "web-v1", "base_path" to basePath, "host_label" to "", "mac" to mac(macSecret, tr), "sig" to Ed25519Sign(signer).sign(tr)))
    }

    /**
     * Shared by challenge and answer so the answer refers to the same challenge the request
     * signed.
     */
    private val challengeId = rnd(16)
    private val hostNonce = rnd(32)

    private fun challengeJson(expires: Long, signer: ByteArray = host.privateKey): String {
        // expires_at enters the transcript as decimal text but goes on the wire as a JSON number.
        val tr = t("transport-challenge", "host".toByteArray(), challengeId, hostKey, hostNonce, deviceKey, deviceId, expires.toString().toByteArray())
        return obj("v" to 2, "type" to "transport_challenge", "challenge_id" to challengeId, "host_key" to hostKey, "host_nonce" to hostNonce,
            "device_key" to deviceKey, "device_id" to deviceId, "expires_at" to expires, "sig" to Ed25519Sign(signer).sign(tr))
    }

    private fun challenge(expires: Long, signer: ByteArray = host.privateKey) =
        LinkedDevicesCodec.decodeTransportChallenge(challengeJson(expires, signer))

    private fun transportAnswer(r: JsonObject, requestHash: ByteArray, answerSdp: String, signer: ByteArray = host.privateKey): TransportAnswer {
        val tr = t("transport-answer", "host".toByteArray(), challengeId, hostKey, hostNonce, deviceKey, r.b("device_nonce"), requestHash,
            deviceId, answerSdp.toByteArray())
        return LinkedDevicesCodec.decodeTransportAnswer(obj("v" to 2, "type" to "transport_answer", "challenge_id" to challengeId,
            "host_key" to hostKey, "host_nonce" to hostNonce, "device_key" to deviceKey, "device_nonce" to r.b("device_nonce"), "request_hash" to requestHash, "device_id" to deviceId,
            "answer_sdp" to answerSdp, "sig" to Ed25519Sign(signer).sign(tr)))
    }

    /**
     * Builds each transcript as domain, label and fields, each preceded by its 4-byte big-endian
     * length: the label "pair-sas" becomes 00 00 00 08 followed by its 8 bytes. This keeps field
     * boundaries unambiguous.
     */
    private fun t(label: String, vararg fields: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        for (f in listOf(LinkedDevicesWire.DOMAIN.toByteArray(), label.toByteArray()) + fields) {
            out.write(ByteBuffer.allocate(4).putInt(f.size).array())
            out.write(f)
        }
        return out.toByteArray()
    }

    private fun hmac(key: ByteArray, data: ByteArray) = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }
    /**
     * The MAC key is itself an HMAC of the wire's MAC key label under the pairing secret, so the
     * raw secret never keys the transcript MAC directly.
     */
    private fun mac(secret: ByteArray, tr: ByteArray) = hmac(hmac(secret, LinkedDevicesWire.MAC_KEY_LABEL.toByteArray()), tr)
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
    private fun rnd(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }
    /**
     * URL-safe and unpadded, as the codec expects; a padded id is refused in the fields test.
     */
    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    /**
     * Byte arrays become base64url strings and numbers stay JSON numbers; for a repeated key the
     * later pair wins.
     */
    private fun obj(vararg pairs: Pair<String, Any>) = JsonObject(pairs.associate { (k, v) ->
        k to when (v) { is ByteArray -> JsonPrimitive(b64(v)); is Number -> JsonPrimitive(v); else -> JsonPrimitive(v.toString()) }
    }).toString()
    private fun read(s: String) = Json.parseToJsonElement(s).jsonObject
    private fun JsonObject.s(k: String) = getValue(k).jsonPrimitive.content
    private fun JsonObject.b(k: String): ByteArray = Base64.getUrlDecoder().decode(s(k))

    /**
     * Any other exception propagates, so the test fails unless the block throws this exact type.
     */
    private fun refused(block: () -> Unit): LinkedDevicesProtocolError {
        try { block() } catch (e: LinkedDevicesProtocolError) { return e }
        throw AssertionError("not refused")
    }
    /**
     * Expects the Invalid kind; any other kind throws ClassCastException and fails the test.
     */
    private fun detail(block: () -> Unit) = (refused(block) as LinkedDevicesProtocolError.Invalid).detail
}
