/*
 * Suspending wrapper that passes the session and the material filters unchanged to
 * ApiClient.materials and returns its result.
 */
package com.shop.btofbagsystemdemo.mobile

suspend fun loadMaterials(session: UserSession, filters: MaterialFilters) =
    ApiClient.materials(session, filters)
