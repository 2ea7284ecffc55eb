package uts.sdk.modules.alnoriaPangle

import io.dcloud.uts.UTSObject

/** 收藏/追剧列表参数。 */
open class AlnoRiaPangleFavoriteOptions(
    open var page: Number? = null,
    open var count: Number? = null
) : UTSObject()
