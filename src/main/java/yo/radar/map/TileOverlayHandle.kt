/*
 * Wraps a Google Maps TileOverlay as the app's TileOverlay2, passing removal, tile cache clearing
 * and visibility reads and writes straight to it.
 */
package yo.radar.map

import com.google.android.gms.maps.model.TileOverlay
import map.model.tile.TileOverlay2

class TileOverlayHandle(private val tileOverlay: TileOverlay) : TileOverlay2 {
   override fun remove() {
      tileOverlay.remove()
   }

   override fun clearTileCache() {
      tileOverlay.clearTileCache()
   }

   override fun isVisible(): Boolean {
      return tileOverlay.isVisible
   }


   override fun setVisible(visible: Boolean) {
      tileOverlay.isVisible = visible
   }
}
