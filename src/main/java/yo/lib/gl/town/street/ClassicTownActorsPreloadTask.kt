/*
 * Loads the shared actors sprite tree and an armature factory collection for people, a cat and a
 * dog as two child tasks, then joins them. doInit registers both children. On success, doFinish
 * sets the texture filtering to 2 and adds the sprite tree to the collection. spriteTree and
 * armatureFactoryCollection read their child tasks' results, so doInit must run first.
 */
package yo.lib.gl.town.street

import com.crashlytics.android.Crashlytics
import rs.lib.gl.dragonBones.ArmatureFactoryCollection
import rs.lib.gl.dragonBones.ArmatureFactoryCollectionLoadTask
import rs.lib.gl.sprite.SpriteTree
import rs.lib.gl.sprite.SpriteTreeLoadTask
import task.CompositeTask
import task.Task2
import task.TaskEvent
import yo.lib.gl.stage.YoStage

class ClassicTownActorsPreloadTask(private val myYoStage: YoStage) : CompositeTask() {

    private lateinit var myArmatureFactoryCollectionLoadTask: ArmatureFactoryCollectionLoadTask
    private lateinit var mySpriteTreeLoadTask: SpriteTreeLoadTask

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // On failure the sprite tree is never added to the collection.
        if (!isSuccess) {
            return
        }
        val mySpriteTree = mySpriteTreeLoadTask.spriteTree
        mySpriteTree.texture.setFiltering(2)
        armatureFactoryCollection.addSpriteTree(mySpriteTree)
    }

    override fun doInit() {
        val spriteTreeLoadTask = SpriteTreeLoadTask(myYoStage.renderer, "landscape/share/actors", true)
        add(spriteTreeLoadTask)
        mySpriteTreeLoadTask = spriteTreeLoadTask

        val myStageModel = myYoStage.stageModel

        val manPath = myStageModel.clipDir + "/stage/man"
        val armatureFactoryCollectionLoadTask = ArmatureFactoryCollectionLoadTask(manPath)
        // The people and the dog use the factor 0.37333333f, while the cat uses 0.53333336f.
        armatureFactoryCollectionLoadTask.addArmatures(arrayOf(
                "new_man",
                "woman",
                "boy",
                "girl"),
                0.37333333f)
        myArmatureFactoryCollectionLoadTask = armatureFactoryCollectionLoadTask

        val animalsPath = myStageModel.clipDir + "/stage/animals"
        armatureFactoryCollectionLoadTask.addArmatures(arrayOf(animalsPath + "/cat"), 0.53333336f)
        armatureFactoryCollectionLoadTask.addArmatures(arrayOf(animalsPath + "/dog"), 0.37333333f)
        add(armatureFactoryCollectionLoadTask)
        // If the load was cancelled or produced a result, the task is removed from this composite.
        // Otherwise a non-fatal exception is logged to Crashlytics and the task stays.
        armatureFactoryCollectionLoadTask.onFinishCallback = Task2.FinishCallback { event ->
            val loadTask = event.task as ArmatureFactoryCollectionLoadTask
            if (loadTask.isCancelled || loadTask.result != null) {
                removeChild(this@ClassicTownActorsPreloadTask.myArmatureFactoryCollectionLoadTask)
                return@FinishCallback
            }

            Crashlytics.logException(IllegalStateException("Americana actors load failed"))
        }
    }

    val spriteTree: SpriteTree
        get() = mySpriteTreeLoadTask.spriteTree

    /**
     * This reads the load task's result directly and is valid only after doInit has created that
     * task.
     */
    val armatureFactoryCollection: ArmatureFactoryCollection
        get() = myArmatureFactoryCollectionLoadTask.result
}
