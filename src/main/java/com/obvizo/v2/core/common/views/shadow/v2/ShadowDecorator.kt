/*
 * Requires implementers to expose a mutable, nullable virtual shadow and shadow list info.
 */
package com.obvizo.v2.core.common.views.shadow.v2

import com.obvizo.v2.core.common.views.shadow.v2.data.GBVirtualShadow
import com.obvizo.v2.core.common.views.shadow.v2.data.ShadowListInfo

interface ShadowDecorator {
    var globalVirtualShadow : GBVirtualShadow?
    var globalShadowListInfo : ShadowListInfo?
}
