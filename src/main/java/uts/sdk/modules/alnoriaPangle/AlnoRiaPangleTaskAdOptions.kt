package uts.sdk.modules.alnoriaPangle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 任务广告参数。
 */
open class AlnoRiaPangleTaskAdOptions(
    open var codeId: String? = null,
    @JsonNotNull
    open var userId: String,
    @JsonNotNull
    open var eventKey: String,
    open var rewardName: String? = null,
    open var rewardAmount: Number? = null,
    open var mediaExtra: String? = null
) : UTSObject()
