/*
 * Suspending wrapper that passes the session and the nullable material id unchanged to
 * ApiClient.inventoryTransactions and returns its result.
 */
package com.shop.btofbagsystemdemo.mobile

suspend fun loadInventoryTransactions(session: UserSession, materialId: Long?) =
    ApiClient.inventoryTransactions(session, materialId)
