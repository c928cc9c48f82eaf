/*
 * Immutable record of one message: sender role and optional factory, text, read flag and creation
 * time.
 */
package com.shop.btofbagsystemdemo.mobile

data class MessageRow(
    val id: Long,
    val senderRole: String,
    val senderFactoryId: Long?,
    val content: String,
    val read: Boolean,
    val createdAt: String?
)
