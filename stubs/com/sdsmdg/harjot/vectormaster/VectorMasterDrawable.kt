// Stand-in for VectorMaster's VectorMasterDrawable (com.sdsmdg.harjot:vectormaster, not served by any registry):
// reads a vector drawable's named paths, lets the caller change their colours and widths, and draws them
// scaled from the viewport to the drawable's bounds. androidx core's PathParser turns the path data into Paths.
package com.sdsmdg.harjot.vectormaster

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.core.graphics.PathParser
import org.xmlpull.v1.XmlPullParser

/**
 * Parses the vector XML resource's viewport and its paths once in init. Each path is then drawn
 * filled and, if it has a visible stroke, outlined, scaled from the viewport to the bounds with
 * the caller's offset and scale. Unlike VectorMaster, which also models groups and clip paths,
 * this stub reads only vector and path tags, so group transforms and clip paths are left out.
 */
class VectorMasterDrawable(context: Context, resID: Int) : Drawable() {
    class PathModel(val name: String?, val path: Path) {
        var fillColor: Int = Color.TRANSPARENT
        var fillAlpha: Float = 1f
        var strokeColor: Int = Color.TRANSPARENT
        var strokeWidth: Float = 0f
    }

    private val _paths = mutableListOf<PathModel>()
    private var _viewportWidth = 24f
    private var _viewportHeight = 24f
    private var _offsetX = 0f
    private var _offsetY = 0f
    private var _scaleX = 1f
    private var _scaleY = 1f
    private val _paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        val ns = "http://schemas.android.com/apk/res/android"
        context.resources.getXml(resID).use { parser ->
            fun color(name: String): Int? {
                val value = parser.getAttributeValue(ns, name) ?: return null
                return if (value.startsWith("#")) Color.parseColor(value) else parser.getAttributeIntValue(ns, name, 0)
            }
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name) {
                    "vector" -> {
                        _viewportWidth = parser.getAttributeFloatValue(ns, "viewportWidth", 24f)
                        _viewportHeight = parser.getAttributeFloatValue(ns, "viewportHeight", 24f)
                    }
                    "path" -> {
                        val data = parser.getAttributeValue(ns, "pathData") ?: continue
                        val model = PathModel(parser.getAttributeValue(ns, "name"), PathParser.createPathFromPathData(data))
                        color("fillColor")?.let { model.fillColor = it }
                        color("strokeColor")?.let { model.strokeColor = it }
                        model.fillAlpha = parser.getAttributeFloatValue(ns, "fillAlpha", 1f)
                        model.strokeWidth = parser.getAttributeFloatValue(ns, "strokeWidth", 0f)
                        _paths += model
                    }
                }
            }
        }
    }

    fun getPathModelByName(name: String): PathModel =
        _paths.firstOrNull { it.name == name } ?: throw IllegalArgumentException("No path named $name")

    fun setOffsetX(offsetX: Float) { _offsetX = offsetX; invalidateSelf() }
    fun setOffsetY(offsetY: Float) { _offsetY = offsetY; invalidateSelf() }
    fun setScaleX(scaleX: Float) { _scaleX = scaleX; invalidateSelf() }
    fun setScaleY(scaleY: Float) { _scaleY = scaleY; invalidateSelf() }

    override fun draw(canvas: Canvas) {
        val sx = bounds.width() / _viewportWidth * _scaleX
        val sy = bounds.height() / _viewportHeight * _scaleY
        canvas.save()
        canvas.translate(bounds.left + _offsetX, bounds.top + _offsetY)
        canvas.scale(sx, sy)
        for (model in _paths) {
            _paint.style = Paint.Style.FILL
            _paint.color = model.fillColor
            _paint.alpha = (Color.alpha(model.fillColor) * model.fillAlpha).toInt()
            canvas.drawPath(model.path, _paint)
            if (model.strokeWidth > 0f && Color.alpha(model.strokeColor) > 0) {
                _paint.style = Paint.Style.STROKE
                _paint.color = model.strokeColor
                // The width is in bitmap pixels, so it is undone from the viewport scale.
                _paint.strokeWidth = model.strokeWidth / minOf(sx, sy)
                canvas.drawPath(model.path, _paint)
            }
        }
        canvas.restore()
    }

    override fun setAlpha(alpha: Int) { _paint.alpha = alpha }

    override fun setColorFilter(colorFilter: ColorFilter?) { _paint.colorFilter = colorFilter }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
