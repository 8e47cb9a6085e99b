package cn.bralatix

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The app's settings in one SharedPreferences file and its secrets in another, each secret sealed
 * with AES-GCM under a key kept in the no-backup folder.
 */
object Store {
    private lateinit var plain: SharedPreferences
    private lateinit var secrets: SharedPreferences
    private lateinit var secretKey: SecretKeySpec
    private val random = SecureRandom()

    fun init(context: Context) {
        plain = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        secrets = context.getSharedPreferences("secrets", Context.MODE_PRIVATE)
        val file = File(context.noBackupFilesDir, "store.key")
        if (!file.isFile) file.writeBytes(ByteArray(32).also(random::nextBytes))
        secretKey = SecretKeySpec(file.readBytes(), "AES")
    }

    fun get(key: String, default: String = ""): String = plain.getString(key, null) ?: default
    fun put(key: String, value: String) = plain.edit().putString(key, value).apply()

    /**
     * A key may have been written as a setting or as a secret, so both stores drop it.
     */
    fun remove(key: String) {
        plain.edit().remove(key).apply()
        secrets.edit().remove(key).apply()
    }

    fun secretGet(key: String): String = try { secrets.getString(key, null)?.let(::decrypt).orEmpty() } catch (_: Exception) { "" }
    fun secretPut(key: String, value: String, sync: Boolean = false) {
        val editor = secrets.edit().putString(key, encrypt(value))
        if (sync) editor.commit() else editor.apply()
    }

    // A fresh 12-byte IV is stored in front of the ciphertext.
    fun encrypt(text: String): String {
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(128, iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8)))
    }

    fun decrypt(text: String): String {
        val bytes = Base64.getDecoder().decode(text.trim())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, bytes, 0, 12))
        return String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
    }

    fun log(message: String) { Log.i("Bralatix", message) }

    /**
     * Written before it is handed out, so a number is never reused after a restart.
     */
    @Synchronized
    fun nextSeq(): Long {
        val next = plain.getLong("next_seq", 0L) + 1
        plain.edit().putLong("next_seq", next).commit()
        return next
    }

    /**
     * Closes the history while the session is still stored, then forgets the team on this phone.
     * The server, its token, the user id and the nickname stay.
     */
    fun clearSession(reason: String) {
        History.closeCurrent(reason)
        DirectApi.stopHost(); DirectApi.reset()
        listOf(
            "session", "monitor_requested", "pending_exit", "pending_attention", "pending_cancel", "invite",
            "direct_role", "leader_address", "leader_host", "leader_port",
            "snapshot", "direct_room", "direct_key", "leader_info",
        ).forEach(::remove)
        State.snapshot = null; State.assessments.clear(); State.ble.clear()
        State.networkMessage = reason
    }
}
