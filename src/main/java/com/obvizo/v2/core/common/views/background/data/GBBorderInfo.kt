package com.obvizo.v2.core.common.views.background.data

/**
 * Which sides of a background get the border.
 */
data class GBBorderInfo(
    val left: Boolean = true,
    val top: Boolean = true,
    val right: Boolean = true,
    val bottom: Boolean = true
)
