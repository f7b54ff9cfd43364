/*
 * Immutable user record with profile, registration flag, request limit and mail setting;
 * timestamps and code are nullable.
 */
package com.example.mapuca

data class User(
    val id: Long,
    val name: String,
    val email: String,
    val sex: String,
    val activity: String,
    val isRegistered: Boolean,
    val updatedAt: String?,
    val createdAt: String?,
    val code: Int?,
    val api: String,
    val maxRequests: Int,
    val sendMail: Boolean
)
