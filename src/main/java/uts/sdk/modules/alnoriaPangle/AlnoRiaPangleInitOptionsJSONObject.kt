/*
 * Holds the init settings on a UTSJSONObject. All five fields are nullable and start as null, so
 * any of them may be left out.
 */
package uts.sdk.modules.alnoriaPangle

import io.dcloud.uts.UTSJSONObject

open class AlnoRiaPangleInitOptionsJSONObject : UTSJSONObject() {
    open var adAppId: String? = null
    open var contentAppId: String? = null
    open var appName: String? = null
    open var configAsset: String? = null
    open var debug: Boolean? = null
}
