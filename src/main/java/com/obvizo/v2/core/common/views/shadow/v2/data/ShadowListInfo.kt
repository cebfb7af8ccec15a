package com.obvizo.v2.core.common.views.shadow.v2.data

/**
 * Declares an empty class with no properties, constructor parameters or behaviour.
 */
class ShadowListInfo
