/*
 * One color row: every field defaults, quantity is text, status AVAILABLE.
 */
package com.shop.btofbagsystemdemo.mobile

data class ColorEntry(
    val id: Long? = null,
    val color: String = "",
    val quantity: String = "",
    val imageUrl: String? = null,
    val productionStatus: String = "AVAILABLE",
)
