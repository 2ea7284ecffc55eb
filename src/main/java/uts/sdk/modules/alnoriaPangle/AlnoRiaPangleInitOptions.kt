package uts.sdk.modules.alnoriaPangle

import io.dcloud.uts.UTSObject

/**
 * 初始化配置 UTSObject。所有字段皆可省略。
 */
open class AlnoRiaPangleInitOptions(
    open var adAppId: String? = null,
    open var contentAppId: String? = null,
    open var appName: String? = null,
    open var configAsset: String? = null,
    open var debug: Boolean? = null
) : UTSObject()
