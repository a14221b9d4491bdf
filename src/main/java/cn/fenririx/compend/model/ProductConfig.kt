/*
 * Holds per-product settings as one serializable value: app identity, display text, service URLs
 * and backup format labels.
 */
package cn.fenririx.compend.model

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails unless every field is present.
 */
@Serializable
data class ProductConfig(
    val appId: String,
    val displayName: String,
    val tagline: String,
    val apiBaseUrl: String,
    val supportUrl: String,
    val websiteRechargeFallbackUrl: String,
    val backupSchemaVersion: String,
    val backupPayloadFormat: String,
)
