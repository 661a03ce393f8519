/*
 * Adds to MapDraw a finish step that turns the points collected so far into a polyline or polygon
 * capture result. It returns null when there are too few points for the requested shape.
 */
package ca.norvatro.gsfmap

import ca.norvatro.gsfmap.capture.Capture
import ca.norvatro.gsfmap.capture.CaptureResult

import org.mapsforge.map.android.view.MapView

/**
 * Touch overlay for display of features while drawing
 *
 */
class FeatureDraw(mapView: MapView)
: MapDraw(mapView)
{

    /**************************************************************************/
    /**  Finish                                                               */
    /**************************************************************************/

    fun finish( captureType: Capture.CaptureType ): CaptureResult?
    {
        // The when is used as a value without an else, so it covers every CaptureType. For
        // example, two collected points give a polyline result, but a polygon request gets null
        // because it needs at least three.
        return when(captureType)
        {
            Capture.CaptureType.Polyline ->
            {
                if(points.size < 2)
                    null
                else
                    Capture.capturePolyline(points)
            }
            Capture.CaptureType.Polygon ->
            {
                if(points.size < 3)
                    null
                else
                    Capture.capturePolygon(points)
            }
        }
    }
}
