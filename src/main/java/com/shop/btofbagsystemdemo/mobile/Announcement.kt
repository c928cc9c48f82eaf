/*
 * Carries one announcement; version fields, release URL and timestamps may be null, the two flags
 * cannot.
 */
package com.shop.btofbagsystemdemo.mobile

data class Announcement(
    val id: Long,
    val title: String,
    val content: String,
    val platform: String,
    val versionName: String?,
    val versionCode: Int?,
    val releaseUrl: String?,
    val mandatory: Boolean,
    val published: Boolean,
    val createdAt: String?,
    val updatedAt: String?,
)
