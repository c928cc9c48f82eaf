package com.shop.btofbagsystemdemo.mobile

import org.json.JSONObject

/** Puts JSON null where the value is null, so the key is always sent. */
fun JSONObject.putNullable(name: String, value: Any?): JSONObject = put(name, value ?: JSONObject.NULL)

/** An absent key and JSON null both read as null. */
fun JSONObject.optStringOrNull(name: String): String? = if (isNull(name)) null else optString(name)

fun JSONObject.optLongOrNull(name: String): Long? = if (isNull(name)) null else optLong(name)
