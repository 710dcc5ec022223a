package com.garlenex.fourSecure.services.networking.http

import com.android.volley.Request

/**
 * The HTTP method of an HttpRoute; rawValue is the matching Volley Request.Method constant.
 */
enum class HttpMethod(val rawValue: Int) {
    GET(Request.Method.GET),
    POST(Request.Method.POST),
    PUT(Request.Method.PUT),
    DELETE(Request.Method.DELETE)
}
