/*
 * A ConstraintLayout that can be built from code or XML through the overloaded constructors, with
 * a boolean switch for its layout direction.
 */
package com.obvizo.v2.core.common.viewgroups

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout

open class GBConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    fun setIsRtl(isRtl: Boolean) {
        // Sets the direction explicitly, so the view no longer inherits it from its parent.
        layoutDirection = if (isRtl) LAYOUT_DIRECTION_RTL else LAYOUT_DIRECTION_LTR
    }
}
