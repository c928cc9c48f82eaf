/*
 * Shared Compose palette in which each accent color has a paler Soft partner; every value has
 * alpha 0xFF, so all colors are fully opaque.
 */
package com.shop.btofbagsystemdemo.mobile

import androidx.compose.ui.graphics.Color

object UiTokens {
    val ink = Color(0xFF182235)
    val muted = Color(0xFF738096)
    val canvas = Color(0xFFF5F7FB)
    val line = Color(0xFFE5EAF2)
    val blue = Color(0xFF2563EB)
    val blueSoft = Color(0xFFEAF1FF)
    val green = Color(0xFF10B981)
    val greenSoft = Color(0xFFE8F8F1)
    val amber = Color(0xFFF59E0B)
    val amberSoft = Color(0xFFFFF4DF)
    val red = Color(0xFFEF4444)
    val redSoft = Color(0xFFFFECEC)
}
