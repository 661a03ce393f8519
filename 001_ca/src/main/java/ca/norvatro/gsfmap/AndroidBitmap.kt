/*
 * Wraps a native Android bitmap of a given width, height and pixel format in the mapsforge bitmap
 * type. It allocates the bitmap when constructed and releases it in destroyBitmap.
 */
package ca.norvatro.gsfmap

import android.graphics.Bitmap

class AndroidBitmap
(
    width: Int,
    height: Int,
    config: Bitmap.Config
)
: org.mapsforge.map.android.graphics.AndroidBitmap()
{
    /********************************************************************************/
    /**  Create base bitmap                                                        **/
    /********************************************************************************/

    init
    {
        // Fills the inherited bitmap field from the constructor arguments, so the wrapper holds a
        // bitmap as soon as it is built.
        bitmap = org.mapsforge.map.android.graphics.AndroidBitmap.createAndroidBitmap(width, height, config)
    }

    /********************************************************************************/
    /**  Cleanup                                                                   **/
    /********************************************************************************/

    override fun destroyBitmap()
    {
        // The first call recycles the bitmap and clears the field, so this check makes any later
        // call do nothing.
        if (bitmap != null)
        {
            bitmap.recycle()
            bitmap = null
        }
    }
}
