/*
 * Groups MaterialRow variants under one style key, factory and image.
 */
package com.shop.btofbagsystemdemo.mobile

data class MaterialStyle(
    val key: String,
    val factoryId: Long?,
    val factoryName: String,
    val styleNumber: String,
    val imageUrl: String?,
    val variants: List<MaterialRow>,
) {
    /**
     * Recomputed on every read; unparseable quantities count as zero, so "2.5" plus "abc" gives
     * 2.5, and no variants gives 0.0.
     */
    val total: Double
        get() = variants.sumOf { it.quantity.toDoubleOrNull() ?: 0.0 }
}
