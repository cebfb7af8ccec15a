package com.obvizo.v2.core.data.models.settings

import android.graphics.drawable.GradientDrawable

/**
 * A background gradient setting, top to bottom through its colors.
 */
class GBSettingsGradient(private val enabled: Boolean, val colors: IntArray) {

    fun isEnabled() = enabled

    fun generateDrawable() = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors)
}
