/*
 * Holds the favorite toggle fields on a UTSJSONObject. dramaId must be set before it is read, and
 * favorite starts as false.
 */
package uts.sdk.modules.alnoriaPangle

import io.dcloud.uts.UTSJSONObject

open class AlnoRiaPangleSetFavoriteOptionsJSONObject : UTSJSONObject() {
    open lateinit var dramaId: String
    open var episode: Number? = null
    open var favorite: Boolean = false
}
