/*
 * Builds the station street landscape from a wind model, a parallax LandscapeView, a sky part and
 * a land part. The land part holds a spring season book with the street life scene, birds,
 * airplanes, balloons, static scenery, a train, wind turbines and mountains. doInit publishes
 * streetLife, houseLine and windModel. StreetLifeScene later reads these by casting its landscape
 * to StationLandscape. doContentPlay and doDispose pass play state and disposal on to the wind
 * model, so both rely on doInit having run first.
 */
package app.landscape.street

import app.core.Range
import yo.lib.gl.stage.landscape.LandPart
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.landscape.parts.BirdsPart
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook
import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.gl.stage.landscape.parts.airplane.AirplanesPart
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart
import yo.lib.gl.stage.sky.ClassicSkyPart
import yo.lib.gl.stage.util.DynamicWindModel
import yo.lib.gl.town.street.Street
import yo.lib.model.location.climate.SeasonMap

class StationLandscape : Landscape() {
    /**
     * All three are lateinit and set only in doInit; reading them earlier throws.
     */
    lateinit var  streetLife: StreetLifeScene
    lateinit var houseLine: StreetHousesPart
    lateinit var windModel: DynamicWindModel

    override fun doContentPlay(play: Boolean) {

        super.doContentPlay(play)
        // Keeps wind animation running or paused in step with the landscape content.
        windModel.setPlay(play)
    }

    override fun doDispose() {
        windModel.dispose()
        super.doDispose()


    }

    override fun doInit() {
        windModel = DynamicWindModel()
        windModel.stageModel = stageModel
        // Starts in the landscape's current play state; later changes arrive through
        // doContentPlay.
        windModel.setPlay(isPlay)

        val view = LandscapeView(this)
        view.setVectorScale(1.0666667f)
        view.setLandParallaxRadiusVector(30f, 10f)
        view.setParallaxFocalLength(1f)
        view.setParallaxDistanceToLand(700f)
        // The meter scale follows the vector scale set above: 7.2352943 × 1.0666667 ≈ 7.7176
        // pixels per meter.
        view.setPixelsPerMeter(7.2352943f * view.vectorScale)
        setView(view)

        val skyPart = ClassicSkyPart("sky")
        view.addSkyPart(skyPart)

        val landPart = LandPart("land")
        view.addLandPart(landPart)

        val seasonBook = SpriteTreeSeasonBook("seasonBook")
        // The season book is pinned to spring through debugSeasonId.
        seasonBook.debugSeasonId = SeasonMap.SEASON_SPRING
        landPart.add(seasonBook)

        streetLife = StreetLifeScene("streetLife")
        // streetRoads holds a single Street at index 0, so this cast holds; the house line is
        // built on that street before it joins the scene.
        var street = streetLife.streetRoads[0] as Street
        houseLine = StreetHousesPart(streetLife, street)
        streetLife.add(houseLine)
        // 700 matches the view's parallax distance to land, as do the tunnels, asphalt, rails and
        // train below.
        streetLife.parallaxDistance = 700f
        seasonBook.add(streetLife)

        var birds = BirdsPart(300f, "birds", "streetLife")
        birds.parallaxDistance = Float.NaN
        birds.birdType = "crow"
        seasonBook.add(birds)
        birds.vectorHeight = 150f

        val airplanes = AirplanesPart()
        airplanes.yRange = Range(500f, 980f)
        airplanes.distanceRange = Range(500f, 2500f)
        seasonBook.add(airplanes)

        var balloons = BalloonsPart("balloons", "streetLife")
        balloons.zRange = Range(350f, 1200f)
        // Ground level is scaled like the view, so 990 × 1.0666667 ≈ 1056.
        balloons.groundLevel = 990f * view.vectorScale
        seasonBook.add(balloons)

        var tunnelFront = StaticObjectPart("tunnelFront", 10f)
        tunnelFront.parallaxDistance = 700f
        seasonBook.add(tunnelFront)

        var asphalt = StaticObjectPart("asphalt", 170f)
        asphalt.parallaxDistance = 700f
        seasonBook.add(asphalt)

        var rails = StaticObjectPart("rails", 10f)
        rails.parallaxDistance = 700f
        seasonBook.add(rails)

        var tunnelBack = StaticObjectPart("tunnelBack", 10f)
        tunnelBack.parallaxDistance = 700f
        seasonBook.add(tunnelBack)

        var train = TrainPart()
        train.parallaxDistance = 700f
        seasonBook.add(train)

        var windTurbineBig = WindWheelPart("windTurbineBig", 1500f)
        // The turbines sit at 1000, farther back than the 700 used for street-level parts.
        windTurbineBig.parallaxDistance = 1000f
        seasonBook.add(windTurbineBig)

        var windTurbineSmall = WindWheelPart("windTurbineSmall", 2000f)
        windTurbineSmall.parallaxDistance = 1000f
        seasonBook.add(windTurbineSmall)

        var riverValley = StaticObjectPart("riverValley", 1000f)
        riverValley.parallaxDistance = 2000f
        // River valley and river use 2000, the largest parallax distance set here, and both are
        // flagged to show snow in winter.
        riverValley.snowInWinter = true
        seasonBook.add(riverValley)

        var river = StaticObjectPart("river", 2000f)
        river.parallaxDistance = 2000f
        river.snowInWinter = true
        seasonBook.add(river)

        // Mountains are added last and keep their default settings.
        var mountains = MountainsPart()
        seasonBook.add(mountains)

    }
}
