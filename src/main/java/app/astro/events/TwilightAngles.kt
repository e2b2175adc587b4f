/*
 * Maps rise/set and twilight event ids to the sine of their altitude angles, building the table on
 * the first getSinAngle call and reading from it afterward.
 */
package app.astro.events

import kotlin.math.sin

object TwilightAngles {
    // Sine of the altitude angle (in degrees before conversion) for each event id
    private val sinAngles: MutableMap<String,Double> = hashMapOf ()
    /**
     * Set right after fillSinAngles runs, so later calls skip rebuilding the table.
     */
    private var initialized: Boolean = false

    private fun fillSinAngles () {
        val data = hashMapOf (
            Pair("sunRiseSet",          -0.8333333333333334),
            Pair("moonRiseSet",          0.13333333333333333),
            Pair("civilianTwilight",    -6.0),
            Pair("nauticalTwilight",   -12.0),
            Pair("humanDark",            2.0),
            Pair("astronomicalTwilight",-18.0)
        )
        for (k in data.keys) {
            val v: Double = data[k] as Double
            sinAngles[k] = sin(RadianConverter.INSTANCE.toRadians(v))
        }
    }

    @JvmStatic
    fun getSinAngle (eventId: String): Double {
        if (!initialized) {
            fillSinAngles()
            initialized = true
        }
        val v = sinAngles[eventId]
        // An id missing from the table, such as a misspelled one, raises a RuntimeException rather
        // than returning a default.
        if (v == null) throw RuntimeException("value is null, eventId=$eventId")
        else return v
    }

}
