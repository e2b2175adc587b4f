/*
 * Adapts the app's tile source to the Google Maps TileProvider interface, waiting on a coroutine
 * in the controller's main-dispatcher scope for each tile's bytes.
 */
package yo.radar.map

import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import app.settings.TileSizes
import map.model.tile.TileOverlayOptions2

class CoroutineTileProvider(
   private val controller: GoogleMapController,
   private val tileOverlayOptions: TileOverlayOptions2
) :
   TileProvider {
   override fun getTile(x: Int, y: Int, zoom: Int): Tile {
      // Blocks the calling thread until the tile bytes are loaded in the controller's scope
      return runBlocking {
         controller
            .scope
            .async {
               // Both sides of the tile are TILE_SIZE, and the bytes come from the overlay's
               // provider for the same x, y and zoom.
               Tile(
                  TileSizes.TILE_SIZE,
                  TileSizes.TILE_SIZE,
                  tileOverlayOptions.provider.getTile(x, y, zoom)
               )
            }
            .await()
      }
   }
}
