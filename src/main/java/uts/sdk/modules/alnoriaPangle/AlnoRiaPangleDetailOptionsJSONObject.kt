/*
 * Holds the drama detail fields on a UTSJSONObject. dramaId must be set before it is read; episode
 * and freeEpisodes start as null.
 */
package uts.sdk.modules.alnoriaPangle

import io.dcloud.uts.UTSJSONObject

open class AlnoRiaPangleDetailOptionsJSONObject : UTSJSONObject() {
    /**
     * lateinit, so reading dramaId before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    open lateinit var dramaId: String
    open var episode: Number? = null
    open var freeEpisodes: Number? = null
}
