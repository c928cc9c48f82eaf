/*
 * Immutable record of one material; quantity is text, and factoryId, both image URLs and remark
 * may be null.
 */
package com.shop.btofbagsystemdemo.mobile

data class MaterialRow(
    val id: Long,
    val factoryId: Long?,
    val factoryName: String,
    val styleNumber: String,
    val color: String,
    val quantity: String,
    val unit: String,
    val imageUrl: String?,
    val representativeImageUrl: String?,
    val remark: String?,
    val productionStatus: String,
)
