/*
 * Immutable record of one user account, with optional factory and enabled flag.
 */
package com.shop.btofbagsystemdemo.mobile

data class UserRow(
    val id: Long,
    val phone: String,
    val name: String,
    val role: String,
    val factoryId: Long?,
    val enabled: Boolean
)
