package com.alnoria.pangle

internal const val TAG = "AlnoRiaPangle"

internal const val DEFAULT_AD_APP_ID = "YOUR_AD_APP_ID"
internal const val DEFAULT_CONTENT_APP_ID = "YOUR_CONTENT_APP_ID"
internal const val DEFAULT_APP_NAME = "示例短剧"
internal const val DEFAULT_DRAMA_REWARD_CODE_ID = "104301966"
internal const val DEFAULT_TASK_REWARD_CODE_ID = "104304196"
internal const val DEFAULT_STARTUP_SPLASH_CODE_ID = "104306610"
internal const val DEFAULT_CONFIG_ASSET = "sdk_setting_file.json"

/**
 * How long an initialization attempt may take before it fails with AD_CONFIG_TIMEOUT.
 */
internal const val INIT_TIMEOUT_MS = 20_000L
