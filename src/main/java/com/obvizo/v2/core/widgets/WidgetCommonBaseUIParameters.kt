package com.obvizo.v2.core.widgets

import android.graphics.Color
import com.obvizo.v2.core.data.models.settings.GBSettingsGradient

/**
 * The UI parameters every widget gets; a widget's own parameters extend it.
 */
open class WidgetCommonBaseUIParameters {
    var mWidgetBackgroundGradient: GBSettingsGradient? = null
    var mWidgetBackgroundColor: Int = Color.TRANSPARENT
    var mCellBackgroundColor: Int = Color.TRANSPARENT
    var mIsRtl: Boolean = false
}
