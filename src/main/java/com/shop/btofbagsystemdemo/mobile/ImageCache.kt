/*
 * Loads remote images as Compose bitmaps through two tiers: an in-memory LRU keyed by URL and size
 * limit, then files in the app cache directory named by the URL's SHA-256 hash. A memory miss
 * reads that file or downloads and saves it, then decodes it downsampled by a power of two. Any
 * failure yields null.
 */
package com.shop.btofbagsystemdemo.mobile

import android.content.Context
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

internal object ImageCache {
    // Bounded to an eighth of the heap, counted in kilobytes; the least recently used images go first.
    private val memory = object : LruCache<String, ImageBitmap>((Runtime.getRuntime().maxMemory() / 8 / 1024).toInt()) {
        // Four bytes per pixel in kilobytes plus one, so a 100x100 image counts 40.
        override fun sizeOf(key: String, value: ImageBitmap): Int = value.width * value.height * 4 / 1024 + 1
    }

    fun load(context: Context, url: String, maxPixels: Int): ImageBitmap? {
        // The size limit is part of the key, so each size is cached separately.
        val memoryKey = "$url@$maxPixels"
        memory[memoryKey]?.let { return it }
        val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }
        val file = File(context.cacheDir, "image-$digest")
        val bitmap = runCatching {
            val bytes = if (file.isFile) file.readBytes() else {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 10_000
                connection.readTimeout = 20_000
                try {
                    connection.inputStream.use { it.readBytes() }.also { file.writeBytes(it) }
                } finally {
                    connection.disconnect()
                }
            }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sample = 1
            // Doubles the sample until both sides fit within twice maxPixels; a 1000x600 image at
            // maxPixels 200 ends at sample 4.
            while (bounds.outWidth / sample > maxPixels * 2 || bounds.outHeight / sample > maxPixels * 2) sample *= 2
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
        }.getOrNull()
        // Null results are not stored, so a failed URL is tried again on the next call.
        if (bitmap != null) memory.put(memoryKey, bitmap)
        return bitmap
    }
}
