/*
 * Tests WidgetGrenadineCommonCell through TestCell, a minimal subclass that counts findViews calls
 * and applies a fixed shape, border and shadow. The tests check that initUI chooses between a
 * gradient and a plain widget color and applies the cell color. They check that margins and
 * paddings land on the layout params and the padding. They also check that an attached cell
 * renders shadow, border and fill at the expected pixels.
 */
package com.obvizo.v2.core.widgets.common.views

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.widget.FrameLayout
import com.obvizo.v2.core.data.models.GBMargin
import com.obvizo.v2.core.data.models.GBPadding
import com.obvizo.v2.core.data.models.settings.GBSettingsBorder
import com.obvizo.v2.core.data.models.settings.GBSettingsGradient
import com.obvizo.v2.core.data.models.settings.GBSettingsShadow
import com.obvizo.v2.core.data.models.settings.GBSettingsShape
import com.obvizo.v2.core.widgets.WidgetCommonBaseUIParameters
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * A widget's cell as a widget writes one: its own views and the three apply steps.
 */
class TestCell(context: Context) : WidgetGrenadineCommonCell<WidgetCommonBaseUIParameters>(context) {
    /**
     * Lets the test check that repeated initUI calls run findViews only once.
     */
    var foundViews = 0

    override fun findViews() {
        foundViews++
    }

    /**
     * Square corners, a red 2 dp border and a blue 4 dp shadow; the pixel test reads these colors.
     */
    override fun applyShape() = manageCellShape(GBSettingsShape(0))
    override fun applyBorder() = manageCellBorder(GBSettingsBorder(Color.RED, 2))
    override fun applyShadow() = manageCellShadow(GBSettingsShadow(Color.BLUE, 4), GBSettingsShape(0))
}

@RunWith(RobolectricTestRunner::class)
class WidgetGrenadineCommonCellTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh cell.
     */
    private val cell = TestCell(RuntimeEnvironment.getApplication())

    /**
     * Every call sets a white widget color, a green cell color and right-to-left layout.
     */
    private fun parameters(gradient: GBSettingsGradient?) = WidgetCommonBaseUIParameters().apply {
        mWidgetBackgroundGradient = gradient
        mWidgetBackgroundColor = Color.WHITE
        mCellBackgroundColor = Color.GREEN
        mIsRtl = true
    }

    @Test
    fun initUIAppliesTheWidgetAndCellColorsOnceFoundViews() {
        assertSame(cell.cellContent.parent, cell.cellBackgroundView)
        assertEquals(MarginLayoutParams::class.java, cell.layoutParams.javaClass)

        val colors = intArrayOf(Color.RED, Color.BLUE)
        cell.initUI(parameters(GBSettingsGradient(true, colors)))
        // An enabled gradient becomes the cell's background drawable with the same colors.
        assertArrayEquals(colors, (cell.backgroundDrawableObject as GradientDrawable).colors)
        assertEquals(Color.GREEN, cell.cellBackgroundView.bgColor)

        val fresh = TestCell(RuntimeEnvironment.getApplication())
        // A disabled gradient and a null one both leave no drawable and the white widget color.
        fresh.initUI(parameters(GBSettingsGradient(false, colors)))
        fresh.initUI(parameters(null))
        assertNull(fresh.backgroundDrawableObject)
        assertEquals(Color.WHITE, fresh.bgColor)
        assertEquals(1, fresh.foundViews)
    }

    @Test
    fun marginsAndPaddingsInBothFormsAndTheBorderKeepsThePaddings() {
        cell.setWidgetMargins(GBMargin(1, 2, 3, 4))
        val margins = cell.layoutParams as MarginLayoutParams
        assertEquals(listOf(1, 2, 3, 4), listOf(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin))

        cell.setWidgetPaddings(GBPadding(5, 6, 7, 8))
        // The paddings are zeroed by hand, and the border step is expected to restore the widget
        // paddings.
        cell.setPadding(0, 0, 0, 0)
        cell.manageCellBorder(GBSettingsBorder(Color.RED, 2))
        assertEquals(listOf(5, 6, 7, 8), listOf(cell.paddingLeft, cell.paddingTop, cell.paddingRight, cell.paddingBottom))
    }

    /**
     * Native graphics mode makes the Canvas draw real pixels that getPixel can read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun attachedRtlCellDrawsItsShadowBorderAndFill() {
        val root = FrameLayout(RuntimeEnvironment.getApplication())
        root.addView(cell)
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(root)
        // Once the cell is attached, neither the cell nor its parent is expected to clip, so the
        // shadow can draw outside the content.
        assertFalse(cell.clipChildren)
        assertFalse(root.clipToPadding)

        cell.initUI(parameters(null))
        // With 20 px on each side and the content's 60 px minimum height, the content spans rows
        // 20 to 80 of the 100 px cell.
        cell.setWidgetPaddings(20, 20, 20, 20)
        cell.cellContent.minHeight = 60
        cell.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        cell.layout(0, 0, 200, 100)
        assertEquals(View.LAYOUT_DIRECTION_RTL, cell.cellContent.layoutDirection)
        val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        cell.draw(Canvas(bitmap))

        // Row 10 lies in the padding beyond the shadow, so it shows the white widget color. Row 18
        // falls in the shadow band just above the content. Row 21 is inside the border, and row 50
        // is the green cell fill.
        assertEquals(Color.WHITE, bitmap.getPixel(100, 10))
        assertEquals(Color.BLUE, bitmap.getPixel(100, 18))
        assertEquals(Color.RED, bitmap.getPixel(100, 21))
        assertEquals(Color.GREEN, bitmap.getPixel(100, 50))
    }
}
