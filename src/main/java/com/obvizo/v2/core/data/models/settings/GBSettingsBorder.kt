package com.obvizo.v2.core.data.models.settings

/**
 * A border setting; size is in dp.
 */
data class GBSettingsBorder(val color: Int, val size: Int)
