/*
 * Puts a Google Maps SupportMapFragment behind the GoogleMapApi interface and converts between
 * Google's coordinate types and the app's LatLng2 family. Calls must come in order:
 * attachMapFragment creates the fragment, then loadMap waits for the GoogleMap, stores it, sets
 * mapReady and sends true on the ready signal. Nearly every other method reads the lateinit map,
 * so callers should wait for observeReady before using them. Each tile overlay gets a
 * CoroutineTileProvider that loads its tiles in this controller's coroutine scope.
 */
package yo.radar.map

import android.app.Activity
import android.graphics.Point
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.TileOverlayOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import app.event.Listener
import app.event.Signal
import map.model.CameraPosition2
import map.model.GoogleMapApi
import map.model.LatLng2
import map.model.LatLngBounds2
import map.model.MarkerOptions2
import map.model.UiSettings2
import map.model.VisibleRegion2
import map.model.tile.TileOverlay2
import map.model.tile.TileOverlayOptions2
import rs.lib.view.map.projection.MapProjection

class GoogleMapController(private val activity: Activity) : GoogleMapApi {
   /**
    * Set by attachMapFragment and read by loadMap, so calling loadMap first throws
    * UninitializedPropertyAccessException.
    */
   private lateinit var mapFragment: SupportMapFragment

   /**
    * Assigned only in the getMapAsync callback, so any method that touches it before then throws.
    */
   private lateinit var map: GoogleMap

   /**
    * Lets dispose tell whether map has been assigned, because reading an unset lateinit would
    * throw.
    */
   private var mapReady = false
   /**
    * Tile loads started by CoroutineTileProvider run on the main thread through this scope.
    */
   internal val scope = CoroutineScope(Dispatchers.Main)

   /**
    * Built on first use, and each setter writes to map.uiSettings at call time, so it works only
    * after the map is loaded.
    */
   private val settings: UiSettings2 by lazy {
      object : UiSettings2 {
         override fun setRotateGesturesEnabled(enabled: Boolean) {
            map.uiSettings.isRotateGesturesEnabled = enabled
         }

         override fun setZoomControlsEnabled(enabled: Boolean) {
            map.uiSettings.isZoomControlsEnabled = enabled
         }
      }
   }

   override fun getUiSettings(): UiSettings2 = settings

   /**
    * In this class the only send is true, from loadMap.
    */
   private val mapReadyState: Signal<Boolean> = Signal()

   /**
    * Any result code other than SUCCESS gives false.
    */
   override fun isAvailable(): Boolean =
      GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS

   override fun attachMapFragment(containerId: Int) {
      // The cast throws ClassCastException if the activity is not an AppCompatActivity.
      val supportFragmentManager = (activity as AppCompatActivity).supportFragmentManager
      val mapFragment = SupportMapFragment()
      // Replace drops any fragment already in the container. commit is asynchronous, so the
      // fragment is not attached right away.
      supportFragmentManager.beginTransaction().replace(containerId, mapFragment).commit()
      this.mapFragment = mapFragment
   }

   /**
    * Removes the camera listener set by setOnCameraChangeListener and clears the map's overlays
    * and markers. Before the map is ready it does nothing.
    */
   override fun dispose() {
      if (mapReady) {
         map.setOnCameraMoveListener(null)
         map.clear()
      }
   }

   override fun observeReady(): Signal<Boolean> {
      return mapReadyState
   }

   /**
    * Each call reads map.projection afresh, so results follow the current camera, not the camera
    * at creation time.
    */
   fun createProjector(): MapProjection {
      return object : MapProjection {
         override fun fromScreenLocation(screenLocation: Point): LatLng2 {
            val fromScreenLocation = map.projection.fromScreenLocation(screenLocation)
            return CoordinateConverter.fromGoogleLatLng(fromScreenLocation)
         }

         override fun toScreenLocation(location: LatLng2): Point {
            val toScreenLocation = map.projection.toScreenLocation(CoordinateConverter.toGoogleLatLng(location))
            return toScreenLocation
         }
      }
   }

   /**
    * The target goes through the converter, and the zoom is passed as Google's float.
    */
   override fun getCameraPosition(): CameraPosition2 {
         val googleCamera = map.cameraPosition
         return CameraPosition2(
            run {
               val target =
                  googleCamera.target ?: throw Error("Target null")
               CoordinateConverter.fromGoogleLatLng(target)
            },
            googleCamera.zoom
         )
      }

   override fun getMaxZoomLevel(): Float = map.maxZoomLevel

   override fun getMinZoomLevel(): Float = map.minZoomLevel

   /**
    * The four corners are passed by position in the order far right, near right, near left, far
    * left, after the bounds.
    */
   override fun getVisibleRegion(): VisibleRegion2 {
         val projection = map.projection

         val googleVisibleRegion = projection.visibleRegion
         with(googleVisibleRegion) {
            return VisibleRegion2(
               CoordinateConverter.fromGoogleBounds(latLngBounds),
               CoordinateConverter.fromGoogleLatLng(farRight),
               CoordinateConverter.fromGoogleLatLng(nearRight),
               CoordinateConverter.fromGoogleLatLng(nearLeft),
               CoordinateConverter.fromGoogleLatLng(farLeft)
            )
         }
      }

   /**
    * The whole-number zoom is widened, for example 12 becomes 12.0f.
    */
   override fun setMaxZoomPreference(maxZoom: Int) {
      map.setMaxZoomPreference(maxZoom.toFloat())
   }

   override fun showAvailabilityErrorDialog() {
      val googleServiceAvailability = GoogleApiAvailability.getInstance()
      val resultCode = googleServiceAvailability.isGooglePlayServicesAvailable(activity)
      googleServiceAvailability.showErrorDialogFragment(activity, resultCode, 11)
   }

   override fun setMinZoomPreference(minZoom: Int) {
      map.setMinZoomPreference(minZoom.toFloat())
   }

   /**
    * The callback runs later, so map is unset until observeReady sends true.
    */
   override fun loadMap() {
      mapFragment.getMapAsync { map ->
         this.map = map
         mapReady = true
         mapReadyState.dispatch(true)
      }
   }

   /**
    * Visibility and transparency are copied once here, and later changes go through the returned
    * handle.
    */
   override fun addTileOverlay(tileOverlayOptions: TileOverlayOptions2): TileOverlay2 {
      val options = TileOverlayOptions()
      options.visible(tileOverlayOptions.isVisible())
      options.transparency(tileOverlayOptions.transparency)
      options.tileProvider(CoroutineTileProvider(this, tileOverlayOptions))
      val tileOverlay = map.addTileOverlay(options)
      return TileOverlayHandle(tileOverlay)
   }

   /**
    * Builds an absolute camera position, not a relative move, with an integer zoom turned into a
    * float.
    */
   override fun moveCamera(target: LatLng2, zoom: Int) {
      val update = CameraUpdateFactory.newCameraPosition(
         CameraPosition.Builder()
            .target(CoordinateConverter.toGoogleLatLng(target))
            .zoom(zoom.toFloat()).build()
      )
      map.moveCamera(update)
   }

   override fun setMapStyle(styleResId: Int) {
      // Reads a JSON map style from the given raw resource.
      val options = MapStyleOptions.loadRawResourceStyle(activity, styleResId)
      map.setMapStyle(options)
   }

   override fun addMarker(markerOptions: MarkerOptions2) {
      val bitmapDescriptor = BitmapDescriptorFactory.fromResource(markerOptions.iconResId)
      val options = MarkerOptions()
      // Every marker gets opacity 0.9 whatever the options say.
      options.alpha(0.9f)
      options.position(CoordinateConverter.toGoogleLatLng(markerOptions.position))
      options.icon(bitmapDescriptor)
      map.addMarker(options)
   }

   /**
    * Replaces any earlier listener. Each camera move sends a new CameraPosition2, which throws if
    * the target is null.
    */
   override fun setOnCameraChangeListener(listener: Listener<CameraPosition2>) {
      map.setOnCameraMoveListener(object : GoogleMap.OnCameraMoveListener {
         override fun onCameraMove() {
            listener.onEvent(getCameraPosition())
         }
      })
   }

   /**
    * Named companion, so other classes call GoogleMapController.CoordinateConverter or just
    * CoordinateConverter, as this file does. It copies latitude and longitude field by field.
    */
   companion object CoordinateConverter {
      fun toGoogleLatLng(latLng: LatLng2): LatLng {
         return LatLng(latLng.latitude, latLng.longitude)
      }

      fun fromGoogleLatLng(latLng: LatLng): LatLng2 {
         return LatLng2(latLng.latitude, latLng.longitude)
      }

      /**
       * Southwest goes in the first position and northeast in the second.
       */
      fun fromGoogleBounds(latLngBounds: LatLngBounds): LatLngBounds2 {
         return LatLngBounds2(
            run {
               val southwest = latLngBounds.southwest
               fromGoogleLatLng(southwest)
            },
            run {
               val northeast = latLngBounds.northeast
               fromGoogleLatLng(northeast)
            }
         )
      }
   }
}
