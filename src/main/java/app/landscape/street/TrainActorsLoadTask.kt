/*
 * Loads the train sprite tree and armature skeletons as two child tasks of one composite task.
 * Once the whole task succeeds, it links the sprite tree into the armature factory collection.
 * doInit creates both children, and the armature child's finish callback either logs a missing
 * result or removes that child. The two getters work only after doInit and return results only
 * once loading has finished.
 */
package app.landscape.street

import task.CompositeTask
import task.Task2
import task.TaskEvent
import com.crashlytics.android.Crashlytics
import rs.lib.gl.dragonBones.ArmatureFactoryCollection
import rs.lib.gl.dragonBones.ArmatureFactoryCollectionLoadTask
import rs.lib.gl.sprite.SpriteTree
import rs.lib.gl.sprite.SpriteTreeLoadTask
import yo.lib.gl.stage.landscape.Landscape

class TrainActorsLoadTask(private val landscape: Landscape) : CompositeTask() {
    private lateinit var mySpriteTreeLoadTask: SpriteTreeLoadTask
    private lateinit var myArmatureFactoryCollectionLoadTask: ArmatureFactoryCollectionLoadTask

    val armatureFactoryCollection: ArmatureFactoryCollection
        get() = myArmatureFactoryCollectionLoadTask.result

    val spriteTree: SpriteTree
        get() = mySpriteTreeLoadTask.spriteTree

    override fun doInit() {
        val path = landscape.assetsTextureDir + "/train_collection"


        val stage = landscape.yoStage
        val spriteTreeLoadTask = SpriteTreeLoadTask(stage.renderer, path, true)
        add(spriteTreeLoadTask)
        this.mySpriteTreeLoadTask = spriteTreeLoadTask

        // Skeletons load from the texture directory itself, while the sprite tree uses its
        // train_collection subfolder.
        val load = ArmatureFactoryCollectionLoadTask(landscape.assetsTextureDir)

        // The skeleton scale is 1 × 1.0666667, the same factor as the vector scale set in
        // StationLandscape.
        load.loadSkeletons(arrayOf("train_collection_skeleton"), 1* 1.0666667f)

        add(load)
        load.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(e: TaskEvent) {
                val task = e.task as ArmatureFactoryCollectionLoadTask
                // A cancelled task is not logged. A finished task with a null result is logged and
                // left in the composite.
                if (!task.isCancelled && task.result == null) {
                    Crashlytics.logException(IllegalStateException("Americana actors load failed"))
                    return
                }
                removeChild(myArmatureFactoryCollectionLoadTask)
            }
        }
        myArmatureFactoryCollectionLoadTask = load

    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // Nothing is linked unless every part succeeded, which keeps both result getters from
        // being read after a failure.
        if (!isSuccess) return
        val spriteTree = mySpriteTreeLoadTask.spriteTree
        spriteTree.texture.setFiltering(2)
        val collection = this.armatureFactoryCollection
        collection.addSpriteTree(spriteTree)

    }




}
