/*
 * Describes one HTTP call as its method, endpoint path, parameters and headers.
 */
package com.garlenex.fourSecure.services.networking.http

interface HttpRoute {
    val method: HttpMethod
    val endPoint: String
    val parameters: Map<String, Any>
    val httpHeaders: Map<String, String>
}
