/*
 * Sets up the street life for the station landscape with one street, no intersections and no
 * motorbikes. doCreatePreloadTask creates the task that supplies the sprite tree and armature
 * factories, and doStart reads them, so the preload must finish before start. doStart builds the
 * map, a projector, lanterns, four benches and two wait areas. It then registers door locations
 * taken from the landscape's house line. doSpecialEvent maps "w" to a reset that saturates the
 * wait areas, and "e" to sending a man to a bench; it posts a toast when no bench or seat is
 * available.
 */
package app.landscape.street

import app.core.Range
import app.core.RsSystemContext
import app.core.SignalCorrection
import task.Task2
import yo.lib.gl.town.bench.StreetBenchPart
import yo.lib.gl.town.lantern.Lanterns
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask
import yo.lib.gl.town.street.Intersection
import yo.lib.gl.town.street.MotorbikesController
import yo.lib.gl.town.street.Road
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetDoorLocation
import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.waitarea.WaitArea

class StreetLifeScene(path: String) : StreetLife(path) {

    /**
     * This is the scene's only road. StationLandscape reads index 0 as a Street in doInit, before
     * doStart hands it to initMap.
     */
    val streetRoads = arrayOf<Road>(
            Street(0f, 1200f, 780f, 790f)
    )
    private val emptyIntersections = arrayOf<Intersection>()
    /**
     * This is assigned in doCreatePreloadTask and read in doStart, so start must never run before
     * the preload task exists.
     */
    private lateinit var myClassicTownActorsPreloadTask:ClassicTownActorsPreloadTask

    // Every house and terminal door serves as both a gate and an entrance
    private fun addDoorLocations() {
        // This is called at the end of doStart, after initMap has received the street, so
        // streets[0] is expected to exist.
        val street = streets[0]
        val landscape: StationLandscape = landscape as StationLandscape

        val locations = arrayOf<StreetDoorLocation
                >(
                StreetDoorLocation(this, landscape.houseLine.house1.door, "house1", street, null),
                StreetDoorLocation(this, landscape.houseLine.house2.door, "house2", street, null),
                StreetDoorLocation(this, landscape.houseLine.house3.door, "house3", street, null),
                StreetDoorLocation(this, landscape.houseLine.terminal.door1, "terminal1", street, null),
                StreetDoorLocation(this, landscape.houseLine.terminal.door2, "terminal2", street, null),
                StreetDoorLocation(this, landscape.houseLine.terminal.door3, "terminal3", street, null),
                StreetDoorLocation(this, landscape.houseLine.house4.door, "house4", street, null),
                StreetDoorLocation(this, landscape.houseLine.house5.door, "house5", street, null)
        )
        // Each door becomes both a gate and an entrance, in array order, so terminal1 is the
        // fourth gate added here.
        for (i in 0 until 8) {
            val location = locations.get(i)
            addGateLocation(location)
            addEntranceLocation(location)

        }

    }


    private fun routeManToBench() {
        val benchCount = streetBenches.size
        // With no benches, the message is posted through the dispatcher rather than shown
        // directly, and no man is chosen.
        if (benchCount == 0) {
            RsSystemContext.getInstance().dispatcher.post(NoBenchesToastAction)
            return
        }

        val man = menController.randomise(6)


        // The route always starts at the gate at index 3, which is terminal1 when these door
        // locations are the only gates.
        val fromLocation: StreetDoorLocation = gateLocations[3] as StreetDoorLocation
        // The route always targets the second bench registered, which is bench2 in doStart.
        val bench = streetBenches[1]
        val toLocation = bench.randomizeEntranceLocation(man)
        // A null entrance makes the method post the no-vacant-seats toast and return before any
        // route is built.
        if (toLocation == null) {
            RsSystemContext.getInstance().dispatcher.post(VacantSeatsToastAction)
            return
        }
        val route = menController.router.buildRoute(fromLocation, toLocation)
        man.runScript(ManRouteScript(man, route))
    }

    /**
     * Only "w" and "e" are handled and return true; any other name, including null, returns false.
     */
    override fun doSpecialEvent(name: String?): Boolean {
        if (name == "w") {
            resetAndSaturate()
            return true
        } else
            if (name == "e") {
                triggerManRoute()
                return true
            } else
                return false
    }

    private fun triggerManRoute() {
        routeManToBench()
    }

    private fun resetAndSaturate() {
        // put all into initial state and saturate wait areas
        clear()
        // clear comes first, so saturation starts from the initial state.
        menController.saturateWaitAreas()
    }

    override fun doCreateMotorbikesController(): MotorbikesController? {
        // Returning null leaves this scene without motorbikes.
        return null
    }

    override fun doCreatePreloadTask(): Task2 {

        myClassicTownActorsPreloadTask = ClassicTownActorsPreloadTask(yostage)
        return myClassicTownActorsPreloadTask
    }

    override fun doStart() {
        super.myActorsSpriteTree = myClassicTownActorsPreloadTask.spriteTree
        super.myArmatureFactoryCollection = myClassicTownActorsPreloadTask.armatureFactoryCollection
        roads = streetRoads.asList()
        intersections = emptyIntersections.asList()
        // initMap receives the same arrays that were just exposed as the roads and intersections
        // lists.
        super.initMap(streetRoads, emptyIntersections);


        // Maps screen positions onto the street depth
        val projector = SignalCorrection()
        // Calibration points and scale are all multiplied by vectorScale so they track the
        // landscape's vector size.
        projector.calibrate(1163 * vectorScale, 790 * vectorScale, 1172 * vectorScale, 778 * vectorScale)
        projector.scale = 760f * vectorScale
        projector.setActive(false)
        this.projector = projector

        val landscape = landscape as StationLandscape
        // Lantern scale is the projector's value at screen y 1165 × vectorScale, divided by the
        // view's pixels per meter.
        var scale = projector.solveFor(1165f * view.vectorScale) / view.pixelsPerMeter
        var lanterns = Lanterns(4, scale, landscape.windModel)
        add(lanterns)

        val street = roads[0]
        // identityVolumeZ takes the street's z2, which is the far edge the wait areas below also
        // use.
        identityVolumeZ = (street as Street).z2

        val benchZ = 791 * vectorScale
        val seatY = 1150 * vectorScale
        // All four benches share the same z and seat y and differ only by screen x range; add puts
        // each one in the scene and addBench registers it as a bench.
        var bench = StreetBenchPart(this, street, "bench1", 170f, 2)
        bench.z = benchZ
        bench.setPseudoZ(benchZ)
        // Caps the chance of a seat being filled when the scene saturates.
        bench.seatSaturateMaxChance = 0.25f
        bench.seatScreenY = seatY
        bench.screenXRange = Range(320f * vectorScale, 340f * vectorScale)
        add(bench)
        addBench(bench)

        bench = StreetBenchPart(this, street, "bench2", 170f, 2)
        bench.z = benchZ
        bench.setPseudoZ(benchZ)
        bench.seatSaturateMaxChance = 0.25f
        bench.seatScreenY = seatY
        bench.screenXRange = Range(489f * vectorScale, 512f * vectorScale)
        add(bench)
        addBench(bench)

        bench = StreetBenchPart(this, street, "bench3", 170f, 2)
        bench.z = benchZ
        bench.setPseudoZ(benchZ)
        bench.seatSaturateMaxChance = 0.25f
        bench.seatScreenY = seatY
        bench.screenXRange = Range(592f * vectorScale, 612f * vectorScale)
        add(bench)
        addBench(bench)

        bench = StreetBenchPart(this, street, "bench4", 170f, 2)
        bench.z = benchZ
        bench.setPseudoZ(benchZ)
        bench.seatSaturateMaxChance = 0.25f
        bench.seatScreenY = seatY
        bench.screenXRange = Range(874f * vectorScale, 905f * vectorScale)
        add(bench)
        addBench(bench)

        // The two wait areas span the street's whole z range, between x 400–500 and x 660–754
        // before scaling.
        waitAreas.add(WaitArea(this, street, 400 * vectorScale, street.z1, 500 * vectorScale, street.z2))
        waitAreas.add(WaitArea(this, street, 660 * vectorScale, street.z1, 754 * vectorScale, street.z2))

        // Door locations are added last, once the street map is in place.
        addDoorLocations()

    }

}
