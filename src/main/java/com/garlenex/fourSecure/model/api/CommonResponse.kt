package com.garlenex.fourSecure.model.api

/**
 * Reply of calls whose body the app does not read (logout, set mode, apply scene): any JSON object.
 */
class CommonResponse
