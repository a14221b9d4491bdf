package cn.fenririx.compend

import cn.fenririx.compend.model.ProductConfig

object ProductRegistry {
    /**
     * The only ProductConfig defined here, and every field in it is a fixed literal.
     */
    val compend = ProductConfig(
        id = "compend",
        displayName = "compend",
        tagline = "收藏现实世界的一切。",
        marketingHomeUrl = "https://vendor.example",
        supportUrl = "https://vendor.example/support/compend/",
        productUrl = "https://vendor.example/products/compend",
        importSchemaVersion = "1",
        exportFormat = "json"
    )
}
