/*
 * Runs an app update as one observable state machine: it asks a remote HTTP endpoint for a newer
 * release, downloads the advertised package, checks its SHA-256, and hands the APK to the system
 * installer. Callers watch state and drive the steps in order: checkForUpdates can lead to
 * Available, downloadApk proceeds only from Available and ends in ReadyToInstall, and installApk
 * takes the path carried by ReadyToInstall. Network and file work runs in coroutines on this
 * instance's IO scope. Every failure is written to the same flow as Error rather than thrown.
 * Packages served as .tar.gz are verified as a whole and then unpacked by a small tar reader to
 * obtain the APK.
 */
package com.jalvilia.wedeck.android.update

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * WeDeck 独立下载更新管理器。
 * 不依赖 Activity，仅需 Context。
 *
 * 流程：检查 → 下载 → 校验 → 安装。
 *
 * 对外通过 [state] 暴露 [UpdateState]。
 */
class UpdateManager(private val context: Context) {

    // ── 状态机 ─────────────────────────────────────────────────────────────

    sealed class UpdateState {
        /** 未检查或重置后 */
        object Idle : UpdateState()
        /** 正在检查远程版本 */
        object Checking : UpdateState()
        /** 检查完毕，没有可用更新 */
        object NoUpdate : UpdateState()
        /** 检查完毕，有可用更新 */
        data class Available(
            val latestVersion: String,
            val releaseNotes: String,
            val downloadUrl: String,
            val packageSize: Long,
            val sha256: String,
            val mandatory: Boolean,
        ) : UpdateState()
        /** 正在下载 */
        data class Downloading(val progress: Int, val receivedBytes: Long, val totalBytes: Long) : UpdateState()
        /** 下载完毕，正在校验 */
        object Verifying : UpdateState()
        /** 校验通过，Intent 拉起系统安装器前 */
        data class ReadyToInstall(val apkPath: String) : UpdateState()
        /** 发生错误 */
        data class Error(val message: String) : UpdateState()
    }

    /**
     * Written both from IO coroutines and from the caller's thread. StateFlow keeps only the
     * latest value, so a collector may see a fast run of Downloading updates as just the last one.
     */
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    // ── 配置 ───────────────────────────────────────────────────────────────

    companion object {
        private const val TAG = "UpdateManager"
        // Fallback base address, used only when neither the preference nor the system property is
        // set; the check request appends /api/v1/check to it.
        private const val SERVER = "https://update.example"
        // Sent, together with PLATFORM and the installed version, as query parameters of the check
        // request.
        private const val PRODUCT = "wedeck-mobile"
        private const val PLATFORM = "android"

        /** 从 PackageManager 读取当前版本号，读取失败时返回 "1.0.0" */
        private fun appVersion(context: Context): String {
            // A lookup failure and a null versionName both give "1.0.0", and the check is then
            // sent with that version.
            return try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0.0"
            } catch (_: Exception) {
                "1.0.0"
            }
        }
    }

    /**
     * Owned by this instance and cancelled only by destroy. After that, the coroutine bodies of
     * checkForUpdates and downloadApk no longer run.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /** Server address: pref "server_url" in wedeck_update, else -Dwedeck.update.server, else [SERVER]. */
    private val server get() = context.getSharedPreferences("wedeck_update", Context.MODE_PRIVATE).getString("server_url", null) ?: System.getProperty("wedeck.update.server", SERVER)
    /**
     * Created on first use. It holds both the raw download and the final APK, each named after
     * latestVersion.
     */
    private val updateDir by lazy {
        File(context.getExternalFilesDir(null), "update").also { it.mkdirs() }
    }

    // ── 公开 API ───────────────────────────────────────────────────────────

    /**
     * 检查远程是否有新版本。
     * 结果通过 [state] 回调通知。
     */
    fun checkForUpdates() {
        // Returns early only while Checking or Downloading; in every other state a new check
        // starts.
        if (_state.value is UpdateState.Checking || _state.value is UpdateState.Downloading) return
        _state.value = UpdateState.Checking

        // Everything below runs on the IO dispatcher, so the blocking network reads never touch
        // the caller's thread.
        scope.launch {
            try {
                val version = appVersion(context)
                val checkUrl = "$server/api/v1/check?product=$PRODUCT&version=$version&platform=$PLATFORM"
                // The cast holds for http and https URLs. Any other scheme makes it throw, and the
                // outer catch reports that as a check failure.
                val connection = URL(checkUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                connection.requestMethod = "GET"

                try {
                    // Reading responseCode sends the request. Only exactly 200 counts as success;
                    // any other code, 204 included, becomes Error.
                    if (connection.responseCode != 200) {
                        Log.w(TAG, "Check failed: HTTP ${connection.responseCode}")
                        _state.value = UpdateState.Error("服务器无响应 (HTTP ${connection.responseCode})")
                        return@launch
                    }

                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(body)

                    // A missing or non-boolean hasUpdate is treated as false, which gives
                    // NoUpdate.
                    if (!json.optBoolean("hasUpdate", false)) {
                        _state.value = UpdateState.NoUpdate
                        return@launch
                    }

                    // APK 下载地址在 fullPackageUrl 字段
                    val downloadUrl = json.optString("fullPackageUrl", "")
                    // A release with no package URL is reported as an error rather than as
                    // Available, so downloadApk never receives an empty address.
                    if (downloadUrl.isEmpty()) {
                        Log.w(TAG, "No fullPackageUrl in response")
                        _state.value = UpdateState.Error("未找到安装包")
                        return@launch
                    }

                    // latestVersion is required: getString throws if it is absent, and the outer
                    // catch turns that into the generic check error. The other fields fall back to
                    // "", 0 or false; an empty sha256 later blocks installation in downloadApk.
                    _state.value = UpdateState.Available(
                        latestVersion = json.getString("latestVersion"),
                        releaseNotes = json.optString("releaseNotes", ""),
                        downloadUrl = downloadUrl,
                        packageSize = json.optLong("fullPackageSize", 0),
                        sha256 = json.optString("fullPackageSha256", ""),
                        mandatory = json.optBoolean("mandatory", false),
                    )
                    Log.i(TAG, "Update available: ${json.getString("latestVersion")}")
                } finally {
                    // Runs on every path, including the early returns above.
                    connection.disconnect()
                }
            } catch (e: Exception) {
                Log.w(TAG, "Check error: ${e.message}")
                // Any exception, whether from the network, bad JSON or a missing field, ends in
                // this single message.
                _state.value = UpdateState.Error("检查更新失败，请检查网络")
            }
        }
    }

    /**
     * 下载 APK 并校验 SHA256。
     * 在 [state] 为 [UpdateState.Available] 时调用。
     */
    fun downloadApk() {
        // Works from this snapshot of url, size and digest. A call in any other state returns
        // silently.
        val current = (_state.value as? UpdateState.Available) ?: return
        // Set before launching, so a second call finds Downloading and returns. totalBytes starts
        // as the advertised size, which may be 0.
        _state.value = UpdateState.Downloading(0, 0, current.packageSize)

        scope.launch {
            try {
                val targetFile = File(updateDir, "wedeck-mobile-${current.latestVersion}.apk")

                // 如果已存在相同版本的 APK，先验证 SHA256
                if (targetFile.exists() && current.sha256.isNotEmpty()) {
                    // Reuse needs a non-empty advertised digest and a match. A file that does not
                    // match is not deleted here; it is replaced only once a new download succeeds.
                    val existingSha = sha256File(targetFile)
                    if (existingSha.equals(current.sha256, ignoreCase = true)) {
                        Log.i(TAG, "APK already downloaded and verified")
                        _state.value = UpdateState.ReadyToInstall(targetFile.absolutePath)
                        return@launch
                    }
                }

                // The 30-second read timeout applies to each read that stalls, not to the whole
                // transfer.
                val connection = URL(current.downloadUrl).openConnection() as HttpURLConnection
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                // 禁用 gzip 传输
                connection.setRequestProperty("Accept-Encoding", "identity")

                try {
                    if (connection.responseCode != 200) {
                        _state.value = UpdateState.Error("下载失败: HTTP ${connection.responseCode}")
                        return@launch
                    }

                    // Prefers the server's Content-Length. When that is -1 or 0, it falls back to
                    // the advertised packageSize; if that is also 0, progress stays at 0.
                    val contentLength = connection.contentLengthLong.takeIf { it > 0 } ?: current.packageSize
                    // 下载包可能是 .tar.gz，需要解压出 .apk
                    val isTarGz = current.downloadUrl.endsWith(".tar.gz") || current.downloadUrl.endsWith(".tgz")
                    // The package type comes only from the URL's ending, not from headers or
                    // content.
                    val rawExt = if (isTarGz) "tar.gz" else "apk"
                    // Kept apart from targetFile, so an unverified download never occupies the
                    // final APK name.
                    val downloadedFile = File(updateDir, "download-${current.latestVersion}.$rawExt")
                    var bytesRead = 0L

                    FileOutputStream(downloadedFile).use { output ->
                        connection.inputStream.use { input ->
                            val buffer = ByteArray(8192)
                            var lastProgress = -1
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                bytesRead += read

                                // Integer percent, e.g. contentLength 1_000_000: after 8192 bytes
                                // 819200/1000000 = 0, after 16384 bytes it is 1.
                                val progress = if (contentLength > 0)
                                    ((100 * bytesRead) / contentLength).toInt()
                                else 0
                                // Emits only when the whole percent changes, so there are about a
                                // hundred updates however many 8 KB chunks arrive.
                                if (progress != lastProgress) {
                                    lastProgress = progress
                                    // If the real body is longer than contentLength, the computed
                                    // percent goes past 100, so it is capped here.
                                    _state.value = UpdateState.Downloading(
                                        progress = progress.coerceAtMost(100),
                                        receivedBytes = bytesRead,
                                        totalBytes = contentLength,
                                    )
                                }
                            }
                        }
                    }
                    // Closes the connection once the body is on disk, before hashing. Each
                    // disconnect is wrapped so that a failure there cannot replace the outcome.
                    try {
                        connection.disconnect()
                    } catch (_: Exception) {
                    }

                    // 校验 SHA256
                    _state.value = UpdateState.Verifying
                    // A package with no advertised digest is deleted and never reaches
                    // ReadyToInstall. Both paths to ReadyToInstall require a non-empty sha256.
                    if (current.sha256.isEmpty()) {
                        Log.e(TAG, "No SHA256 provided for package")
                        downloadedFile.delete()
                        _state.value = UpdateState.Error("文件校验失败，请重试")
                        return@launch
                    }
                    val downloadedSha = sha256File(downloadedFile)
                    // sha256File returns lowercase hex, so the case-insensitive compare also
                    // accepts an uppercase digest from the server.
                    if (!downloadedSha.equals(current.sha256, ignoreCase = true)) {
                        Log.e(TAG, "SHA256 mismatch: expected=${current.sha256}, got=$downloadedSha")
                        downloadedFile.delete()
                        _state.value = UpdateState.Error("文件校验失败，请重试")
                        return@launch
                    }

                    // 如果 tar.gz，从中提取 .apk；否则移动到目标文件
                    val apkFile = if (isTarGz) {
                        // The archive is deleted whether or not an APK was found; it was already
                        // verified as a whole, and the extracted APK is not hashed again.
                        val extracted = extractApkFromTarGz(downloadedFile, targetFile)
                        downloadedFile.delete()
                        if (extracted == null) {
                            _state.value = UpdateState.Error("无法解压 APK")
                            return@launch
                        }
                        extracted
                    } else {
                        // renameTo signals failure by returning false, not by throwing. The
                        // copy-and-delete fallback covers that case and overwrites any older file
                        // of the same name.
                        if (!downloadedFile.renameTo(targetFile)) {
                            downloadedFile.copyTo(targetFile, overwrite = true)
                            downloadedFile.delete()
                        }
                        targetFile
                    }

                    Log.i(TAG, "APK ready: ${apkFile.name}")
                    // Stops here; installation waits for the caller to pass this path to
                    // installApk.
                    _state.value = UpdateState.ReadyToInstall(apkFile.absolutePath)
                } finally {
                    try {
                        connection.disconnect()
                    } catch (_: Exception) {
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Download error: ${e.message}")
                _state.value = UpdateState.Error("下载失败: ${e.message}")
            }
        }
    }

    /**
     * 拉起系统安装器安装 APK。
     * 调用者需确保已通过 [downloadApk] 校验通过。
     */
    fun installApk(apkPath: String) {
        // Runs synchronously on the caller's thread and leaves state unchanged on success; only
        // failures write Error.
        try {
            val apkFile = File(apkPath)
            if (!apkFile.exists()) {
                _state.value = UpdateState.Error("APK 文件不存在")
                return
            }
            // Requires a FileProvider declared under this authority that covers updateDir.
            // Otherwise this throws, and the catch reports it as Error.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile,
            )
            // The installer receives a content URI instead of a raw file path.
            val intent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // NEW_TASK is needed because context may not be an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Install error: ${e.message}")
            _state.value = UpdateState.Error("无法启动安装器: ${e.message}")
        }
    }

    /** 重置状态 */
    fun reset() {
        // Only replaces the value. A check or download still running keeps writing its own states
        // afterwards.
        _state.value = UpdateState.Idle
    }

    /** 释放协程 */
    fun destroy() {
        // Cancels running and future coroutines of this instance. Work blocked in network or file
        // I/O stops at its next suspension point, if it has one.
        scope.cancel()
    }

    // ── 内部工具 ───────────────────────────────────────────────────────────

    /**
     * 从 .tar.gz 中提取第一个 .apk 文件到 [destApk]。
     * 简易 tar 解析器。
     * @return 解压后的 APK 文件，失败返回 null
     */
    private fun extractApkFromTarGz(tarGzFile: File, destApk: File): File? {
        try {
            // Reads the decompressed tar stream sequentially; header and data blocks are all
            // 512-byte aligned.
            java.util.zip.GZIPInputStream(tarGzFile.inputStream().buffered()).use { gzis ->
                val header = ByteArray(512)
                while (true) {
                    // 读 512 字节 tar header
                    var read = 0
                    // A read may return fewer bytes than asked for, so this loops until a full
                    // 512-byte header is filled.
                    while (read < 512) {
                        val n = gzis.read(header, read, 512 - read)
                        // Running out of entries without meeting an .apk returns null, and use
                        // still closes the stream.
                        if (n < 0) return null // EOF
                        read += n
                    }
                    // 全零块的文件名为空，直接跳过
                    val nameEnd = header.indexOf(0)
                    // The name field is the first 100 bytes, ending at the first NUL byte. An
                    // entry whose name comes out blank is skipped.
                    val name = String(header, 0, if (nameEnd > 0) nameEnd else 100).trim()
                    if (name.isEmpty()) continue

                    // 路径安全检查
                    if (name.contains("..") || name.startsWith("/")) {
                        Log.w(TAG, "Suspicious path in tar: $name, skipping")
                        continue
                    }

                    // 文件大小从 header 偏移 124（八进制文本）
                    val sizeStr = String(header, 124, 12).trim().trimEnd('\u0000')
                    // For a 1000-byte entry the field holds 1750 in octal, and toInt(8) gives
                    // 1000. Text that is not octal throws, and the catch below turns that into
                    // null.
                    val size = sizeStr.toInt(8)
                    // Rounds up to whole blocks: size 1000 gives (1000+511)/512 = 2 blocks.
                    val dataBlocks = (size + 511) / 512

                    // Only the first entry ending in .apk is written, always to destApk whatever
                    // its name inside the archive. The entry name is used only for matching and
                    // logging.
                    if (name.endsWith(".apk")) {
                        destApk.parentFile?.mkdirs()
                        FileOutputStream(destApk).use { out ->
                            val buf = ByteArray(8192)
                            var remaining = size
                            // Copies exactly size bytes, so the padding that follows is never
                            // written into the APK.
                            while (remaining > 0) {
                                val n = gzis.read(buf, 0, minOf(buf.size, remaining))
                                if (n < 0) break
                                out.write(buf, 0, n)
                                remaining -= n
                            }
                        }
                        // 跳过 padding
                        val padding = dataBlocks * 512 - size
                        // Consumes the rest of the last block: 2*512 - 1000 = 24 bytes for size
                        // 1000.
                        if (padding > 0) {
                            val skipBuf = ByteArray(padding)
                            var s = 0
                            while (s < padding) {
                                val n = gzis.read(skipBuf, s, padding - s)
                                if (n < 0) break
                                s += n
                            }
                        }
                        Log.i(TAG, "Extracted APK: $name ($size bytes)")
                        return destApk
                    } else {
                        // 跳过非 apk 文件
                        var skipped = 0L
                        // Skips the whole padded data area, e.g. 1024 bytes for a 1000-byte entry,
                        // so the next read starts on a header.
                        val skipBytes = dataBlocks * 512
                        while (skipped < skipBytes) {
                            // skip may move less than asked, so it loops. A return of 0 or less
                            // ends the loop to avoid spinning at end of stream.
                            val n = gzis.skip(skipBytes - skipped)
                            if (n <= 0) break
                            skipped += n
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure, whether bad gzip data, a bad size field or an I/O error, becomes null,
            // which downloadApk reports as "无法解压 APK".
            Log.e(TAG, "Extract tar.gz error: ${e.message}")
            return null
        }
    }

    /**
     * Hashes the file in 8 KB chunks, so memory use stays flat whatever the APK size.
     */
    private fun sha256File(file: File): String {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
