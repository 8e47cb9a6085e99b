/*
 * Checks self-updates. It turns a configured site into an HTTPS manifest address, reads and parses
 * that manifest within fixed limits, and decides how often to check. The UpdateManifest that parse
 * returns is what verifyPayload uses to check the downloaded file's size and SHA-256.
 * verifyIdentity then uses it to compare the APK's package, version and signers with the installed
 * app. Every rejection throws IllegalArgumentException with a user-facing message.
 */
package cn.bralatix

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import java.security.MessageDigest

import org.json.JSONObject

object UpdatePolicy {
    /**
     * Largest APK size a manifest may declare: 25 MiB, which is 26,214,400 bytes.
     */
    const val MAX_APK = 25L * 1024 * 1024
    /**
     * Six hours in milliseconds, which is 21,600,000.
     */
    const val CHECK_INTERVAL = 6L * 60 * 60 * 1000

    /**
     * A path ending in ".json" is kept as it is; any other path has trailing slashes removed and
     * "/latest.json" appended, so "/updates/" becomes "/updates/latest.json".
     */
    fun source(value: String): String {
        val uri = https(value.trim())
        require(uri.rawQuery == null) { "更新地址不能包含查询参数" }
        return (if (uri.path.orEmpty().endsWith(".json")) uri.toASCIIString() else URI("$uri".trimEnd('/') + "/latest.json").toASCIIString())
    }

    /**
     * Parse failures become IllegalArgumentException. The scheme must be https, the host
     * non-blank, there may be no user info or fragment, and the port must be unset (-1) or 443.
     */
    private fun https(value: String): URI = try { URI(value) } catch (e: Exception) { throw IllegalArgumentException("请填写有效的 HTTPS 更新站点地址") }.also {
        require(it.scheme == "https" && !it.host.isNullOrBlank() && it.userInfo == null && it.fragment == null && it.port in listOf(-1, 443)) { "更新地址必须使用 HTTPS，不能包含账号、密码或非标准端口" }
    }

    fun parse(text: String, source: String, expectedPackage: String): UpdateManifest {
        // The limit counts encoded bytes, not characters, so it matches the 65,536-byte cap in
        // readMetadata.
        require(text.toByteArray().size <= 64 * 1024) { "版本信息过大" }
        val root = JSONObject(text)
        val versionCode = root.getLong("versionCode"); val versionName = root.getString("versionName")
        val packageName = root.getString("packageName"); val size = root.getLong("size")
        val minSdk = root.getInt("minSdk"); val sha256 = root.getString("sha256").lowercase(); val sourceUri = https(source)
        // apkUrl is resolved against the manifest address, so a relative value lands beside the
        // manifest; the result must still pass the HTTPS rules and be on the same host, compared
        // ignoring case.
        val apkUri = https(sourceUri.resolve(root.getString("apkUrl")).toString())
        require(apkUri.host.equals(sourceUri.host, true)) { "安装包必须位于同一个更新站点" }
        require(packageName == expectedPackage && versionCode > 0 && versionName.length in 1..40) { "版本信息与本应用不匹配" }
        require(size in 1..MAX_APK && minSdk in 21..100) { "安装包大小或系统要求无效" }
        require(sha256.matches(Regex("[0-9a-f]{64}"))) { "安装包校验值无效" }
        return UpdateManifest(versionCode, versionName, packageName, apkUri.toASCIIString(), sha256, size, minSdk, root.optString("notes").take(4000))
    }

    /**
     * A last value of 0 means no check has happened yet. A now earlier than last, as after a clock
     * change, also triggers a check.
     */
    fun shouldCheck(now: Long, last: Long) = last == 0L || now < last || now - last >= CHECK_INTERVAL

    fun readMetadata(input: InputStream): String {
        val bytes = ByteArrayOutputStream(); val buffer = ByteArray(4096)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            // The check runs before writing, so the buffer never grows past 65,536 bytes.
            if (bytes.size() + count > 64 * 1024) throw IllegalArgumentException("版本信息过大")
            bytes.write(buffer, 0, count)
        }
        return bytes.toByteArray().decodeToString()
    }

    fun verifyPayload(input: InputStream, expected: UpdateManifest) {
        val digest = MessageDigest.getInstance("SHA-256"); var total = 0L; val buffer = ByteArray(32 * 1024)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            total += count
            // Reading stops as soon as the running total passes the declared size, so an oversized
            // download is not read to the end.
            require(total <= expected.size) { "下载文件大于预期，已拒绝安装" }
            digest.update(buffer, 0, count)
        }
        require(total == expected.size) { "安装包下载不完整，请重新下载" }
        // Each byte is masked to 0–255 and written as two lowercase hex digits, so it matches the
        // lowercased sha256 from parse.
        require(digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) } == expected.sha256) { "安装包校验失败，请重新下载" }
    }

    fun verifyIdentity(expected: UpdateManifest, installedCode: Long, apkPackage: String, apkCode: Long, apkSigners: Set<String>, installedSigners: Set<String>) {
        // The APK version must equal the manifest's and be strictly greater than the installed
        // one. An empty signer set is rejected even when the installed set is also empty.
        require(apkPackage == expected.packageName && apkCode == expected.versionCode && apkCode > installedCode) { "安装包包名或版本不匹配，不能覆盖安装" }
        require(apkSigners.isNotEmpty() && apkSigners == installedSigners) { "安装包签名与当前应用不同，已拒绝安装" }
    }
}
