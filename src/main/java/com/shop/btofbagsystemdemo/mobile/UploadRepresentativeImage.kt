/*
 * Suspends while ApiClient uploads the image at the Uri for the session, then returns its String
 * result.
 */
package com.shop.btofbagsystemdemo.mobile

import android.content.Context
import android.net.Uri

internal suspend fun uploadRepresentativeImage(context: Context, session: UserSession, uri: Uri): String =
    ApiClient.uploadImage(context, session, uri)
