/*
 * Extends IOException, so any catch of IOException also catches it.
 */
package com.shop.btofbagsystemdemo.mobile

import java.io.IOException

class ApiException(message: String) : IOException(message)
