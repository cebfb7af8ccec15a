/*
 * Holds four immutable margins, left, top, right and bottom, compared by value.
 */
package com.obvizo.v2.core.data.models

data class GBMargin(val marginLeft: Int, val marginTop: Int, val marginRight: Int, val marginBottom: Int)
