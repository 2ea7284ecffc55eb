package uts.sdk.modules.alnoriaPangle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/** 收藏/取消收藏参数。 */
open class AlnoRiaPangleSetFavoriteOptions(
    @JsonNotNull
    open var dramaId: String,
    open var episode: Number? = null,
    @JsonNotNull
    open var favorite: Boolean = false
) : UTSObject()
