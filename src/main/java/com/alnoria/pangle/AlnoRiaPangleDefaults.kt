package com.alnoria.pangle

private const val TAG = "AlnoRiaPangle"

private const val DEFAULT_AD_APP_ID = "YOUR_AD_APP_ID"
private const val DEFAULT_CONTENT_APP_ID = "YOUR_CONTENT_APP_ID"
private const val DEFAULT_APP_NAME = "示例短剧"
private const val DEFAULT_DRAMA_REWARD_CODE_ID = "104301966"
private const val DEFAULT_TASK_REWARD_CODE_ID = "104304196"
private const val DEFAULT_STARTUP_SPLASH_CODE_ID = "104306610"
private const val DEFAULT_CONFIG_ASSET = "sdk_setting_file.json"

/**
 * 20,000 ms, which is 20 seconds.
 */
private const val INIT_TIMEOUT_MS = 20_000L
