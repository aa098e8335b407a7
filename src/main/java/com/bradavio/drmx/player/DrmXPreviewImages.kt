package com.bradavio.drmx.player

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Loads preview images for playlist rows through DrmXPresentationCache off the main thread and
 * answers on the main thread. Call it from the main thread only.
 */
class DrmXPreviewImages {
    private val main = Handler(Looper.getMainLooper())
    /** Images already loaded, by URL; a null value means the URL gave no image. */
    private val images = HashMap<String, Bitmap?>()
    /** The URL and callback waiting for each target; a newer load for a target replaces its entry. */
    private val pending = HashMap<ImageView, Pair<String, (Bitmap?) -> Unit>>()

    /**
     * Calls done with the image at url, or with null when there is none. A held image, or a null
     * url, answers at once; otherwise done runs later, once, unless clear() or a newer load for the
     * same target comes first.
     */
    fun load(url: String?, target: ImageView, done: (Bitmap?) -> Unit) {
        val previous = pending.remove(target)
        if (url == null || url in images) {
            done(url?.let(images::get))
            return
        }
        pending[target] = url to done
        // The same URL is already being fetched for this target; its answer goes to the new done.
        if (previous?.first == url) return
        val context = target.context.applicationContext
        worker.execute {
            val image = DrmXPresentationCache.image(context, url)
            main.post {
                // Dropped when clear() ran or the target has since asked for another URL.
                val waiting = pending[target]?.takeIf { it.first == url } ?: return@post
                pending.remove(target)
                images[url] = image
                waiting.second(image)
            }
        }
    }

    /** Drops pending answers and held images, so rows built afterwards get no stale picture. */
    fun clear() {
        pending.clear()
        images.clear()
    }

    private companion object {
        // Two daemon threads load images for every panel.
        val worker: ExecutorService = Executors.newFixedThreadPool(2) { runnable ->
            Thread(runnable, "drmx-preview-images").apply { isDaemon = true }
        }
    }
}
