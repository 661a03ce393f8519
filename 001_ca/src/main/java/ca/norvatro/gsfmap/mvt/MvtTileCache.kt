/*
 * Caches parsed vector tiles by tile position and evicts the least recently used ones beyond a
 * weighted size limit.
 */
package ca.norvatro.gsfmap.mvt

import android.util.LruCache
import vector_tile.VectorTile

class MvtTileCache: LruCache<VectorTilePosition, VectorTile.Tile>(32000000)
{
    override fun sizeOf(key: VectorTilePosition, value: VectorTile.Tile): Int {
        // Each tile weighs four times its serialized byte count, so the 32,000,000 limit holds
        // about 8 MB of serialized data.
        return 4 * value.serializedSize;
    }
}
