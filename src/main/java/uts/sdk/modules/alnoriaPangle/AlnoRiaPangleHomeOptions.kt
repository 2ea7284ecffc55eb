package uts.sdk.modules.alnoriaPangle

import io.dcloud.uts.UTSObject

/**
 * 首页参数。
 *
 * - `showBack`（可选）：返回按钮
 * - `showTitle`（可选）：标题
 * - `showChange`（可选）：换一批按钮
 * - `topOffset`（可选）：顶部偏移
 * - `freeEpisodes`（可选）：免费集数
 */
open class AlnoRiaPangleHomeOptions(
    open var showBack: Boolean? = null,
    open var showTitle: Boolean? = null,
    open var showChange: Boolean? = null,
    open var topOffset: Number? = null,
    open var freeEpisodes: Number? = null
) : UTSObject()
