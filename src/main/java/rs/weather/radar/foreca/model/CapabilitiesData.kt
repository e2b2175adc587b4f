/*
 * Holds the decoded capabilities reply. Every field has a default, so a missing key decodes to an
 * empty list, null or 0 instead of failing.
 */
package rs.weather.radar.foreca.model

import kotlinx.serialization.Serializable

/**
 * The radar API's capabilities: one image entry per layer id.
 */
@Serializable
class CapabilitiesData(@JvmField val images: List<ImageData> = emptyList()) {
    /**
     * A linear search: the first entry with that id wins, and null comes back when no entry
     * matches.
     */
    fun getImageData(layerId: Int): ImageData? = images.firstOrNull { it.id == layerId }
}

/**
 * A layer's time slots and the zoom levels it has tiles for.
 */
@Serializable
class ImageData(
    @JvmField val id: Int = 0,
    @JvmField val times: TimesData? = null,
    @JvmField val extent: Extent? = null
)

/**
 * The layer's time slots as ISO-8601 GMT text, oldest first, and the index of the current one.
 */
@Serializable
class TimesData(
    @JvmField val available: List<String>? = null,
    @JvmField val current: Int? = null
)

/**
 * The zoom range the layer has tiles for. Both values are 0 when the reply lacks them.
 */
@Serializable
class Extent(@JvmField val minZoom: Int = 0, @JvmField val maxZoom: Int = 0)
