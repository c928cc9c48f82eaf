package com.shop.btofbagsystemdemo.mobile

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap

// Resolves a server-relative path to an absolute URL and loads the
// bitmap through ImageCache.
suspend fun loadRemoteBitmap(context: Context, imagePath: String, maxPx: Int): ImageBitmap? {
    // A null result comes straight from ImageCache.load; nothing here retries or substitutes a
    // fallback.
    return ImageCache.load(context, ApiClient.absoluteUrl(imagePath), maxPx)
}
