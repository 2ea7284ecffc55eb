/*
 * Holds the task ad fields on a UTSJSONObject. userId and eventKey are lateinit, so reading either
 * before it is assigned throws; the other four fields start as null.
 */
package uts.sdk.modules.alnoriaPangle

import io.dcloud.uts.UTSJSONObject

open class AlnoRiaPangleTaskAdOptionsJSONObject : UTSJSONObject() {
    open var codeId: String? = null
    open lateinit var userId: String
    open lateinit var eventKey: String
    open var rewardName: String? = null
    open var rewardAmount: Number? = null
    open var mediaExtra: String? = null
}
