package com.obvizo.v2.core.common.views.background.data

/**
 * Which corners of a background take the corner radius.
 */
data class GBBackgroundShapeInfo(
    val topLeft: Boolean = true,
    val topRight: Boolean = true,
    val bottomRight: Boolean = true,
    val bottomLeft: Boolean = true
)
