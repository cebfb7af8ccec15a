/*
 * Holds four mutable paddings, each zero by default, compared by value.
 */
package com.obvizo.v2.core.data.models

data class GBPadding(
    var paddingLeft: Int = 0,
    var paddingTop: Int = 0,
    var paddingRight: Int = 0,
    var paddingBottom: Int = 0
)
