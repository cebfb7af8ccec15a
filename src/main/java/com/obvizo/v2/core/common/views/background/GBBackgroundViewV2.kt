/*
 * Draws a rounded background behind a FrameLayout's children in three passes over one outline. An
 * optional shadow ring is drawn outside the outline, then the fill, then an optional border; the
 * fill and the border are clipped to the outline. The outline follows the first child's bounds or
 * the view's own bounds. It takes its radius from a GBSettingsShape and rounds only the corners
 * that GBBackgroundShapeInfo allows. Every property is delegated, so each assignment redraws the
 * view.
 */
package com.obvizo.v2.core.common.views.background

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout
import com.obvizo.v2.core.common.utils.ui.getPx
import com.obvizo.v2.core.common.views.background.data.GBBackgroundShapeInfo
import com.obvizo.v2.core.common.views.background.data.GBBorderInfo
import com.obvizo.v2.core.data.models.settings.GBSettingsShadow
import com.obvizo.v2.core.data.models.settings.GBSettingsShape
import kotlin.properties.Delegates

/**
 * Draws behind its children a background inside a rounded outline: the shadow around it, the fill
 * (bgColor, or backgroundDrawableObject when set) and the border inside it.
 */
open class GBBackgroundViewV2 : FrameLayout {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * ViewGroups skip onDraw by default, so drawing has to be switched on here. The shorter
     * constructors all end in this one.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setWillNotDraw(false)
    }

    /**
     * Each assignment calls invalidate, even when the new value equals the old one.
     */
    private fun <T> redrawing(initial: T) = Delegates.observable(initial) { _, _, _ -> invalidate() }

    var bgColor by redrawing(Color.TRANSPARENT)
    var backgroundDrawableObject by redrawing<Drawable?>(null)
    var settingsShape by redrawing<GBSettingsShape?>(null)
    var borderColor by redrawing(Color.TRANSPARENT)

    /** In px. */
    var borderSize by redrawing(0)

    /** When true the drawing follows the bounds of the first child instead of this view's. */
    var shouldDrawOnChild by redrawing(true)

    private var shapeInfo by redrawing(GBBackgroundShapeInfo())
    private var borderInfo by redrawing(GBBorderInfo())
    private var settingsShadow by redrawing<GBSettingsShadow?>(null)
    private var shadowShape by redrawing<GBSettingsShape?>(null)

    /**
     * One paint serves all three passes, so each pass sets its own style and color.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setBackgroundShapeInfo(shapeInfo: GBBackgroundShapeInfo) {
        this.shapeInfo = shapeInfo
    }

    fun setBorderDrawInfo(borderInfo: GBBorderInfo) {
        this.borderInfo = borderInfo
    }

    fun setSettingsShadow(shadow: GBSettingsShadow, shape: GBSettingsShape) {
        settingsShadow = shadow
        shadowShape = shape
    }

    /**
     * The radius is the corner radius converted from dp plus grow, and the rect grows by grow on
     * every side. radii holds x and y pairs clockwise from the top left, as addRoundRect expects.
     * Example: cornerRadius 8 at density 2 with grow 6 gives a 22 px radius on the allowed corners
     * and 0 on the others. A null shape still rounds the corners with radius grow.
     */
    private fun outline(bounds: RectF, shape: GBSettingsShape?, grow: Float = 0f): Path {
        val r = (shape?.cornerRadius ?: 0).getPx() + grow
        val corners = with(shapeInfo) { listOf(topLeft, topRight, bottomRight, bottomLeft) }
        val radii = corners.flatMap { rounded -> List(2) { if (rounded) r else 0f } }.toFloatArray()
        val rect = RectF(bounds).apply { inset(-grow, -grow) }
        return Path().apply { addRoundRect(rect, radii, Path.Direction.CW) }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The child's bounds are in this view's coordinates, which match the canvas. With no
        // child, the whole view is used.
        val child = if (shouldDrawOnChild && childCount > 0) getChildAt(0) else null
        val bounds = child?.run { RectF(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat()) }
            ?: RectF(0f, 0f, width.toFloat(), height.toFloat())
        val path = outline(bounds, settingsShape)

        // Clipping out the outline leaves the grown shadow outline visible only as a ring, size dp
        // wide, outside the background.
        settingsShadow?.takeIf { it.size > 0 }?.let {
            canvas.save()
            canvas.clipOutPath(path)
            paint.style = Paint.Style.FILL
            paint.color = it.color
            canvas.drawPath(outline(bounds, shadowShape, it.size.getPx().toFloat()), paint)
            canvas.restore()
        }

        canvas.save()
        canvas.clipPath(path)
        // A drawable takes the place of bgColor and is fitted to the outline bounds on each draw.
        backgroundDrawableObject?.let {
            it.setBounds(bounds.left.toInt(), bounds.top.toInt(), bounds.right.toInt(), bounds.bottom.toInt())
            it.draw(canvas)
        } ?: run {
            paint.style = Paint.Style.FILL
            paint.color = bgColor
            canvas.drawPath(path, paint)
        }
        if (borderSize > 0) {
            // The stroke is centred on the outline, so only its inner half shows inside the clip.
            val size = borderSize.toFloat()
            with(borderInfo) {
                // Each side turned off clips out a strip borderSize px wide along that side, which
                // hides the stroke there. The fill is already drawn, so it is unaffected.
                if (!left) canvas.clipOutRect(bounds.left, bounds.top, bounds.left + size, bounds.bottom)
                if (!top) canvas.clipOutRect(bounds.left, bounds.top, bounds.right, bounds.top + size)
                if (!right) canvas.clipOutRect(bounds.right - size, bounds.top, bounds.right, bounds.bottom)
                if (!bottom) canvas.clipOutRect(bounds.left, bounds.bottom - size, bounds.right, bounds.bottom)
            }
            paint.style = Paint.Style.STROKE
            // Example: a borderSize of 3 draws a 6 px stroke, of which 3 px show.
            paint.strokeWidth = size * 2
            paint.color = borderColor
            canvas.drawPath(path, paint)
        }
        canvas.restore()
    }
}
