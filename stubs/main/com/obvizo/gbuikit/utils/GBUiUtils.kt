// Stand-in for the UI kit's GBUiUtils, a separate library that no registry serves: only the member
// this app calls.
package com.obvizo.gbuikit.utils

import android.view.View
import android.view.ViewGroup

object GBUiUtils {

    /**
     * Sets clipChildren and clipToPadding on every parent of the view.
     */
    @JvmStatic
    fun setAllParentsClips(view: View, enabled: Boolean) {
        var parent = view.parent
        while (parent is ViewGroup) {
            parent.clipChildren = enabled
            parent.clipToPadding = enabled
            parent = parent.parent
        }
    }
}
