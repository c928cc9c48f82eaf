/*
 * Carries one audit row; detail and createdAt may be null.
 */
package com.shop.btofbagsystemdemo.mobile

data class AdminAuditRow(
    val id: Long,
    val actorName: String,
    val action: String,
    val targetType: String,
    val detail: String?,
    val createdAt: String?,
)
