/*
 * Encrypts JSON messages with AES-GCM under a 32-byte key derived from a P-256 ECDH exchange. pair
 * creates Base64 key pairs, and joinKey turns a private key, a peer public key, a code and a
 * session id into the key. header builds the plaintext fields that seal and open bind as
 * associated data, so both sides must pass the same direction string. reply first checks that a
 * response's header fields match the expected header, then decrypts it.
 */
package cn.bralatix

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

object DirectCrypto {
    private val random = SecureRandom()

    fun bytes(n: Int) = ByteArray(n).also(random::nextBytes)
    /**
     * Masking with 255 keeps negative bytes to two digits, so -1 becomes ff.
     */
    fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it.toInt() and 255) }
    fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
    fun un64(s: String) = Base64.getDecoder().decode(s)

    /**
     * The private key is PKCS#8-encoded and the public key X.509-encoded, matching the specs
     * joinKey decodes.
     */
    fun pair(): Pair<String, String> {
        val g = KeyPairGenerator.getInstance("EC"); g.initialize(ECGenParameterSpec("secp256r1"))
        val p = g.generateKeyPair()
        return b64(p.private.encoded) to b64(p.public.encoded)
    }

    fun joinKey(privateKey: String, publicKey: String, code: String, sid: String): ByteArray {
        val kf = KeyFactory.getInstance("EC")
        val public = kf.generatePublic(X509EncodedKeySpec(un64(publicKey))) as ECPublicKey
        // Rejects a peer key whose curve field is not 256 bits.
        require(public.params.curve.field.fieldSize == 256) { "不支持的密钥" }
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(kf.generatePrivate(PKCS8EncodedKeySpec(un64(privateKey))))
        ka.doPhase(public, true)
        val dh = ka.generateSecret()
        // HKDF-style extract/expand: salt derived from session id and code
        val salt = MessageDigest.getInstance("SHA-256").digest("BralaTix/2/$sid/$code".toByteArray())
        val prk = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(salt, "HmacSHA256")); doFinal(dh)
        }
        // One HMAC-SHA256 block yields the 32-byte key that seal and open use for AES-256.
        return Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(prk, "HmacSHA256")); doFinal("join-key\u0001".toByteArray())
        }
    }

    /**
     * Returns the first 8 bytes of the SHA-256 digest of the session id.
     */
    fun tag(sid: String) = MessageDigest.getInstance("SHA-256").digest(sid.toByteArray()).copyOf(8)

    /**
     * optString turns a missing pub into an empty string, so a header without pub produces the
     * same bytes as one built with the default empty pub.
     */
    private fun aad(h: JSONObject, direction: String): ByteArray {
        require(h.getInt("v") == 2)
        return listOf(
            "BralaTix2", direction, h.getString("sid"), h.getString("uid"),
            h.getLong("seq").toString(), h.getString("op"), h.optString("pub"),
        ).joinToString("\n").toByteArray()
    }

    fun header(sid: String, uid: String, seq: Long, op: String, pub: String = "") =
        JSONObject().put("v", 2).put("sid", sid).put("uid", uid).put("seq", seq).put("op", op).put("pub", pub)

    fun seal(key: ByteArray, h: JSONObject, body: JSONObject, direction: String): JSONObject {
        val iv = bytes(12)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        c.updateAAD(aad(h, direction))
        return JSONObject(h.toString()).put("nonce", b64(iv))
            .put("data", b64(c.doFinal(body.toString().toByteArray())))
    }

    fun open(key: ByteArray, h: JSONObject, direction: String): JSONObject {
        // The size limit applies to the whole serialized message, including nonce and data.
        require(h.toString().toByteArray().size <= LIMIT)
        val iv = un64(h.getString("nonce"))
        require(iv.size == 12)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        c.updateAAD(aad(h, direction))
        // If the ciphertext, any header field or the direction differs from what was sealed,
        // doFinal throws AEADBadTagException.
        return JSONObject(String(c.doFinal(un64(h.getString("data"))), Charsets.UTF_8))
    }

    fun reply(key: ByteArray, expected: JSONObject, actual: JSONObject): JSONObject {
        // Equal AAD bytes mean v, sid, uid, seq, op and pub all match the request.
        require(aad(expected, "response").contentEquals(aad(actual, "response"))) { "回复身份或序号不匹配" }
        return open(key, actual, "response")
    }

    const val LIMIT = 32 * 1024
}
