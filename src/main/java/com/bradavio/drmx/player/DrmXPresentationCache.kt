/*
 * Keeps preview artwork on disk in no-backup storage, one file per URL named by the SHA-256 hex
 * digest of the URL that previewUrl returns. image first reads a cached copy under a shared lock
 * and decodes it. If that decode fails, it deletes the file and downloads the image again over
 * HttpURLConnection. A download that decodes is written through AtomicFile, and then the directory
 * is trimmed, oldest modification time first, down to a byte ceiling. prefetch hands its URL list
 * to a single background thread that calls image for each URL and posts the counts to the main
 * looper.
 */
package com.bradavio.drmx.player

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Disk cache for server-supplied preview artwork. */
class DrmXPresentationCache internal constructor(context: Context) {
    /**
     * The application context is held so that the queued prefetch task keeps no reference to the
     * caller's Activity or Service.
     */
    private val context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())

    companion object {
        // The whole directory is capped at 96 MiB, which is 100,663,296 bytes, and eviction runs
        // only after a successful write.
        private const val maximumBytes = 96L * 1024 * 1024
        // The per-image cap is 2 MiB, which is 2,097,152 bytes, and it applies both to a cached
        // file's length and to bounded reads.
        private const val maximumImageBytes = 2 * 1024 * 1024
        // The lock lives in the companion, so every instance and thread shares one guard around
        // reads, deletes, writes and eviction.
        private val lock = Any()

        private fun root(context: Context) =
            File(context.noBackupFilesDir, "drmx-artwork-v1").apply { mkdirs() }

        private fun file(context: Context, url: String): File {
            // The digest gives 64 lowercase hex characters, so any URL maps to a fixed-length file
            // name with no path separators.
            val key = MessageDigest.getInstance("SHA-256")
                .digest(url.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
            return File(root(context), key)
        }

        private fun decode(bytes: ByteArray): Bitmap? {
            // This pass reads only the dimensions and allocates no pixels. On unreadable data
            // outWidth and outHeight are left outside 1..2048, so the check below also rejects
            // bytes that cannot be decoded.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth !in 1..2048 || bounds.outHeight !in 1..2048) {
                return null
            }
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }

        // The outer runCatching turns any thrown exception, such as a bad URI, a network error or
        // an I/O error, into null.
        internal fun image(context: Context, url: String): Bitmap? = runCatching {
            val safe = previewUrl(url) ?: return null
            val target = file(context, safe)
            val cached = synchronized(lock) {
                // A zero-length file, or one longer than the per-image cap, counts as a miss.
                if (target.isFile && target.length() in 1..maximumImageBytes) {
                    runCatching {
                        AtomicFile(target).openRead().use {
                            it.readBytesBounded(maximumImageBytes)
                        }
                    }.getOrNull()
                } else {
                    null
                }
            }
            if (cached != null) {
                decode(cached)?.let {
                    // Touching the modification time on a hit keeps the file recent, because
                    // eviction sorts by lastModified.
                    target.setLastModified(System.currentTimeMillis())
                    return it
                }
                // A cached file that no longer decodes is removed and then fetched again below.
                synchronized(lock) {
                    AtomicFile(target).delete()
                }
            }
            val connection = URI(safe).toURL().openConnection() as HttpURLConnection
            val bytes = try {
                // Redirects are not followed, so a 3xx response fails the HTTP_OK check and yields
                // null.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 4_000
                connection.readTimeout = 4_000
                connection.setRequestProperty("Accept", "image/jpeg,image/png,image/webp")
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
                // Parameters are dropped, so "image/png; charset=x" becomes "image/png". A missing
                // header gives null, which the list check rejects.
                val type = connection.contentType?.substringBefore(';')
                if (type !in listOf("image/jpeg", "image/png", "image/webp")) return null
                connection.inputStream.use { it.readBytesBounded(maximumImageBytes) }
            } finally {
                connection.disconnect()
            }
            // Only bytes that decode are written, so the read path never finds stored data it
            // would have to delete.
            val bitmap = decode(bytes) ?: return null
            // A write or eviction failure is swallowed, and the decoded bitmap is still returned.
            runCatching {
                synchronized(lock) {
                    val atomic = AtomicFile(target)
                    val output = atomic.startWrite()
                    try {
                        output.write(bytes)
                        atomic.finishWrite(output)
                    } catch (error: Exception) {
                        atomic.failWrite(output)
                        throw error
                    }
                    val files = root(context).listFiles().orEmpty().filter(File::isFile)
                    var used = files.sumOf { it.length() }
                    // Files are deleted oldest first until the total is at or below the ceiling. A
                    // failed delete leaves used unchanged, so the loop moves on to the next file.
                    for (file in files.sortedBy(File::lastModified)) {
                        if (used <= maximumBytes) break
                        val removed = file.length()
                        if (file.delete()) used -= removed
                    }
                }
            }
            bitmap
        }.getOrNull()

        // One daemon thread performs all artwork downloads.
        private val prefetchWorker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "drmx-artwork-download").apply { isDaemon = true }
        }
    }

    /**
     * Downloads server-supplied preview images on a daemon background thread.
     * Completion is delivered on the Android main looper. At most 5001 distinct
     * images are fetched.
     */
    fun prefetch(presentation: DrmXPresentation, complete: ((Int, Int) -> Unit)? = null) {
        // The poster comes first, then the thumbnail URLs, each passed through previewUrl.
        // Rejected URLs and duplicates are removed before the cap is applied.
        val urls = listOfNotNull(presentation.poster)
            .plus(presentation.thumbnails.map { it.url })
            .mapNotNull(::previewUrl)
            .distinct()
            .take(5001)
        prefetchWorker.execute {
            // Counts the images that could be loaded from the cache or downloaded.
            val available = urls.count {
                // recycle returns Unit, so this expression is non-null exactly when image produced
                // a bitmap, and that bitmap is freed at once.
                image(context, it)?.recycle() != null
            }
            complete?.let { callback ->
                main.post { callback(available, urls.size) }
            }
        }
    }

}
