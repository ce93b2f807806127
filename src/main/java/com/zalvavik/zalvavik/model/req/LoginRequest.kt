/*
 * Holds the email and password for a login request.
 */
package com.zalvavik.zalvavik.model.req

data class LoginRequest(
    val email: String,
    val pwd: String)
