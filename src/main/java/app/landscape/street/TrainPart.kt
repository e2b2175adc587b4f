/*
 * Builds a steam train from preloaded sprite and armature assets, places it at the stage edge it
 * enters from, and runs it on a track child part. doCreatePreloadTask creates the
 * TrainActorsLoadTask. createTrain reads its spriteTree and armature factories, so the preload has
 * to run before doOpened. Both doOpened and the special event "q" go through startTrain, which
 * disposes any previous train before building a new one. One shared TrainStateListener logs state
 * changes, and it is detached from each train when that train is disposed.
 */
package app.landscape.street

import rs.lib.gl.actor.NamedActor
import support.core.Logger
import app.event.Listener
import engine.display.DisplayContainer as DisplayObjectContainer
import engine.display.Point2
import task.Task2
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.town.train.GoodsVan
import yo.lib.gl.town.train.SteamerLocomotive
import yo.lib.gl.town.train.Train

class TrainPart : LandscapePart(null, null, null) {
    /**
     * Child part added in init; each train is added to this part's content container, not to this
     * part directly.
     */
    private val trackPart: LandscapePart = LandscapePart("track", "tunnelFront")
    private val stateListener: TrainStateListener = TrainStateListener()
    /**
     * lateinit and set only in doCreatePreloadTask, so createTrain and createGoodsVan throw
     * UninitializedPropertyAccessException if they run before it.
     */
    private lateinit var trainCollectionPreloadTask: TrainActorsLoadTask
    /**
     * The current train, kept so startTrain can dispose it before building the next one.
     */
    private var train: Train? = null

    init {
        add(trackPart)
    }

    class TrainStateListener : Listener<NamedActor?> {
        override fun onEvent(event: NamedActor?) {
            // checkNotNull throws IllegalStateException on a null event, and the cast throws
            // ClassCastException if the actor is not a Train.
            val actor = checkNotNull(event).actor
            val train = actor as Train
            Logger.logInfo("train state change, state=${train.getState()}")
        }
    }

    override fun doCreatePreloadTask(): Task2 {
        trainCollectionPreloadTask = TrainActorsLoadTask(landscape)
        return trainCollectionPreloadTask
    }

    override fun doOpened() {
        startTrain()
    }

    private fun createTrain(): Train {
        val spriteTree = this.trainCollectionPreloadTask.spriteTree
        val train = Train(this.view)
        train.setFlipX(true)
        train.setDirection(1)
        // includePivot is set on the shared factory before the locomotive armature is built from
        // it.
        val armatureFactory = this.trainCollectionPreloadTask.armatureFactoryCollection.get("train_collection_skeleton")
        armatureFactory.includePivot = true
        val steamerEngineArmature = armatureFactory.buildArmature("SteamerEngine")
        train.attachVan(SteamerLocomotive(this.view, spriteTree.buildDisplayObject("Steamer2") as DisplayObjectContainer, steamerEngineArmature))
        // Vans are attached in order behind the locomotive: two type 3 vans, then three type 2
        // tank vans (oil, oil, milk), then one type 1 coal van. Each van gets its type and load
        // set before randomise() is called.
        var van = this.createGoodsVan()
        van.type = 3
        van.randomise()
        train.attachVan(van)
        van = this.createGoodsVan()
        van.type = 3
        van.randomise()
        train.attachVan(van)

        //tank
        var tankVan = this.createGoodsVan()
        tankVan.type = 2
        tankVan.tankType = "oil"
        tankVan.randomise()
        train.attachVan(tankVan)


        //tank
        tankVan = this.createGoodsVan()
        tankVan.type = 2
        tankVan.tankType = "oil"
        tankVan.randomise()
        train.attachVan(tankVan)

        //tank
        tankVan = this.createGoodsVan()
        tankVan.type = 2
        tankVan.tankType = "milk"
        tankVan.randomise()
        train.attachVan(tankVan)

        //coal
        val coalVan = this.createGoodsVan()
        coalVan.type = 1
        coalVan.openContainerLoad = "coal"
        coalVan.randomise()
        train.attachVan(coalVan)

        return train
    }

    private fun createGoodsVan(): GoodsVan {
        val spriteTree = this.trainCollectionPreloadTask.spriteTree
        // Each call builds a fresh "GoodsVan" display object from the sprite tree, so every van
        // gets its own.
        return GoodsVan(spriteTree, this.view, spriteTree.buildDisplayObject("GoodsVan") as DisplayObjectContainer)
    }

    // x of the stage edge the train enters from, in land coordinates
    private fun computeStartX(direction: Int): Float {
        var point: Point2
        var x: Float
        // Direction 1 takes the stage's right edge (x = width); any other value takes its left
        // edge at x = 0. Either point is mapped from stage-local to global, then into the land
        // content container.
        if (direction == 1) {
            point = Point2(this.yostage.width, 0.0f)
            this.yostage.localToGlobal(point, point)
            this.landscape.land.contentContainer.globalToLocal(point, point)
            x = point.x
        }
        else {
            point = Point2(0.0f, 0.0f)
            this.landscape.yoStage.localToGlobal(point, point)
            this.landscape.land.contentContainer.globalToLocal(point, point)
            x = point.x
        }
        return x
    }

    private fun startTrain() {
        // Any previous train is disposed before the new one is built; the local val below shadows
        // the field until it is stored.
        train?.dispose()
        val train = this.createTrain()
        // Speed scales with the vector scale. For example, scale 2 gives vx = 200 * 2 / 1000 =
        // 0.4, and preferredSpeed is set to the same value.
        train.vx = 200 * train.getVectorScale() / 1000L
        train.preferredSpeed = train.vx
        train.setPreciseStopX(-370 * train.getVectorScale())
        // createTrain always sets direction 1, so computeStartX returns the stage's right edge
        // here.
        train.x = this.computeStartX(train.getDirection())
        train.y = vectorScale * 1192.0f
        this.trackPart.contentContainer.addChild(train)
        this.train = train
        // When this train is disposed, the listener removes itself and the shared stateListener,
        // so the disposed train keeps neither.
        train.onDisposed.add(object : Listener<NamedActor?> {
            override fun onEvent(event: NamedActor?) {
                train.onDisposed.remove(this)
                train.onStateChange.remove(stateListener)
            }
        })
        // Both listeners are registered before start(), so any state change raised during start is
        // already logged.
        train.onStateChange.add(stateListener)
        train.start()
    }

    private fun restartTrain() {
        this.startTrain()
    }

    /**
     * Only "q" is handled: it rebuilds the train and returns true. Any other event, null included,
     * returns false.
     */
    override fun doSpecialEvent(event: String?): Boolean {
        if (event == "q") {
            this.restartTrain()
            return true
        }
        else {
            return false
        }
    }
}
