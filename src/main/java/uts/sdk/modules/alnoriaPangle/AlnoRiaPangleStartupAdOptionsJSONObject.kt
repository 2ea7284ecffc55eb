package uts.sdk.modules.alnoriaPangle

import io.dcloud.uts.UTSJSONObject

/**
 * The startup ad options read from JSON; codeId stays null when absent.
 */
open class AlnoRiaPangleStartupAdOptionsJSONObject : UTSJSONObject() {
    open var codeId: String? = null
}
