package cn.fenririx.compend

import cn.fenririx.compend.model.ProductConfig

object ProductRegistry {
    /**
     * The only ProductConfig defined here. Every field is a fixed literal, except that the system
     * property compend.apiBaseUrl, when set, replaces the apiBaseUrl literal.
     */
    val compend = ProductConfig(
        appId = "compend",
        displayName = "compend",
        tagline = "收藏现实世界的一切。",
        apiBaseUrl = System.getProperty("compend.apiBaseUrl") ?: "https://vendor.example",
        supportUrl = "https://vendor.example/support/compend/",
        websiteRechargeFallbackUrl = "https://vendor.example/products/compend",
        backupSchemaVersion = "1",
        backupPayloadFormat = "json"
    )
}
