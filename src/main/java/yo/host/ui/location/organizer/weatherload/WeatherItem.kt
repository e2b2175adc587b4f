package yo.host.ui.location.organizer.weatherload

/**
 * A location's current weather as the search panel lists it: the temperature text, the weather
 * icon's drawable id, and whether the weather is up to date.
 */
data class WeatherItem(val temp: String, val iconId: Int, val isUpdated: Boolean)
