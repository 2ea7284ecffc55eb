package uts.sdk.modules.alnoriaPangle

import io.dcloud.uts.UTSObject

/**
 * 开屏广告参数。
 *
 * - `codeId`（可选）：广告位 id
 */
open class AlnoRiaPangleStartupAdOptions(
    open var codeId: String? = null
) : UTSObject()
