package com.obvizo.v2.core.data.models.settings

/**
 * A shape setting; the corner radius is in dp.
 */
data class GBSettingsShape(val cornerRadius: Int)
