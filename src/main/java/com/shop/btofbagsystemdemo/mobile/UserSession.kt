/*
 * Signed-in user's details; userId defaults to null, so callers may omit it.
 */
package com.shop.btofbagsystemdemo.mobile

data class UserSession(
    val token: String,
    val name: String,
    val phone: String,
    val role: String,
    val factoryId: Long?,
    val userId: Long? = null
)
