/*
 * Implements both ends of Web Push message encryption with the aes128gcm content coding, using
 * P-256 ECDH, HKDF-SHA256 and AES-128-GCM. decrypt parses one record's header and agrees a secret
 * from the receiver's private key and the sender key in the header. It then derives a content key
 * and nonce in two HKDF stages, decrypts with AES-GCM and strips the padding. seal follows the
 * same path with a fresh sender key pair and a random salt, so its output has the layout decrypt
 * parses. Keys travel as 65-byte uncompressed points through publicKeyBytes and
 * publicKeyFromBytes.
 */
package com.mivora.app.push

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

/**
 * Holds no state: each call creates its own generator, key agreement, Mac and Cipher.
 */
object PushCrypto {
    /**
     * seal calls this once per message, so every sealed record gets its own sender key.
     */
    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class)
    fun generateKeyPair(): KeyPair {
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec("secp256r1"), SecureRandom())
        return generator.generateKeyPair()
    }

    fun publicKeyBytes(key: PublicKey): ByteArray {
        val ec = key as ECPublicKey
        // BigInteger.toByteArray is big-endian two's complement, so a coordinate with its top bit
        // set has a leading zero byte (33 bytes) and a small one may be shorter; fixed makes each
        // exactly 32.
        val x = ec.w.affineX.toByteArray().fixed(32)
        val y = ec.w.affineY.toByteArray().fixed(32)
        // The result is always 1 + 32 + 32 = 65 bytes, the shape publicKeyFromBytes requires.
        return byteArrayOf(0x04) + x + y
    }

    @Throws(DecryptException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun publicKeyFromBytes(raw: ByteArray): PublicKey {
        if (raw.size != 65 || raw[0] != 0x04.toByte()) {
            throw DecryptException("keyid is not an uncompressed P-256 point")
        }
        // Prepending the fixed header gives the X.509 encoding that KeyFactory accepts.
        val der = P256_SPKI_PREFIX + raw
        val factory = KeyFactory.getInstance("EC")
        return factory.generatePublic(X509EncodedKeySpec(der))
    }

    fun decrypt(
        record: ByteArray,
        privateKey: PrivateKey,
        publicKeyBytes: ByteArray,
        authSecret: ByteArray,
    ): ByteArray {
        // Needs the 21 header bytes (16 salt, 4 size, 1 key id length) plus at least one more byte
        // before any index below is read.
        if (record.size < 22) throw DecryptException("record is too short")

        // Header: salt (16), record size (4), key id length (1), key id.
        val salt = record.copyOfRange(0, 16)
        // Reads bytes 16 to 19 as an unsigned big-endian integer; the 0xff masks stop sign
        // extension, e.g. 00 00 10 00 gives 4096.
        val recordSize =
            ((record[16].toInt() and 0xff) shl 24) or
            ((record[17].toInt() and 0xff) shl 16) or
            ((record[18].toInt() and 0xff) shl 8) or
            (record[19].toInt() and 0xff)
        // The size is only range-checked; everything after the key id is treated as a single
        // ciphertext.
        if (recordSize < 18) throw DecryptException("record size is too small")

        val keyIdLength = record[20].toInt() and 0xff
        // The key id length is one unsigned byte (0 to 255); this check keeps copyOfRange inside
        // the array.
        if (record.size < 21 + keyIdLength) throw DecryptException("record is missing its key id")

        val keyId = record.copyOfRange(21, 21 + keyIdLength)
        val ciphertext = record.copyOfRange(21 + keyIdLength, record.size)
        // The last 16 bytes are the 128-bit GCM tag, so at least one more byte is needed.
        if (ciphertext.size <= 16) throw DecryptException("record carries no ciphertext")

        // The key id must be the sender's 65-byte uncompressed key, otherwise DecryptException is
        // thrown.
        val senderKey = publicKeyFromBytes(keyId)
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(privateKey)
        agreement.doPhase(senderKey, true)
        val sharedSecret = agreement.generateSecret()

        // Label, zero byte, receiver key, then sender key; seal builds the same order, and
        // changing it on one side only breaks decryption.
        val info = "WebPush: info".toByteArray(Charsets.UTF_8) + byteArrayOf(0) + publicKeyBytes + keyId
        // The auth secret salts the ECDH secret into 32 bytes of keying material; the record's
        // salt then derives a 16-byte AES key and a 12-byte nonce from it.
        val ikm = hkdf(authSecret, sharedSecret, info, 32)
        val contentKey = hkdf(salt, ikm, "Content-Encoding: aes128gcm".toByteArray(Charsets.UTF_8) + byteArrayOf(0), 16)
        val nonce = hkdf(salt, ikm, "Content-Encoding: nonce".toByteArray(Charsets.UTF_8) + byteArrayOf(0), 12)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(contentKey, "AES"), GCMParameterSpec(128, nonce))
        // Wrong keys, a wrong auth secret or altered bytes fail the tag check; the exception is
        // rewrapped as DecryptException.
        val plain = try {
            cipher.doFinal(ciphertext)
        } catch (error: Exception) {
            throw DecryptException("record did not decrypt: ${error.message.orEmpty()}")
        }
        return unpad(plain)
    }

    /**
     * For example, a 10-byte payload gives 86 header bytes + 10 + 1 delimiter + 16 tag = 113
     * bytes.
     */
    @Throws(
        DecryptException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun seal(payload: ByteArray, publicKeyBytes: ByteArray, authSecret: ByteArray): ByteArray {
        val sender = generateKeyPair()
        val senderPublicKeyBytes = publicKeyBytes(sender.public)
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(sender.private)
        // The fresh sender private key meets the receiver's public point, the mirror of the
        // agreement in decrypt.
        agreement.doPhase(publicKeyFromBytes(publicKeyBytes), true)
        val sharedSecret = agreement.generateSecret()

        val salt = ByteArray(16)
        SecureRandom().nextBytes(salt)
        val info = "WebPush: info".toByteArray(Charsets.UTF_8) + byteArrayOf(0) +
            publicKeyBytes + senderPublicKeyBytes
        val ikm = hkdf(authSecret, sharedSecret, info, 32)
        val contentKey = hkdf(salt, ikm, "Content-Encoding: aes128gcm".toByteArray(Charsets.UTF_8) + byteArrayOf(0), 16)
        val nonce = hkdf(salt, ikm, "Content-Encoding: nonce".toByteArray(Charsets.UTF_8) + byteArrayOf(0), 12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(contentKey, "AES"), GCMParameterSpec(128, nonce))
        // Appends delimiter 2 with no zero padding; unpad removes it on receipt.
        val ciphertext = cipher.doFinal(payload + byteArrayOf(2))
        val recordSizeBytes = ByteArray(4)
        // The fixed 4096 passes the minimum check in decrypt.
        val recordSize = 4096
        recordSizeBytes[0] = ((recordSize shr 24) and 0xff).toByte()
        recordSizeBytes[1] = ((recordSize shr 16) and 0xff).toByte()
        recordSizeBytes[2] = ((recordSize shr 8) and 0xff).toByte()
        recordSizeBytes[3] = (recordSize and 0xff).toByte()
        // Header: salt, record size, sender key length, sender key; then the ciphertext.
        return salt + recordSizeBytes + byteArrayOf(senderPublicKeyBytes.size.toByte()) + senderPublicKeyBytes + ciphertext
    }

    // Strips trailing zero bytes and the delimiter byte before them.
    @Throws(DecryptException::class)
    private fun unpad(plain: ByteArray): ByteArray {
        // Scans back over trailing zeros; e.g. [h, i, 2, 0, 0] stops at index 2 and returns [h,
        // i].
        var index = plain.size - 1
        while (index >= 0 && plain[index] == 0.toByte()) index -= 1
        // An empty or all-zero plaintext has no delimiter.
        if (index < 0) throw DecryptException("record padding is invalid")
        if (plain[index] != 1.toByte() && plain[index] != 2.toByte()) {
            throw DecryptException("record has no padding delimiter")
        }
        return plain.copyOfRange(0, index)
    }

    // HKDF with HMAC-SHA256: extract a pseudorandom key, then expand it to the requested length.
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun hkdf(salt: ByteArray, ikm: ByteArray, info: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        val actualSalt = if (salt.isEmpty()) ByteArray(32) else salt
        mac.init(SecretKeySpec(actualSalt, "HmacSHA256"))
        // Extract: the HMAC of the input, keyed by the salt, becomes the key for the expand step.
        val prk = mac.doFinal(ikm)

        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        val output = ByteArray(length)
        var previous = ByteArray(0)
        var offset = 0
        var counter = 1
        // Each block is HMAC(prk, previous block, info, counter) with the counter starting at 1; a
        // 12-byte request keeps the first 12 bytes of one 32-byte block, while 40 bytes takes two
        // blocks.
        while (offset < length) {
            mac.reset()
            mac.update(previous)
            mac.update(info)
            mac.update(counter.toByte())
            previous = mac.doFinal()
            val copied = minOf(previous.size, length - offset)
            System.arraycopy(previous, 0, output, offset, copied)
            offset += copied
            counter += 1
        }
        return output
    }

    /**
     * SHA-256 of the UTF-8 identifier as unpadded base64url is always 43 characters, so equal
     * identifiers give equal ids.
     */
    fun windowId(persistentIdentifier: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return "native_${base64Url(digest.digest(persistentIdentifier.toByteArray(Charsets.UTF_8)))}"
    }

    fun base64Url(raw: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(raw)

    /**
     * Tries the URL-safe alphabet, then the standard one, so text with + or / also decodes; if
     * both fail, the second decoder's IllegalArgumentException propagates.
     */
    fun base64UrlDecode(text: String): ByteArray {
        val clean = text.trim()
        return try {
            Base64.getUrlDecoder().decode(clean)
        } catch (_: IllegalArgumentException) {
            Base64.getDecoder().decode(clean)
        }
    }

    // Left-pads with zeros or keeps the trailing bytes so the result has exactly the given size.
    private fun ByteArray.fixed(size: Int): ByteArray {
        // Returns the same array when the size already matches.
        if (this.size == size) return this
        // E.g. a 33-byte array keeps its last 32 bytes.
        if (this.size > size) return copyOfRange(this.size - size, this.size)
        val output = ByteArray(size)
        System.arraycopy(this, 0, output, size - this.size, this.size)
        return output
    }

    // DER SubjectPublicKeyInfo header of an uncompressed P-256 (secp256r1) public key.
    private val P256_SPKI_PREFIX = java.math.BigInteger(
        "3059301306072a8648ce3d020106082a8648ce3d030107034200", 16).toByteArray()

    /**
     * Thrown for short or malformed headers, bad key ids, failed authentication and bad padding.
     */
    class DecryptException(message: String) : Exception(message)
}
