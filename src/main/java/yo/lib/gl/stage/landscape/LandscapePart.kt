/*
 * Builds a tree of landscape parts, each bound to a display object (dob) that it either finds by
 * path inside its parent's content container or creates and inserts there. Every part goes through
 * init, start, attach, detach and dispose, and each step recurses over myChildren. A child added
 * later is brought up to its parent's current stage. init must run before start, because start and
 * attach read the landscape, view and stageModel that init resolves. Attaching binds the dob and
 * records its initial location. Parallax reflection then shifts the dob from that location by a
 * distance the part may inherit from its nearest ancestor that has one, cached per part.
 */
package yo.lib.gl.stage.landscape

import rs.lib.gl.util.DisplayUtil
import support.core.CrashReporter
import support.core.Logger
import engine.display.DisplayContainer
import engine.display.DisplayObject
import engine.display.Point2
import engine.display.Stage
import app.event.Event
import app.event.Listener
import task.CompositeTask
import task.Task2
import app.signal.Signal
import app.sound.SoundPlayer as SoundManager
import app.sprite.Sprite
import yo.lib.gl.stage.YoStage
import yo.lib.gl.stage.model.YoStageModel
import yo.lib.gl.stage.model.YoStageModelDelta

/**
 * When a landscape is passed, init runs at once from the init block. Otherwise init waits until
 * add() or the parent's init reaches this part and takes the landscape from the parent.
 */
open class LandscapePart @JvmOverloads constructor(landscape: Landscape?, @JvmField protected var path: String?, private val anchor: String? = null) {

    @JvmField
    var isAttached = false
    @JvmField
    var isStarted = false
    @JvmField
    var isDisposed = false
    /**
     * Set by doAttachDob: true when no dob was found at path (so a created dob leaves it true), or
     * when the found dob is a container that is not a Sprite and has no children.
     */
    var isEmpty = false
        private set
    @JvmField
    var dob: DisplayObject? = null
    /**
     * Dispatched with null during detach, after the children are detached and before doDetach and
     * the release of the dob.
     */
    @JvmField
    var onDetach = Signal<Any?>()
    lateinit var stageModel: YoStageModel
    /**
     * Resolved once by walking up the parent chain and then cached; a part with no parent throws
     * here unless a subclass overrides view.
     */
    open val view: LandscapeView by lazy {
        checkNotNull(parent).view
    }
    @JvmField
    var parent: LandscapePart? = null
    /**
     * When true and the dob found at path is not a container, doAttachDob puts a wrapper container
     * in its place.
     */
    @JvmField
    var wantContainer = false

    /**
     * Part name.
     */
    @JvmField
    var name: String? = null

    /**
     * Distance in meters.
     */
    open var distance: Float
        get() = myDistance
        set(value) {
            // Only stored: the dob's pseudoZ is derived from it in doAttachDob, so a change while
            // attached does not move the current dob.
            if (myDistance == value) return
            myDistance = value
        }

    /**
     * Parallax distance.
     */
    open var parallaxDistance: Float
        get() = myParallaxDistance
        set(value) {
            if (myParallaxDistance == value) return
            myParallaxDistance = value
            // Invalidates the cached inherited parallax distance of this part and of every
            // descendant that inherits it, so requestDobParallaxDistance resolves again.
            deepResetDobParallaxDistance(this)
        }

    /**
     * Location of a created dob, multiplied by vectorScale.
     */
    @JvmField
    var vectorX = Float.NaN
    /**
     * Like vectorX, used only when the dob is created, not when it is found by path.
     */
    @JvmField
    var vectorY = Float.NaN
    private var wasOpened = false
    /**
     * Stored by setPseudoZ and turned into distance on attach, once pixelsPerMeter is known.
     */
    private var myPseudoZ: Float = Float.NaN

    protected lateinit var myLandscape: Landscape
    private var myIsVisible = true
    @JvmField
    protected var myCreatedDob: DisplayObject? = null
    open val vectorScale: Float
        get() = view.vectorScale
    /**
     * Recorded when the dob is bound; doReflectParallax offsets from it and detachDob puts the dob
     * back to it.
     */
    private var myInitialLocation: Point2? = null
    private var myInitialHeight: Float = 0.toFloat()
    @JvmField
    protected var myContentContainer: DisplayContainer? = null

    /**
     * Returns content container.
     * It is or dob (default) or parent's content container.
     */
    var contentContainer: DisplayContainer
        get() {
            // With the automatic mode off, a container must have been set through the setter.
            if (!myIsAutoContentContainer) return myContentContainer ?: error("myContentContainer is null unexpectedly, this=$this")
            // Resolution order is explicit container, then own dob, then the parent's content
            // container. A part without a path and without a dob therefore hands its children the
            // nearest ancestor container.
            var result: Any? = null
            if (myContentContainer != null) {
                result = myContentContainer
            }
            if (result == null && dob != null) {
                result = dob
            }
            if (result == null) {
                result = checkNotNull(parent).contentContainer
            }
            // Reached when the own dob is not a container, for example a found leaf dob when
            // wantContainer is false.
            if (result !is DisplayContainer) throw IllegalStateException()
            return result as DisplayContainer
        }
        set(ob) {
            // Swapping containers while attached detaches the children and content from the old
            // one first, then attaches both to the new one.
            if (myContentContainer == ob) return
            if (myContentContainer != null) {
                detachChildren()
                doContentDetach()
            }
            myContentContainer = ob
            if (isAttached) {
                doContentAttach()
                attachChildren()
            }
        }
    @JvmField
    protected var myIsAutoContentContainer = true

    @JvmField
    var myChildren = ArrayList<LandscapePart>()

    var landscape: Landscape
        get() = myLandscape
        protected set(landscape) {
            myLandscape = landscape
        }

    val soundManager: SoundManager
        get() = myLandscape.stageModel.soundManager

    // The stage of the landscape's YoStage: parts preload before the landscape itself is shown.
    val stage: Stage
        get() = myLandscape.yoStage.stage!!

    open val yostage: YoStage
        get() = myLandscape.yoStage

    /**
     * Showing a part attaches it only when its parent is attached; hiding an attached part
     * detaches it and then hides its dob in the scene by path.
     */
    var visible: Boolean
        get() = myIsVisible
        set(value) {
            if (myIsVisible == value) return
            myIsVisible = value
            if (value) {
                val parent = checkNotNull(parent)
                if (parent.isAttached) {
                    attach()
                }
                // If the parent is not attached yet, nothing more happens here; the parent's
                // attachChildren attaches this part later.
                return
            }
            if (isAttached) {
                detach()
                hideStageDob()
            }
        }

    @JvmOverloads
    constructor(path: String? = null, anchor: String? = null) : this(null, path, anchor) {
    }

    /**
     * Adds a LandscapePart instance as a child of this instance.
     */
    fun add(child: LandscapePart) {
        // Index -1 appends the child at the end of myChildren.
        add(-1, child)
    }

    private fun attachDob() {
        if (dob != null) {
            Logger.logSevere("LandscapePart.attachDob(), sprite is already attached")
            return
        }
        doAttachDob()
    }

    protected open fun doAttachDob() {
        // A part without a path binds no dob, and its children use the content container resolved
        // through the parent.
        val path = path ?: return
        var container: DisplayContainer = checkNotNull(parent?.contentContainer)
        val dobName: String
        // For path "a/b/c" the container is found at "a/b" inside the parent's content container
        // and the dob is named "c"; a path without "/" names a direct child.
        if (path.lastIndexOf("/") != -1) {
            dobName = path.substring(path.lastIndexOf("/") + 1)
            val containerPath = path.substring(0, path.lastIndexOf("/"))
            val found = DisplayUtil.findByPath(container, containerPath)
            if (found !is DisplayContainer) {
                Logger.logSevere("LandscapePart.doAttachDob(), parent is not container")
                return
            }
            container = found
        } else {
            dobName = path
        }
        var ob = container.getChildByName(dobName)
        isEmpty = ob == null
        val pixelsPerMeter = view.pixelsPerMeter
        if (ob != null) {
            val isContainer = ob is DisplayContainer
            // The wrapper takes the dob's position, name and index in the container; the dob moves
            // to 0,0 inside it under WRAPPED_CONTENT_NAME, and the wrapper becomes this part's
            // dob.
            if (!isContainer && wantContainer) {
                // wrap the found dob into a container taking its place
                val wrapper = DisplayContainer()
                wrapper.x = ob.x
                wrapper.y = ob.y
                wrapper.name = ob.name
                if (ob is DisplayContainer) {
                    wrapper.isInteractive = ob.isInteractive
                }
                val index = container.children.indexOf(ob)
                ob.x = 0f
                ob.y = 0f
                ob.name = WRAPPED_CONTENT_NAME
                wrapper.addChild(ob)
                container.addChildAt(wrapper, index)
                ob = wrapper
            }
            isEmpty = ob is DisplayContainer && ob !is Sprite && ob.children.size == 0
            ob.isVisible = true
            // pseudoZ is the distance converted to pixels: 50 m at 4 px per meter gives 200.
            if (!myDistance.isNaN()) {
                ob.pseudoZ = myDistance * pixelsPerMeter
            }
            dob = ob
        } else {
            // Nothing found at path, so a new dob is made; keeping it in myCreatedDob lets
            // doDetachDob remove it from the scene again.
            ob = checkNotNull(doCreateDob())
            if (!myDistance.isNaN()) {
                ob.pseudoZ = myDistance * pixelsPerMeter
            }
            myCreatedDob = ob
            dob = ob
            if (!myDistance.isNaN()) {
                ob.pseudoZ = myDistance * pixelsPerMeter
            }
            // Vector coordinates are scaled to pixels: vectorX 10 with vectorScale 2 puts the dob
            // at x 20.
            val vectorScale = vectorScale
            if (!vectorX.isNaN()) {
                ob.x = vectorX * vectorScale
            }
            if (!vectorY.isNaN()) {
                ob.y = vectorY * vectorScale
            }
            ob.name = dobName
            val anchor = anchor
            // No anchor stacks the dob on top, ANCHOR_FIRST puts it at index 0, and a named anchor
            // inserts it at the anchor's current index. A missing anchor falls back to index
            // size-1.
            when {
                anchor == null -> container.addChild(ob)
                anchor == ANCHOR_FIRST -> container.addChildAt(ob, 0)
                else -> {
                    val anchorOb = container.getChildByName(anchor)
                    var index = container.children.size - 1
                    if (anchorOb == null) {
                        Logger.logSevere("LandscapePart.doAttachDob(), anchor not found, myPath=" + path + ", myAnchor=" + anchor)
                    } else {
                        index = container.children.indexOf(anchorOb)
                        if (index == -1) {
                            Logger.logSevere("LandscapePart, anchorIndex = -1, myPath=" + path + ", myAnchor=" + anchor)
                            index = container.children.size - 1
                        }
                    }
                    container.addChildAt(ob, index)
                }
            }
        }
        // Recorded after placement, so parallax shifts and detach restore both work from the dob's
        // resting position; the height is the base for the near-parallax scaleY.
        setInitialLocation(ob.x, ob.y)
        myInitialHeight = DisplayUtil.getDisplayHeight(checkNotNull(dob))
    }

    /**
     * Marks the part attached, binds the dob and runs doAttach. If the part was opened before, it
     * replays opened() on every child, which happens before attachChildren runs.
     */
    private fun attachShallow() {
        if (isAttached) {
            Logger.logSevere("LandscapePart.attachShallow(), second call")
            return
        }
        isAttached = true
        attachDob()
        doAttach()
        var i = 0
        val n = myChildren.size
        while (i < n) {
            val child = myChildren[i]
            if (wasOpened) {
                child.opened()
            }
            i++
        }
    }

    /**
     * Delegates up the tree, so a part with no parent throws here unless a subclass overrides this
     * method.
     */
    open fun buildDobForKey(key: String?): DisplayObject? {
        val result = checkNotNull(parent).buildDobForKey(key)
        return result
    }

    /**
     * Starts the part if needed and converts a pending pseudoZ into distance before the dob is
     * bound, so the dob gets the right pseudoZ. It then attaches content and children, and runs
     * doAfterAttach last.
     */
    open fun attach() {
        if (!isStarted) {
            startShallow()
        }
        if (isAttached) {
            Logger.logSevere("LandscapePart.attach(), second call")
            return
        }
        if (!myPseudoZ.isNaN()) {
            val pixelsPerMeter = view.pixelsPerMeter
            distance = myPseudoZ / pixelsPerMeter
        }
        attachShallow()
        // With an explicit content container, the contentContainer setter does the content and
        // child attach instead.
        if (myIsAutoContentContainer) {
            doContentAttach()
            attachChildren()
        }
        doAfterAttach()
    }

    protected open fun doAfterAttach() {

    }

    /**
     * Visible children that are not attached yet get attached; invisible children are not
     * attached, and their dob found in the scene by path is hidden.
     */
    protected fun attachChildren() {
        var i: Int
        val n = myChildren.size
        i = 0
        while (i < n) {
            val child = myChildren[i]
            if (child.visible) {
                if (!child.isAttached) {
                    child.attach()
                }
            } else {
                child.hideStageDob()
            }
            i++
        }
    }

    protected open fun doAttach() {

    }

    protected open fun doContentAttach() {
        //for children to override
    }

    /**
     * Returns true when this part or one of its descendants handles the event.
     */
    fun specialEvent(type: String?): Boolean {
        if (doSpecialEvent(type)) return true
        var i = 0
        val n = myChildren.size
        while (i < n) {
            val child = myChildren[i]
            val result = child.specialEvent(type)
            if (result) return true
            i++
        }
        return false
    }

    protected open fun doSpecialEvent(type: String?): Boolean {
        return false
    }

    /**
     * Order matters: children are detached first, because their dobs may live inside this part's
     * container; the dob is released last.
     */
    open fun detach() {
        if (!isAttached) {
            Logger.logSevere("LandscapePart.detach(), part is not attached")
            return
        }
        isAttached = false
        detachChildren()
        onDetach.dispatch(null)
        doDetach()
        if (dob != null) {
            detachDob()
        }
    }

    /**
     * A created dob is removed by doDetachDob; a dob found in the scene stays, and is moved back
     * to its initial location so parallax offsets do not persist.
     */
    private fun detachDob() {
        val dob = checkNotNull(dob)
        doDetachDob()
        if (myInitialLocation != null) {
            dob.x = myInitialLocation!!.x
            dob.y = myInitialLocation!!.y
        }
        this.dob = null
    }

    protected fun detachChildren() {
        //iterate over a copy of the children
        val n = myChildren.size
        // The copy keeps the loop stable if a child's detach, for example through its onDetach
        // listeners, changes myChildren.
        val clone = ArrayList<LandscapePart?>(n)
        var i = 0
        while (i < n) {
            val child = myChildren[i]
            clone.add(child)
            i++
        }
        i = 0
        while (i < n) {
            val child = clone[i]
            if (child!!.isAttached) {
                child.detach()
            }
            i++
        }
    }

    protected open fun doDetach() {

    }

    /**
     * Only a dob this part created is removed from its parent; dobs found by path belong to the
     * scene and are left in place.
     */
    protected open fun doDetachDob() {
        if (myCreatedDob != null) {
            val ob = myCreatedDob
            val parent = ob!!.parent
            if (parent != null) parent.removeChild(ob)
            myCreatedDob = null
        }
    }

    protected open fun doContentDetach() {
    }

    /**
     * Detaches, disposes all children, runs the hook, then unlinks from the parent; isDisposed is
     * set last.
     */
    open fun dispose() {
        if (isAttached) detach()
        removeAll()
        doDispose()
        if (parent != null) {
            parent!!.remove(this)
            parent = null
        }
        isDisposed = true
    }

    protected open fun doDispose() {
    }

    protected open fun doInit() {}

    /**
     * Public entry point: it throws on a second call and takes the landscape from the parent.
     */
    fun init() {
        if (myIsInitialized) {
            throw IllegalStateException("init() called for the second time")
        }
        init(null)
    }

    private fun init(landscape: Landscape?) {
        if (landscape != null) {
            myLandscape = landscape
        } else if (!this::myLandscape.isInitialized) {
            myLandscape = checkNotNull(parent).landscape
        }
        myIsInitialized = true
        // stageModel is lateinit, so reading it before init throws.
        stageModel = this.landscape.stageModel
        doInit()
        var i = 0
        val n = myChildren.size
        while (i < n) {
            val child = myChildren[i]
            // Children added before this init were not initialized by add(), so they are
            // initialized here; children already initialized are skipped.
            if (!child.myIsInitialized) {
                child.init()
            }
            i++
        }
        // Created after the children are initialized; the finish listener clears it, so
        // requestCompositePreloadTask stops reporting a finished task.
        myPreloadTask = doCreatePreloadTask()
        if (myPreloadTask != null) {
            if (!myPreloadTask!!.hasName()) {
                myPreloadTask!!.setName("LandscapePart.preloadTask, path=" + path)
            }
            myPreloadTask!!.onFinishSignal.addOnce(object : Listener<Event> {

                override fun onEvent(e: Event) {
                    myPreloadTask = null
                }
            })
        }
    }

    protected open fun doCreatePreloadTask(): Task2? {
        return null
    }

    /**
     * On the first call it searches all descendants depth first for any own parallax distance,
     * then keeps the answer in the two cache fields for later calls.
     */
    fun isParallaxSetInDescendant(): Boolean {
        if (myIsParallaxSetInDescendantValid) return myIsParallaxSetInDescendant
        var result = false
        var i = 0
        val n = myChildren.size
        while (i < n) {
            val child = myChildren[i]
            result = !child.myParallaxDistance.isNaN() || child.isParallaxSetInDescendant()
            if (result) break
            i++
        }
        myIsParallaxSetInDescendant = result
        myIsParallaxSetInDescendantValid = true
        return result
    }

    open fun isPlay(): Boolean {
        return myLandscape.isPlay()
    }

    /**
     * Does nothing before start; otherwise it lays out this part and recurses only into children
     * that are attached and visible.
     */
    fun layout() {
        if (!isStarted) return
        doLayout()
        var i = 0
        val n = myChildren.size
        while (i < n) {
            val child = myChildren[i]
            if (child.isAttached) {
                if (child.visible) child.layout()
            }
            i++
        }
    }

    /**
     * Runs the own hook, then the attached children, and sets wasOpened so that a later
     * attachShallow replays opened() on the children.
     */
    fun opened() {
        doOpened()
        var i = 0
        val n = myChildren.size
        while (i < n) {
            val child = myChildren[i]
            if (child.isAttached) {
                child.opened()
            }
            i++
        }
        wasOpened = true
    }

    open fun reflectParallax() {
        doReflectParallax()
    }

    /**
     * Ignores a part that is not this part's child; an attached child is detached before it is
     * unlinked.
     */
    fun remove(child: LandscapePart) {
        if (child.parent != this) return
        if (child.isAttached) child.detach()
        val i = myChildren.indexOf(child)
        if (i != -1) myChildren.removeAt(i)
        else Logger.logSevere("LandscapePart.remove(), child not found in parent array.")
        child.parent = null
    }

    /**
     * Each dispose removes the child through remove(), so the list shrinks by one per pass. The
     * 1000 cap stops the loop if a child stays in the list.
     */
    fun removeAll() {
        var n = myChildren.size
        var i = 1000 //iterations left before giving up
        while (n != 0) {
            val child = myChildren[0]
            child.dispose()
            i--
            if (i < 0) {
                Logger.logSevere("infinite loop in LandscapePart")
                break
            }
            n = myChildren.size
        }
        myChildren = ArrayList()
    }

    /**
     * Returns the preload task of this part, combined with the preload tasks of its descendants.
     */
    fun requestCompositePreloadTask(): Task2? {
        var result: Task2? = myPreloadTask
        var composite: CompositeTask? = null
        var i = 0
        val n = myChildren.size
        while (i < n) {
            val child = myChildren[i]
            val t = child.requestCompositePreloadTask()
            if (t != null) {
                if (composite == null) {
                    composite = CompositeTask()
                    composite.name = "LandscapePart.requestCompositePreloadTask(), c, LandscapePart=" + this
                    if (result != null) composite.add(result)
                    result = composite
                }
                composite.add(t)
            }
            i++
        }
        return result
    }

    /**
     * Reuses the existing point instead of allocating a new one on each attach.
     */
    private fun setInitialLocation(x: Float, y: Float) {
        if (myInitialLocation == null) {
            myInitialLocation = Point2(x, y)
        }
        myInitialLocation!!.x = x
        myInitialLocation!!.y = y
    }

    /**
     * Consumed by doReflectParallax to stretch the dob vertically; NaN disables the stretch.
     */
    fun setNearParallaxDistance(value: Float) {
        if (myNearParallaxDistance == value) return
        myNearParallaxDistance = value
    }

    /**
     * The own hook runs whether or not this part is attached; only attached children are updated.
     */
    open fun setPlay(value: Boolean) {
        doPlay(value)
        var i = 0
        val n = myChildren.size
        while (i < n) {
            val child = myChildren[i]
            if (child.isAttached) {
                child.setPlay(value)
            }
            i++
        }
    }

    /**
     * While detached the value is only kept for attach. When attached, pseudoZ 300 at 6 px per
     * meter gives distance 50. It throws when pixelsPerMeter is NaN.
     */
    fun setPseudoZ(value: Float) {
        myPseudoZ = value
        if (!isAttached) return
        val pixelsPerMeter = view.pixelsPerMeter
        if (pixelsPerMeter.isNaN()) {
            throw IllegalStateException("LandscapePart.set-pseudoZ(), pixelsPerMeter is null, path=" + path)
        }
        distance = myPseudoZ / pixelsPerMeter
    }

    /**
     * Starts this part and, if the parent is already attached, attaches it (or hides its dob when
     * invisible). It then starts the children, which can attach themselves because this part is
     * now attached. doAfterAttach runs after the children.
     */
    fun start() {
        if (isStarted) {
            Logger.logSevere("LandscapePart.start(), second time call")
            return
        }
        startShallow()
        val parent = checkNotNull(parent)
        if (parent.isAttached) {
            if (myIsVisible) {
                doContentAttach()
                attachShallow()
            } else {
                hideStageDob()
            }
        }
        var i = 0
        val n = myChildren.size
        while (i < n) {
            val child = myChildren[i]
            if (!child.isStarted) {
                child.start()
            }
            i++
        }
        if (parent.isAttached) {
            doAfterAttach()
        }
    }

    /**
     * The doStart hook runs before isStarted becomes true.
     */
    private fun startShallow() {
        if (isStarted) {
            Logger.logSevere("LandscapePart.startShallow(), second time call")
            return
        }
        doStart()
        isStarted = true
    }

    protected open fun doStart() {}

    /**
     * Detached parts and their subtrees are skipped; each child repeats the attached check itself.
     */
    fun stageModelChange(delta: YoStageModelDelta) {
        if (!isAttached) return
        doStageModelChange(delta)
        var i = 0
        val n = myChildren.size
        while (i < n) {
            val child = myChildren[i]
            child.stageModelChange(delta)
            i++
        }
    }

    /**
     * Moves the child away from any old parent, then brings it up to this part's current stage by
     * running init, start and attach as needed.
     */
    fun add(index: Int, child: LandscapePart) {
        val parent = child.parent
        if (parent != null) {
            parent.remove(child)
        }
        if (index != -1) {
            myChildren.add(index, child)
        } else {
            myChildren.add(child)
        }
        child.parent = this
        if (myIsInitialized && !child.myIsInitialized) {
            child.init()
        }
        if (isStarted && !child.isStarted) {
            child.start()
        }
        if (isAttached && !child.isAttached) {
            child.attach()
        }
    }

    /**
     * Set distance relative color transform.
     * Uses stage model color transform for the given distance.
     */
    protected fun setDistanceColorTransform(ob: DisplayObject, distance: Float, colorType: String?) {
        // Fills the dob's color transform from the stage model for the distance and color type,
        // then applies it.
        val x = ob.requestColorTransform()
        stageModel.findColorTransform(x, distance, colorType)
        ob.applyColorTransform()
    }

    /**
     * Set distance relative color transform.
     * Uses stage model ground color transform for the given distance.
     */
    protected fun setDistanceColorTransform(ob: DisplayObject?, distance: Float) {
        // A null dob is reported through CrashReporter and ignored instead of throwing.
        if (ob == null) {
            CrashReporter.report(IllegalArgumentException("ob is null"))
            return
        }
        setDistanceColorTransform(ob, distance, "ground")
    }

    protected open fun doStageModelChange(delta: YoStageModelDelta) {
    }

    override fun toString(): String {
        val result = super.toString()
        if (name != null) {
            return result + ", name=" + name
        }
        return result
    }

    private var myIsInitialized: Boolean = false

    protected open fun doPlay(value: Boolean) {

    }

    /**
     * Force visible=false
     */
    private fun hideStageDob() {
        // Looks up the dob by this part's path in the parent's content container, so it works
        // while this part has no bound dob.
        val path = path
        if (path != null) {
            val parent = checkNotNull(parent)
            val parentContentContainer = parent.contentContainer
            val dob = DisplayUtil.findByPath(parentContentContainer, path)
            if (dob != null) dob.isVisible = false
        }
    }

    protected var myPreloadTask: Task2? = null

    protected open fun doOpened() {

    }

    protected open fun doLayout() {

    }

    /**
     * Moves the dob by the projected shift for its parallax distance, relative to the initial
     * location. With a near distance, scaleY is (nearShift.y - shift2.y + h) / h: a height of 100,
     * a near shift of 30 and a shift2 of 10 give 1.2. Without an initial location, the dob is
     * placed at the shift itself.
     */
    protected open fun doReflectParallax() {
        val dob = dob ?: return
        val dp = requestDobParallaxDistance()
        val land = checkNotNull(view.land)
        val shift = land.projectShiftAtDistance(dp)
        if (myInitialLocation != null) {
            dob.x = myInitialLocation!!.x + shift.x
            // Y can follow its own parallax distance; when myYParallaxDistance is NaN it uses the
            // same shift as x.
            val shift2 = if (myYParallaxDistance.isNaN()) shift else land.projectShiftAtDistance(myYParallaxDistance)
            dob.y = myInitialLocation!!.y + shift2.y

            val initialYAtYParallaxDistance = shift2.y
            if (!myNearParallaxDistance.isNaN()) {
                val nearShift = land.projectShiftAtDistance(myNearParallaxDistance)
                val dyAtNearDistance = nearShift.y - initialYAtYParallaxDistance
                val count = dyAtNearDistance + myInitialHeight
                val factor = count / myInitialHeight
                dob.scaleY = factor
            }
        } else {
            dob.x = shift.x
            dob.y = shift.y
        }
    }

    @JvmField
    protected var myParallaxDistance = Float.NaN

    @JvmField
    protected var myDistance = Float.NaN

    /**
     * Y location parallax distance
     */
    @JvmField
    protected var myYParallaxDistance = Float.NaN


    /**
     * Cache for requestDobParallaxDistance, cleared by deepResetDobParallaxDistance when a
     * parallaxDistance changes.
     */
    private var myIsDobParallaxDistanceValid = false
    private var myDobParallaxDistance = Float.NaN

    /**
     * Y scale parallax distance.
     */
    private var myNearParallaxDistance = Float.NaN

    /**
     * Subclasses override this to supply their own dob; a null result makes doAttachDob throw.
     */
    protected open fun doCreateDob(): DisplayObject? {
        // Touches pass through a part's own container to what it holds.
        val result = DisplayContainer()
        result.isInteractive = true
        return result
    }


    private var myIsParallaxSetInDescendantValid = false
    private var myIsParallaxSetInDescendant = false

    /**
     * Kotlin runs initializers in source order. This block comes after every field initializer, so
     * the values that init sets, such as myIsInitialized and myPreloadTask, are not reset
     * afterwards.
     */
    init {
        if (landscape != null) init(landscape)
    }

    companion object {
        /**
         * Name given to the original dob once it is wrapped into a container.
         */
        const val WRAPPED_CONTENT_NAME = "content"
        /**
         * When the anchor is set to this value the part dob will added below all other dobs
         */
        const val ANCHOR_FIRST = "#first"

        /**
         * Clears the cached inherited parallax distance of the part and recurses into children
         * that inherit it.
         */
        private fun deepResetDobParallaxDistance(part: LandscapePart) {
            part.myDobParallaxDistance = Float.NaN
            part.myIsDobParallaxDistanceValid = false
            val array = part.myChildren
            var i = 0
            val n = array.size
            while (i < n) {
                val child = array[i]
                // A child with its own parallax distance never inherits, so its cache stays valid.
                // A child whose cache is already invalid may still have cached descendants, so
                // its children are cleared too.
                if (child.myParallaxDistance.isNaN()) {
                    if (child.myIsDobParallaxDistanceValid || child.myChildren.isNotEmpty()) {
                        deepResetDobParallaxDistance(child)
                    }
                }
                i++
            }
        }
    }

    /**
     * Walks up from this part until it finds an own parallaxDistance or reaches the root. With
     * this part and its parent at NaN and the grandparent at 200, the result is 200, and it is
     * cached.
     */
    protected fun requestDobParallaxDistance(): Float {
        if (myIsDobParallaxDistanceValid) return myDobParallaxDistance
        val rootPart = myLandscape.rootPart

        // The root always yields NaN, whatever its own field holds, and nothing is cached for it.
        if (this === rootPart) return Float.NaN

        var part: LandscapePart = this
        var dp = myParallaxDistance
        // The walk stops at the root, so when no part on the way sets a distance, the root's own
        // value is returned.
        while (dp.isNaN() && part !== rootPart) {
            part = checkNotNull(part.parent)
            dp = part.myParallaxDistance
        }

        myDobParallaxDistance = dp
        myIsDobParallaxDistanceValid = true
        return dp
    }
}
