package uts.sdk.modules.alnoriaPangle

import io.dcloud.uts.UTSObject

/**
 * 热剧列表/搜索参数。
 *
 * - `page`（可选）：页码
 * - `count`（可选）：每页数量
 * - `keyword`（可选）：搜索关键字
 */
open class AlnoRiaPangleListOptions(
    open var page: Number? = null,
    open var count: Number? = null,
    open var keyword: String? = null
) : UTSObject()
