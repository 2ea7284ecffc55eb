/*
 * Holds the home page options on a UTSJSONObject. Every field is nullable and starts as null, so
 * an option that is never set reads as null.
 */
package uts.sdk.modules.alnoriaPangle

import io.dcloud.uts.UTSJSONObject

open class AlnoRiaPangleHomeOptionsJSONObject : UTSJSONObject() {
    open var showBack: Boolean? = null
    open var showTitle: Boolean? = null
    open var showChange: Boolean? = null
    open var topOffset: Number? = null
    open var freeEpisodes: Number? = null
}
