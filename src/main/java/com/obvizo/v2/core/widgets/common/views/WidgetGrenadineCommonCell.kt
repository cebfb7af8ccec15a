/*
 * Base view for widget cells. It inflates a shared layout holding a cell background and a content
 * area, then initUI applies a parameters object of type T. initUI stores the parameters, lets
 * subclasses find their views once, and sets the widget and cell colors and RTL. It then calls the
 * subclass hooks applyShape, applyBorder and applyShadow in that order. The manage helpers style
 * either the inner cell background or this outer view, and the stored paddings are reapplied after
 * each cell border change.
 */
package com.obvizo.v2.core.widgets.common.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import com.obvizo.gbuikit.utils.GBUiUtils
import com.obvizo.v2.R
import com.obvizo.v2.core.common.utils.ui.getPx
import com.obvizo.v2.core.common.viewgroups.GBConstraintLayout
import com.obvizo.v2.core.common.views.background.GBBackgroundViewV2
import com.obvizo.v2.core.common.views.background.data.GBBackgroundShapeInfo
import com.obvizo.v2.core.common.views.background.data.GBBorderInfo
import com.obvizo.v2.core.common.views.shadow.v2.ShadowDecorator
import com.obvizo.v2.core.common.views.shadow.v2.data.GBVirtualShadow
import com.obvizo.v2.core.common.views.shadow.v2.data.ShadowListInfo
import com.obvizo.v2.core.data.models.GBMargin
import com.obvizo.v2.core.data.models.GBPadding
import com.obvizo.v2.core.data.models.settings.GBSettingsBorder
import com.obvizo.v2.core.data.models.settings.GBSettingsShadow
import com.obvizo.v2.core.data.models.settings.GBSettingsShape
import com.obvizo.v2.core.widgets.WidgetCommonBaseUIParameters

abstract class WidgetGrenadineCommonCell<T : WidgetCommonBaseUIParameters> : GBBackgroundViewV2, ShadowDecorator {

    // To make sure the views in 'findViews' are found only once
    private var alreadyFoundViews = false

    /**
     * Both ShadowDecorator fields start null, and this class only holds them.
     */
    override var globalShadowListInfo: ShadowListInfo? = null

    override var globalVirtualShadow: GBVirtualShadow? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * Inflates with attachToRoot true, so the layout's children become children of this view and
     * findViewById can locate them. The one- and two-argument constructors delegate here with null
     * attrs and style 0.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.widget_grenadine_common_cell, this, true)
        // By default the view fills the parent's width and wraps its height. setWidgetMargins
        // later casts these MarginLayoutParams.
        layoutParams = MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        this.cellBackgroundView =
            findViewById(R.id.cell_shadow_container)
        this.cellContent = findViewById(R.id.cell_content)
        shouldDrawOnChild = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Runs on every attach, when the parent chain exists to be walked.
        applyParentsClips()
    }

    /**
     * Open for override to fix their parents's clip issues.
     */
    open fun applyParentsClips() {
        GBUiUtils.setAllParentsClips(cellBackgroundView, false)
    }

    open fun initUI(uiParameters: T) {
        this.uiParameters = uiParameters

        // The guard lets initUI run many times while findViews runs only on the first call.
        // uiParameters is already assigned when findViews runs.
        if (!alreadyFoundViews) {
            findViews()

            alreadyFoundViews = true
        }

        // A gradient is used only when it is present and enabled. A null gradient and a disabled
        // one both fall back to mWidgetBackgroundColor.
        uiParameters.mWidgetBackgroundGradient?.let {
            if (it.isEnabled()) backgroundDrawableObject = it.generateDrawable()
            else bgColor = uiParameters.mWidgetBackgroundColor
        } ?: run {
            bgColor = uiParameters.mWidgetBackgroundColor
        }

        // The outer view and the inner cell background take separate colors.
        cellBackgroundView.bgColor = uiParameters.mCellBackgroundColor
        cellContent.setIsRtl(uiParameters.mIsRtl)

        // The hooks always run after the colors, in the order shape, border, shadow.
        applyShape()
        applyBorder()
        applyShadow()
    }

    /**
     * The cast relies on layoutParams still being a MarginLayoutParams, like the one set in the
     * constructor. Any other type throws ClassCastException.
     */
    fun setWidgetMargins(left: Int, top: Int, right: Int, bottom: Int) {
        (layoutParams as MarginLayoutParams).setMargins(left, top, right, bottom)
    }

    fun setWidgetMargins(widgetMargins: GBMargin) {
        setWidgetMargins(
            widgetMargins.marginLeft, widgetMargins.marginTop,
            widgetMargins.marginRight, widgetMargins.marginBottom
        )

    }

    /**
     * Copies the stored widgetPaddings onto this view's own padding.
     */
    private fun applyWidgetPaddings() {
        setPadding(
            widgetPaddings.paddingLeft,
            widgetPaddings.paddingTop,
            widgetPaddings.paddingRight,
            widgetPaddings.paddingBottom
        )
    }

    /**
     * Stores the values before applying them, so later manageCellBorder calls reapply the same
     * paddings.
     */
    fun setWidgetPaddings(left: Int, top: Int, right: Int, bottom: Int) {
        widgetPaddings.apply {
            paddingLeft = left
            paddingTop = top
            paddingRight = right
            paddingBottom = bottom
        }
        applyWidgetPaddings()
    }

    /**
     * Copies the values into the stored instance rather than keeping the passed GBPadding object.
     */
    fun setWidgetPaddings(widgetPaddings: GBPadding) {
        setWidgetPaddings(
            widgetPaddings.paddingLeft, widgetPaddings.paddingTop,
            widgetPaddings.paddingRight, widgetPaddings.paddingBottom
        )
    }

    // Cell management
    lateinit var cellBackgroundView: GBBackgroundViewV2

    /**
     * Styles the inner cell background. Draw info is set first, then the color and a size
     * converted with getPx. An omitted borderInfo becomes a fresh GBBorderInfo.
     */
    fun manageCellBorder(
        border: GBSettingsBorder,
        borderInfo: GBBorderInfo = GBBorderInfo()
    ) {
        cellBackgroundView.setBorderDrawInfo(borderInfo)
        cellBackgroundView.borderColor = border.color
        cellBackgroundView.borderSize = border.size.getPx()

        // Puts the last stored widget paddings back on this view after the border update.
        applyWidgetPaddings()
    }

    fun manageCellShape(
        shape: GBSettingsShape,
        shapeInfo: GBBackgroundShapeInfo = GBBackgroundShapeInfo()
    ) {
        // Shape info is set before settingsShape.
        cellBackgroundView.setBackgroundShapeInfo(shapeInfo)
        cellBackgroundView.settingsShape = shape
    }

    fun manageCellShadow(shadow: GBSettingsShadow, shape: GBSettingsShape) {
        // The cell shadow is set together with the shape passed alongside it.
        cellBackgroundView.setSettingsShadow(shadow, shape)
    }
    // /Cell management

    // Widget management
    fun manageWidgetBorder(border: GBSettingsBorder, borderInfo: GBBorderInfo) {
        // Same steps as manageCellBorder, but on this outer view, with no default borderInfo and
        // no padding reapply.
        setBorderDrawInfo(borderInfo)
        borderColor = border.color
        borderSize = border.size.getPx()
    }

    fun manageWidgetShape(shape: GBSettingsShape, shapeInfo: GBBackgroundShapeInfo) {
        // Outer-view counterpart of manageCellShape, with no default shapeInfo.
        setBackgroundShapeInfo(shapeInfo)
        settingsShape = shape
    }
    // ! Widget management

    lateinit var uiParameters: T
        /**
         * Only initUI assigns this, so reading it before the first initUI call throws
         * UninitializedPropertyAccessException.
         */
        private set

    /**
     * Holds the last values given to setWidgetPaddings, so manageCellBorder can reapply them.
     */
    private val widgetPaddings = GBPadding()

    /**
     * Called once, from the first initUI call.
     */
    abstract fun findViews()
    /**
     * Called on every initUI, after the colors are set and before applyBorder.
     */
    abstract fun applyShape()
    abstract fun applyBorder()
    /**
     * Called last in each initUI.
     */
    abstract fun applyShadow()
    /**
     * Assigned in the constructor from the inflated layout. initUI passes it the RTL flag.
     */
    lateinit var cellContent: GBConstraintLayout

}
