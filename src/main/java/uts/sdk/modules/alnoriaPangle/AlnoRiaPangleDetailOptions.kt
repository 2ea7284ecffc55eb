package uts.sdk.modules.alnoriaPangle

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 剧详情参数。
 *
 * - `dramaId`：剧 id（必填）
 * - `episode`（可选）：集数
 * - `freeEpisodes`（可选）：免费集数
 */
open class AlnoRiaPangleDetailOptions(
    @JsonNotNull
    open var dramaId: String,
    open var episode: Number? = null,
    open var freeEpisodes: Number? = null
) : UTSObject()
