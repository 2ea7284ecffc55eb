package uts.sdk.modules.alnoriaPangle

import io.dcloud.uts.UTSJSONObject

/**
 * Options of a favorites request read from JSON; page and count stay null when absent.
 */
open class AlnoRiaPangleFavoriteOptionsJSONObject : UTSJSONObject() {
    open var page: Number? = null
    open var count: Number? = null
}
