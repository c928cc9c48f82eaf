/*
 * Filter criteria that default to empty strings and a null factoryId; quantity bounds stay text.
 */
package com.shop.btofbagsystemdemo.mobile

data class MaterialFilters(
    val keyword: String = "",
    val factoryId: Long? = null,
    val styleNumber: String = "",
    val color: String = "",
    val minQuantity: String = "",
    val maxQuantity: String = "",
)
