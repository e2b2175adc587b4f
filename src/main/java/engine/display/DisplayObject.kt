/*
 * Represents a node in a 2D display tree that keeps local position, scale, rotation, pivot, alpha,
 * visibility, clip and color settings, and derives world-space values from them only when they are
 * read. Each local setter ignores negligible changes, stores the value and raises an invalid flag.
 * The worldTransform, worldAlpha, worldClipRect and isWorldVisible getters recompute only while
 * their flag is set, reading the parent's matching world value first, so a chain of reads walks up
 * to the root. Attaching to a stage, adding, removing and disposing run overridable hooks and fire
 * signals that are created on first access.
 */
package engine.display

import support.core.Environment2
import support.core.Logger
import app.color.ColorMatrix
import app.event.Event
import app.event.Signal
import app.core.support.thread.ThreadController

open class DisplayObject {
  /**
   * Its checkThread is called first in the stageRoot setter and in updateTransform.
   */
  val threadController: ThreadController = Environment2.getLogSink()
  @JvmField
  var parent: DisplayContainer? = null
  open var x: Float = 0f
    set (value) {
      // Changes smaller than EPS are dropped with no invalidation; the comparison reads the
      // possibly overridden x getter rather than the backing field.
      if (Math.abs(value - x) < EPS) return
      field = value
      invalidateWorldTransform()
    }

  open var y: Float = 0f
    set (value) {
      if (Math.abs(value - y) < EPS) return
      field = value
      invalidateWorldTransform()
    }

  open var isVisible: Boolean = true
    set(value) {
      // Only a real change invalidates world visibility, which combines this flag with the
      // parent's.
      if (isVisible == value) return
      field = value
      invalidateWorldVisible()
    }

  @JvmField
  var name: String? = null

  @JvmField
  var mask: DisplayObject? = null

  private var _onAdded: Signal<*>? = null
  /**
   * Created on first access. The dispatches below use the backing field with a safe call, so no
   * signal is allocated or fired until someone has read this property.
   */
  val onAdded: Signal<*>
    get() {
      if (_onAdded == null) {
        _onAdded = Signal<Any?>()
      }
      return _onAdded!!
    }

  private var _onAddedToStage: Signal<Event>? = null
  val onAddedToStage: Signal<Event>
    get() {
      if (_onAddedToStage == null) {
        _onAddedToStage = Signal()
      }
      return _onAddedToStage!!
    }

  private var _onRemoved: Signal<*>? = null
  val onRemoved: Signal<*>
    get() {
      if (_onRemoved == null) {
        _onRemoved = Signal<Any?>()
      }
      return _onRemoved!!
    }

  private var _onRemovedFromStage: Signal<*>? = null
  val onRemovedFromStage: Signal<*>
    get() {
      if (_onRemovedFromStage == null) {
        _onRemovedFromStage = Signal<Any?>()
      }
      return _onRemovedFromStage!!
    }

  private var _onWorldTransformChange: Signal<*>? = null
  val onWorldTransformChange: Signal<*>
    get() = _onWorldTransformChange?: Signal<Any?>().also { _onWorldTransformChange = it }

  @JvmField
  var distance: Float = Float.NaN
  @JvmField
  var pseudoZ: Float = Float.NaN
  /**
   * Used as radians: updateWorldTransform passes it straight to Math.sin and Math.cos.
   */
  var rotation: Float = 0f
    set(value) {
      if (Math.abs(value - field) < EPS) return
      field = value
      invalidateWorldTransform()
    }

  /**
   * if set != null worldTransform = (parent's worldTransform) * customTransform
   * else we use scaleX, scaleY, rotation, pivotX, pivotY, x and y
   */
  var customTransform: FloatArray? = null
    /**
     * The setter always invalidates, even when given the same array. Edits made in place inside
     * the current array take effect only after a reassignment or a call to customTransformUpdated.
     */
    set (value) {
      field = value
      customTransformUpdated()
    }

  /** Проверь инициализацию transform. не сломаю ли это что-нибудь */
  open var scaleX: Float = 1f
    set(value) {
      if (Math.abs(value - scaleX) < EPS) return
      field = value
      invalidateWorldTransform()
    }

  /** Проверь инициализацию transform. не сломаю ли это что-нибудь */
  open var scaleY: Float = 1f
    set(value) {
      if (Math.abs(value - scaleY) < EPS) return
      field = value
      invalidateWorldTransform()
    }

  var stage: Stage? = null

  open var stageRoot: Stage? = null
    set(newStage) {
      // Setting the same instance returns early, so hooks and signals fire once per real change.
      // On attach, the fields are set before doStageAdded and the signal, so both see the new
      // stage. On detach, the signal and doStageRemoved run before the fields are cleared, so both
      // still see the old stage.
      threadController.checkThread()
      if (stageRoot === newStage) return
      if (newStage != null) {
        field = newStage
        stage = newStage
        doStageAdded()
        _onAddedToStage?.dispatch(null)
      } else {
        _onRemovedFromStage?.dispatch(null)
        doStageRemoved()
        field = null
        stage = null
      }
    }

  open var alpha: Float
    get() = myAlpha
    set(value) {
      // A change is stored in myAlpha and only marks this node's own world alpha invalid.
      if (Math.abs(value - myAlpha) < EPS) return
      myAlpha = value
      invalidateWorldAlpha()
    }

  open var color: Int
    get() = myColor
    /**
     * Writes 0, 0, 0, 1 into the first four entries, then the red, green and blue bytes as
     * fractions of 255 into the next three. For 0xFF8000 that gives 1.0, about 0.502, and 0.0.
     * Entries past index 7 keep whatever they held.
     */
    set (value) {
      if (myColor == value) return
      myColor = value
      val ct = this.requestColorTransform()
      ct[0] = 0f
      ct[1] = 0f
      ct[2] = 0f
      ct[3] = 1f
      ct[4] = ((value shr 16) and 0xff).toFloat() / 255f
      ct[5] = ((value shr 8) and 0xff).toFloat() / 255f
      ct[6] = (value and 0xff).toFloat() / 255f
      ct[7] = 0f
      updateColorTransform()
    }

  @JvmField
  protected var myAlpha = 1f

  @JvmField
  var buttonMode: Boolean = false

  /**
   * The cache flags start true, so the first read of each world getter computes its value.
   */
  private var myWorldAlpha = 1f
  @JvmField
  protected var myWorldAlphaInvalid = true

  // set/get clip rect
  var myClipRect: Rectangle? = null

  private val myWorldClipRect = Rectangle(0f, 0f, 0f, 0f)
  @JvmField
  protected var myWorldClipRectInvalid = true

  private var myWorldVisible = true
  @JvmField
  protected var myWorldVisibleInvalid = true
  /**
   * Entries 0–2 and 3–5 hold the rows a b c and d e f of the affine map, with c and f as the
   * translation.
   */
  @JvmField
  protected val myWorldTransform: FloatArray = Matrices.identityMatrix3()

  var pivotX: Float = 0f
    set(value) {
      if (Math.abs(value - field) < EPS) return
      field = value
      invalidateWorldTransform()
    }
  var pivotY: Float = 0f
    set(value) {
      if (Math.abs(value - field) < EPS) return
      field = value
      invalidateWorldTransform()
    }
  @JvmField
  protected var myWorldTransformInvalid = true

  var hitRect: Rectangle? = null

  /*
   * Color transform matrix
   */
   @JvmField
   protected var myColor = 0
   @JvmField
   protected var myColorTransform: FloatArray? = null

  open var compositeColorTransform: FloatArray? = null
    protected set

  /*
   * Flags processing
   */
   @JvmField
   protected var myColorTransformInvalid = false
   @JvmField
   protected var myUpdateIsEnable = false
   @JvmField
   protected var myRenderable = false

  open var isDisposed: Boolean = false
    protected set

  val worldAlpha: Float
    get() {
      if (myWorldAlphaInvalid) updateWorldAlpha()
      return myWorldAlpha
    }

  /**
   * Returns the clip rectangle in global coordinates
   */
  val worldClipRect: Rectangle
    get() {
      if (myWorldClipRectInvalid) updateWorldClipRect()
      return myWorldClipRect
    }

  val worldTransform: FloatArray
    get() {
      if (myWorldTransformInvalid) updateWorldTransform()
      return myWorldTransform
    }

  val isWorldVisible: Boolean
    get() {
      if (myWorldVisibleInvalid) updateWorldVisible()
      return myWorldVisible
    }

  /**
   * Runs the subclass hook before notifying onAdded listeners.
   */
  fun afterAdded() {
    doAdded()
    _onAdded?.dispatch(null)
  }

  fun afterRemoved() {
    doRemoved()
    _onRemoved?.dispatch(null)
  }

  fun applyColorTransform() {
    updateColorTransform()
  }

  protected open fun doDispose() {}

  protected open fun doRemoved() {}

  protected open fun doAdded() {}

  protected open fun doStageRemoved() {}

  protected open fun doStageAdded() {}

  fun customTransformUpdated() {
    invalidateWorldTransform()
  }

  open fun dispose() {
    // A second call only logs and returns. The flag is set before detaching from the parent, and
    // doDispose runs last, after removeChild.
    if (isDisposed) {
      Logger.logSevere("DisplayObject() Attempt to dispose for the second time, name=$name")
      return
    }
    isDisposed = true
    val parent = this.parent
    parent?.removeChild(this)

    doDispose()
  }

  fun distanceLocalToGlobal(distance: Float): Float {
    // Maps the local points (0,0) and (distance,0) to global space and returns only the x
    // difference. For example, with scaleX 2, no rotation and a parent that is a root, a distance
    // of 5 returns 10.
    ourTempPoint1.x = 0f
    ourTempPoint1.y = 0f
    ourTempPoint2.x = distance
    ourTempPoint2.y = 0f
    val a = this.localToGlobal(ourTempPoint1)
    val b = this.localToGlobal(ourTempPoint2)
    return b.x - a.x
  }

  var colorTransform: FloatArray?
    get() = myColorTransform
    set(colorTransform) {
      // A non-null value is copied into this object's own matrix, which starts as identity on
      // first use, so later edits to the caller's array are not seen here.
      if (colorTransform == null) {
        myColorTransform = null
      } else {
        if (myColorTransform == null) {
          myColorTransform = ColorMatrix.newIdentity()
        }
        ColorMatrix.copy(colorTransform, myColorTransform!!)
      }
      // The base updateColorTransform is empty, so the visible effect depends on overrides.
      updateColorTransform()
    }


  /**
   * Creates an identity color transform if there is none yet
   */
  fun requestColorTransform(): FloatArray {
    if (myColorTransform == null) {
      myColorTransform = ColorMatrix.newIdentity()
    }
    return myColorTransform!!
  }

  fun setClipRect(clip: Rectangle?) {
    myClipRect = clip
    invalidateWorldClipRect()
  }

  fun setColorLight(colorLight: Int) {
    val ct = this.requestColorTransform()
    // ColorMatrix.setColorize writes into the matrix that requestColorTransform created on first
    // use, and the result is then pushed through updateColorTransform.
    ColorMatrix.setColorize(ct, colorLight)
    updateColorTransform()
  }

  @JvmOverloads
  fun globalToLocal(source: Point2, res: Point2? = null): Point2 {
    // Inverts the world matrix by elimination. g = d/a removes x from the second row to solve
    // local y, and local x then comes from the first row. The code divides by a and by e - d*b/a,
    // so both must be nonzero for a finite result. When res is given, it is filled and returned
    // instead of a new point.
    val local = res?:Point2(0f, 0f)
    val a = worldTransform[0]
    val d = worldTransform[3]
    val b = worldTransform[1]
    val e = worldTransform[4]
    val c = worldTransform[2]
    val f = worldTransform[5]

    val x = source.x
    val y = source.y
    val g = d / a
    local.y = (y - g * x + g * c - f) / (e - d * b / a)
    local.x = (x - b * local.y - c) / a
    return local
  }

  @JvmOverloads
  fun localToGlobal(source: Point2, res: Point2? = null): Point2 {
    // Applies the world matrix to (x, y, 1), giving global = (a*x + b*y + c, d*x + e*y + f).
    val global = res?:Point2(0f, 0f)
    val a = worldTransform[0]
    val d = worldTransform[3]
    val b = worldTransform[1]
    val e = worldTransform[4]
    val c = worldTransform[2]
    val f = worldTransform[5]

    val x = source.x
    val y = source.y
    global.x = a * x + b * y + c
    global.y = d * x + e * y + f
    return global
  }

  /**
   * Test if the point is inside hitRect
   * Override this method to provide custom hit test for subclasses
   */
  open fun hitTest(x: Float, y: Float): Boolean {
    // Returns false whenever hitRect is null.
    if (hitRect!=null) {
      if (hitRect!!.contains(x, y)) return true
    }
    return false
  }

  open fun invalidateColorTransform() {
    myColorTransformInvalid = true
  }

  open fun invalidateWorldAlpha() {
    myWorldAlphaInvalid = true
  }

  open fun invalidateWorldClipRect() {
    myWorldClipRectInvalid = true
  }

  protected fun invalidateWorldTransform() {
    invalidateWorldTransform(false)
  }

  open fun invalidateWorldTransform(recursive: Boolean) {
    // The base ignores recursive and marks both the transform and the clip rect invalid, because
    // the world clip is derived through the transform.
    myWorldTransformInvalid = true
    myWorldClipRectInvalid = true
  }

  open fun invalidateWorldVisible() {
    myWorldVisibleInvalid = true
  }

  fun rectGlobalToLocal(src: Rectangle, res: Rectangle? = null): Rectangle {
    // Allocates two new points, each reused as its own output, so unlike rectLocalToGlobal it
    // leaves the shared companion points untouched.
    val globalPointA = Point2(src.x, src.y)
    val globalPointB = Point2(src.x + src.width, src.y + src.height)
    val a = globalToLocal(globalPointA, globalPointA)
    val b = globalToLocal(globalPointB, globalPointB)
    return if (res == null) Rectangle(a.x, a.y, b.x - a.x, b.y - a.y)
    else {
      res.x = a.x
      res.y = a.y
      res.width = b.x - a.x
      res.height = b.y - a.y
      res
    }
  }

  fun rectLocalToGlobal(src: Rectangle, res: Rectangle? = null): Rectangle {
    // Maps only the top-left and bottom-right corners and takes their difference as the size. The
    // shared companion points are overwritten.
    ourTempPoint1.x = src.x
    ourTempPoint1.y = src.y
    ourTempPoint2.x = src.x + src.width
    ourTempPoint2.y = src.y + src.height
    val a = localToGlobal(ourTempPoint1, ourTempPoint1)
    val b = localToGlobal(ourTempPoint2, ourTempPoint2)
    return if (res == null) Rectangle(a.x, a.y, b.x - a.x, b.y - a.y)
    else {
      res.x = a.x
      res.y = a.y
      res.width = b.x - a.x
      res.height = b.y - a.y
      res
    }
  }

  /**
   * Returs true if the object wants to be touched
   */
  open fun wantHitTest(): Boolean {
    // By default object wants to be touched if it HitRect is defined
    return (hitRect != null)
  }

  /**
   * Make drag object
   */
  open fun dragged() {
  }

  open fun updateColorTransform() {}

  open fun updateTransform() {
    threadController.checkThread()
    // doUpdateTransform runs only while myUpdateIsEnable is true; the thread check happens either
    // way.
    if (myUpdateIsEnable)
      doUpdateTransform()
  }

  protected fun updateWorldAlpha() {
    if (!myWorldAlphaInvalid) return
    // Reading parent.worldAlpha refreshes the ancestors first. An alpha of 0.5 under a parent
    // whose world alpha is 0.5 gives 0.25.
    if (parent != null) myWorldAlpha = myAlpha * parent!!.worldAlpha
    else myWorldAlpha = myAlpha
    myWorldAlphaInvalid = false
  }

  protected fun updateWorldClipRect() {
    if (!myWorldClipRectInvalid) return
    if (parent != null) {
      val parentWorldClip = parent!!.worldClipRect
      // A parent clip with positive area limits this one. Otherwise this node's own clip mapped to
      // global space is used, or an all-zero rectangle when there is none.
      if (parentWorldClip.area > 0) {
        if (myClipRect == null) {
          myWorldClipRect.x = parentWorldClip.x
          myWorldClipRect.y = parentWorldClip.y
          myWorldClipRect.width = parentWorldClip.width
          myWorldClipRect.height = parentWorldClip.height
        } else {
          // The own clip is mapped into the cached rectangle and then intersected with the
          // parent's. For example, parent (0,0,100,100) and own (50,50,100,100) give left 50, top
          // 50, right 100 and bottom 100, so the result is (50,50,50,50).
          rectLocalToGlobal(myClipRect!!, myWorldClipRect)
          val left = Math.max(parentWorldClip.x, myWorldClipRect.x)
          val top = Math.max(parentWorldClip.y, myWorldClipRect.y)
          val right = Math.min(parentWorldClip.x + parentWorldClip.width, myWorldClipRect.x + myWorldClipRect.width)
          val bottom = Math.min(parentWorldClip.y + parentWorldClip.height, myWorldClipRect.y + myWorldClipRect.height)
          myWorldClipRect.x = left
          myWorldClipRect.y = top
          myWorldClipRect.width = right - left
          myWorldClipRect.height = bottom - top
        }
      } else {
        if (myClipRect != null) {
          rectLocalToGlobal(myClipRect!!, myWorldClipRect)
        } else {
          myWorldClipRect.x = 0f
          myWorldClipRect.y = 0f
          myWorldClipRect.width = 0f
          myWorldClipRect.height = 0f
        }
      }
    }
    // Without a parent, the cached rectangle is left as it was and only the flag is cleared.
    myWorldClipRectInvalid = false
  }

  protected open fun doUpdateTransform() {}

  protected open fun updateWorldTransform() {
    // A root gets the identity matrix. On this path the transform-change signal is not dispatched.
    val parent = this.parent ?: run {
      myWorldTransform[0] = 1f
      myWorldTransform[1] = 0f
      myWorldTransform[2] = 0f

      myWorldTransform[3] = 0f
      myWorldTransform[4] = 1f
      myWorldTransform[5] = 0f

      myWorldTransform[6] = 0f
      myWorldTransform[7] = 0f
      myWorldTransform[8] = 1f

      return
    }

    // Parent matrix entries: the first row is x y z and the second row is p w k.
    val x = parent.worldTransform[0]
    val y = parent.worldTransform[1]
    val z = parent.worldTransform[2]
    val p = parent.worldTransform[3]
    val w = parent.worldTransform[4]
    val k = parent.worldTransform[5]

    val customTransform = this.customTransform
    val a: Float
    val b: Float
    val c: Float
    val d: Float
    val e: Float
    val f: Float
    // A custom transform supplies the local matrix's first six entries directly, replacing scale,
    // rotation, pivot and position.
    if (customTransform != null) {
      a = customTransform[0]
      b = customTransform[1]
      c = customTransform[2]
      d = customTransform[3]
      e = customTransform[4]
      f = customTransform[5]
    } else {
      val cx: Float
      val sx: Float
      // Zero rotation skips the trigonometry and uses exact values.
      if (rotation == 0f) {
        cx = 1f
        sx = 0f
      } else {
        sx = Math.sin(rotation.toDouble()).toFloat()
        cx = Math.cos(rotation.toDouble()).toFloat()
      }
      // Builds scale followed by rotation, with the translation chosen so the pivot lands on (x,
      // y). For example, with no rotation, scaleX 2, pivotX 10 and x 100, c = 100 - 20 = 80, and
      // local x 10 maps to 2*10 + 80 = 100.
      a = scaleX * cx
      b = scaleY * -sx
      c = this.x - pivotX * a - pivotY * b
      d = sx * scaleX
      e = cx * scaleY
      f = this.y - pivotY * e - pivotX * d
    }

    // Stores parent times local, writing only entries 0 to 5; entries 6 to 8 are not written on
    // this path.
    myWorldTransform[0] = x * a + y * d
    myWorldTransform[1] = x * b + y * e
    myWorldTransform[2] = x * c + y * f + z
    myWorldTransform[3] = a * p + d * w
    myWorldTransform[4] = b * p + e * w
    myWorldTransform[5] = p * c + w * f + k
    myWorldTransformInvalid = false
    // Listeners are notified after the flag is cleared, so reading worldTransform inside a
    // listener does not recompute it.
    _onWorldTransformChange?.dispatch(null)
  }

  protected fun updateWorldVisible() {
    if (!myWorldVisibleInvalid) return
    if (parent != null) {
      // True only when this flag and every ancestor's flag are true, with each ancestor checked
      // through its own cached getter.
      myWorldVisible = isVisible && parent!!.isWorldVisible
    } else
      myWorldVisible = isVisible
    myWorldVisibleInvalid = false
  }

  companion object {
    /**
     * Shared scratch points, used as inputs by distanceLocalToGlobal and rectLocalToGlobal; each
     * call overwrites them.
     */
    private val ourTempPoint1 = Point2()
    private val ourTempPoint2 = Point2()

    /**
     * Threshold used by the setters. Near 1, the float spacing is about 1.2e-7, which is larger
     * than this, so at that scale only identical values are skipped.
     */
    const val EPS = 0.00000001f
  }

}
