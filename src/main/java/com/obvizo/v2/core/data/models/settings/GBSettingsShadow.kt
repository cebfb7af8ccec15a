package com.obvizo.v2.core.data.models.settings

/**
 * A shadow setting; size is in dp.
 */
data class GBSettingsShadow(val color: Int, val size: Int)
