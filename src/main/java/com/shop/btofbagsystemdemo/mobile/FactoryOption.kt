/*
 * One factory choice; contact name and phone default to null.
 */
package com.shop.btofbagsystemdemo.mobile

data class FactoryOption(
    val id: Long,
    val name: String,
    val code: String,
    val contactName: String? = null,
    val contactPhone: String? = null,
)
