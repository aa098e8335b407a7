/*
 * Sets up one shared offline media stack per process: an HTTP source factory, a cache in app
 * storage that never evicts, and a DownloadManager that writes into that cache. initialize must
 * run before any other member is read. The two factory methods then give readers over the same
 * cache: one can fall back to the network and one reads cached data only.
 */
package com.bradavio.drmx.samples.phone

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.DownloadManager
import java.io.File
import java.util.concurrent.Executors

/**
 * Process-wide shared download/cache runtime: one SimpleCache and one DownloadManager.
 */
@UnstableApi
object OfflineTestRuntime {
    private lateinit var cache: SimpleCache
    lateinit var downloadManager: DownloadManager
        private set
    lateinit var upstreamDataSourceFactory: DefaultHttpDataSource.Factory
        private set

    @Synchronized
    fun initialize(context: Context) {
        // The guard and @Synchronized turn repeat calls into no-ops, which matters because
        // SimpleCache allows only one instance per directory in a process.
        if (::downloadManager.isInitialized) return
        val appContext = context.applicationContext
        val databaseProvider = StandaloneDatabaseProvider(appContext)
        // Redirects that switch between http and https are not followed; connecting gives up after
        // 10 s and reading after 30 s.
        upstreamDataSourceFactory =
            DefaultHttpDataSource.Factory()
                .setUserAgent("DRM-X-Android-Offline-Test/1.0")
                .setConnectTimeoutMs(10_000)
                .setReadTimeoutMs(30_000)
                .setAllowCrossProtocolRedirects(false)
        val cacheRoot = File(appContext.filesDir, "offline-media-v1")
        // NoOpCacheEvictor never deletes content, so downloaded media stays until it is removed.
        cache = SimpleCache(cacheRoot, NoOpCacheEvictor(), databaseProvider)
        downloadManager =
            DownloadManager(
                appContext,
                databaseProvider,
                cache,
                upstreamDataSourceFactory,
                Executors.newFixedThreadPool(2)
            ).apply {
                // Two executor threads exist, yet only one download runs at a time, and a failing
                // download is retried at least 3 times.
                maxParallelDownloads = 1
                minRetryCount = 3
            }
    }

    /**
     * Both factories need initialize first, since reading an unset lateinit property throws.
     * Without a write sink, streamed data is not written into the download cache.
     */
    fun cacheDataSourceFactory(): CacheDataSource.Factory {
        // FLAG_IGNORE_CACHE_ON_ERROR sends reads to the network when the cache errors, rather than
        // failing playback.
        return CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstreamDataSourceFactory)
            .setCacheWriteDataSinkFactory(null)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    fun offlineDataSourceFactory(): CacheDataSource.Factory {
        // With no upstream, only data already in the cache can be read, and anything missing
        // cannot be fetched.
        return CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(null)
            .setCacheWriteDataSinkFactory(null)
    }
}
