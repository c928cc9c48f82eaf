/*
 * Immutable record of one material transaction; quantity and balanceAfter are strings, and remark,
 * operatorName and createdAt may be null.
 */
package com.shop.btofbagsystemdemo.mobile

data class InventoryTransactionRow(
    val id: Long,
    val materialId: Long,
    val factoryName: String,
    val styleNumber: String,
    val color: String,
    val type: String,
    val quantity: String,
    val balanceAfter: String,
    val remark: String?,
    val operatorName: String?,
    val createdAt: String?,
)
