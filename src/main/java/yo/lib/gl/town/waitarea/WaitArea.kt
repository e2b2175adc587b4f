/*
 * Tracks men and reserved locations along the x range from x1 to x2, keeping both lists sorted by
 * x so findVacantX can place a new position inside the widest free gap. Men join through add and
 * leave through remove, which their onDisposed listener also calls when a man is disposed.
 * Locations join through reserveLocation and leave through releaseLocation. The randomize methods
 * build WaitAreaLocation objects at a vacant x, and the spawn variant also picks a random z
 * between z1 and z2. dispose unhooks every listener and empties both lists.
 */
package yo.lib.gl.town.waitarea

import kotlin.math.max
import rs.lib.gl.actor.NamedActor
import rs.lib.util.RandomUtils
import app.event.Listener
import app.sprite.RootContainer
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLife

class WaitArea(val streetLife: StreetLife, val street: Street, val x1: Float = 0f, val z1: Float = 0f, val x2: Float = 0f, val z2: Float = 0f) {
    @JvmField var maxSaturation = 2.5f
    private val men = ArrayList<Man>()
    private val reservedLocations = ArrayList<WaitAreaLocation>()
    private val pinStart: RootContainer
    private val pinEnd: RootContainer
    /**
     * Removes a disposed man so findVacantX never measures gaps against him; the event's actor
     * must be a Man or the cast throws.
     */
    private val onManDisposed = Listener<NamedActor> { event: NamedActor? ->
        checkNotNull(event)
        val man = event.actor as Man
        this@WaitArea.remove(man)
    }

    init {
        pinStart = createPin(0x328FE1)
        pinEnd = createPin(0x328FE1)
    }

    /**
     * Inserts after the last man with a smaller x, which in a sorted list is the count of smaller
     * values; for xs 1, 3, 5 and a new x of 4 the index is 2, and ties go before existing equal
     * values.
     */
    private fun addXSorted(man: Man) {
        var index = 0
        var i = 0
        for (m in men) {
            if (m.x < man.x) {
                index = i + 1
            }
            i++
        }
        men.add(index, man)
    }

    private fun createPin(color: Int): RootContainer {
        val vectorScale = streetLife.vectorScale
        val pin = RootContainer()
        pin.color = color
        pin.setSize(4 * vectorScale, 8 * vectorScale)
        pin.pivotX = pin.width / 2
        pin.pivotY = pin.height
        return pin
    }

    private fun detachMan(man: Man) {
        man.onDisposed.remove(onManDisposed)
    }

    /**
     * Merge-walks the two sorted lists in ascending x, taking the smaller head each step, and
     * measures each gap from the previous entity, starting at x1.
     */
    private fun findVacantX(): Float {
        var leftX = x1
        var bestGapSize = 0f
        var bestGapLeftX = leftX
        var nextMen: Man? = null
        var nextReservation: WaitAreaLocation? = null
        var menIterator = men.iterator()
        var reservationIterator = reservedLocations.iterator()
        var max = 1000
        while (nextMen != null || nextReservation != null || menIterator.hasNext() || reservationIterator.hasNext()) {
            // Stops the loop with an IllegalStateException once the 1000-step limit is reached.
            check(--max != 0)

            // calculate gap to the nearest entity in the X direction
            if (nextMen == null && menIterator.hasNext()) {
                nextMen = menIterator.next()
            }

            if (nextReservation == null && reservationIterator.hasNext()) {
                nextReservation = reservationIterator.next()
            }

            val newX: Float
            if (nextMen != null) {
                if (nextReservation != null) {
                    if (nextMen.x < nextReservation.x) {
                        newX = nextMen.x
                        nextMen = null
                    } else {
                        newX = nextReservation.x
                        nextReservation = null
                    }
                } else {
                    newX = nextMen.x
                    nextMen = null
                }
            } else {
                checkNotNull(nextReservation)
                newX = nextReservation.x
                nextReservation = null
            }

            // With x1 0, x2 100, a man at 20 and a reservation at 70, the gaps are 20 and 50, then
            // 30 on the right, so the best gap starts at 20 and is 50 wide.
            val gapSize = newX - leftX
            if (gapSize > bestGapSize) {
                bestGapSize = gapSize
                bestGapLeftX = leftX
            }
            leftX = newX
        }

        // check area outside of all entities
        val rightGapSize = x2 - leftX
        if (rightGapSize > bestGapSize) {
            bestGapSize = rightGapSize
            bestGapLeftX = leftX
        }

        // The margin is scaled by the projector at z1. If the gap is narrower than two margins,
        // the random term is zero and the result is exactly bestGapLeftX plus minMargin.
        val minMargin = 13.65f * streetLife.projector.scaleFor(z1)
        return (bestGapLeftX + minMargin + Math.random() * max(0f, bestGapSize - 2f * minMargin)).toFloat()
    }

    fun add(newMan: Man) {
        addXSorted(newMan)
        newMan.onDisposed.add(onManDisposed)
    }

    fun dispose() {
        val stage = streetLife.contentContainer
        for (man in men) {
            detachMan(man)
        }
        men.clear()
        reservedLocations.clear()
    }

    fun randomizeEntranceLocation(): WaitAreaLocation {
        val loc = WaitAreaLocation(this)
        loc.x = findVacantX()
        return loc
    }

    fun randomizeSpawnLocation(): WaitAreaLocation {
        val loc = WaitAreaLocation(this)
        loc.x = findVacantX()
        loc.z = RandomUtils.randomFloatBetween(z1, z2)
        return loc
    }

    fun releaseLocation(location: WaitAreaLocation) {
        reservedLocations.remove(location)
    }

    fun remove(man: Man) {
        detachMan(man)
        men.remove(man)
    }

    /**
     * Uses the same sorted insertion as addXSorted, because findVacantX needs reservations ordered
     * by x.
     */
    fun reserveLocation(newLocation: WaitAreaLocation) {
        var index = 0
        var i = 0
        for (location in reservedLocations) {
            if (location.x < newLocation.x) {
                index = i + 1
            }
            i++
        }
        reservedLocations.add(index, newLocation)
    }
}
