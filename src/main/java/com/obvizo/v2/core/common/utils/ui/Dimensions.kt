package com.obvizo.v2.core.common.utils.ui

import android.content.res.Resources
import kotlin.math.roundToInt

/**
 * Converts dp to px at the display density.
 */
fun Int.getPx(): Int = (this * Resources.getSystem().displayMetrics.density).roundToInt()
