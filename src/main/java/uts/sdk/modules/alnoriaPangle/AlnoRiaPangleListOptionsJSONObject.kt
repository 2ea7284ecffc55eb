package uts.sdk.modules.alnoriaPangle

import io.dcloud.uts.UTSJSONObject

/**
 * Options of a list request read from JSON: page, count and keyword, each null when absent.
 */
open class AlnoRiaPangleListOptionsJSONObject : UTSJSONObject() {
    open var page: Number? = null
    open var count: Number? = null
    open var keyword: String? = null
}
