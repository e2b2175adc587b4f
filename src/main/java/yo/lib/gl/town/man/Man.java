/*
 * Represents a person who walks the town streets. It raises an umbrella hand in rain or hail while
 * outside, and it can grow to double size after repeated taps. selectStreetLocation places the
 * man: a GateLocation gets the man, a location with a road goes through addToRoad, and other
 * locations set coordinates directly. In the last two cases the man then joins the street life.
 * Each tick advances the body animation, eases the size phase toward the big state, counts down
 * the tap window, ticks the hearts controller and finally runs the base tick. The big state is the
 * big request without a big threat, and it is recomputed whenever either flag changes.
 */
package yo.lib.gl.town.man;

import rs.lib.util.RandomUtils;

import app.core.AppConfig;
import support.core.DebugFlags;
import engine.display.DisplayObject;
import app.sprite.MotionEventWrapper;
import app.signal.DataEvent;
import app.sound.SoundPlayer;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.creature.CreatureContext;
import yo.lib.gl.town.street.Avenue;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

public class Man extends Creature {
    /**
     * Default role value that new men start with.
     */
    protected static int NO = 0;
    public static final float SYMBOL_SCALE = 0.35f;

    private ManHeartsController myHeartsController;

    public StreetLocation streetLocation;
    private boolean myIsUmbrellaHandSelected = false;
    private boolean myIsOutside = true;
    private Man myPreviousMan;
    public float age = Float.NaN;
    public boolean randomHeight = true;
    /**
     * Can hold umbrella if needed
     */
    public boolean canHoldUmbrella = true;
    /**
     * Taps counted toward the big toggle; tick sets this back to 0 when the tap window runs out.
     */
    private int myTapCounter = 0;
    /**
     * Milliseconds left in the tap window, or -1 when no countdown is running; each tap restarts
     * it at 10000.
     */
    private float myTapCounterResetMs = -1f;
    public int role = NO;
    /**
     * Can have enlarged size
     */
    public boolean canBeBig = true;
    public boolean requireSit = false;
    public boolean canSitFront = false;
    private boolean myIsBig = false;
    private boolean myIsBigThreat = false;
    private boolean myIsBigRequest = false;
    /**
     * Size phase from 0 (normal) to 1 (double size), eased in tick; at 0.001 per ms a full change
     * takes 1000 ms.
     */
    private float myBigPhase = 0;
    private float myBigPhaseSpeed = 0.001f;

    /**
     * Each instance is named from the shared counter, which is then incremented so later men get
     * different names.
     */
    public Man(CreatureContext creatureContext) {
        super(creatureContext);
        name = "man-" + ourNameCounter;
        ourNameCounter++;
        autoDisposeOnExit = true;
    }

    /**
     * Refreshes the umbrella state on add, so the man matches the current weather before any stage
     * change arrives.
     */
    protected void doAdded () {
        super.doAdded();
        reflectWeather();
    }

    /**
     * Leaves the road and drops the location before base disposal, so the road no longer holds a
     * disposed man.
     */
    protected void doDispose() {
        if (myHeartsController != null) {
            myHeartsController.dispose();
        }
        if (streetLocation != null) {
            if (streetLocation.road != null) streetLocation.road.remove(this);
            streetLocation = null;
        }
        super.doDispose();
    }

    /**
     * Leaves the road but keeps streetLocation, unlike doDispose.
     */
    protected void doRemoved() {
        if (streetLocation != null && streetLocation.road != null) {
            streetLocation.road.remove(this);
        }
        super.doRemoved();
    }

    /**
     * Example with canBeBig: taps one and two play the tap sound. Tap three inside the 10 s
     * window, with no threat, resets the counter, turns big on and plays only the power-up sound.
     * While big is requested, any tap turns it off again and plays the tap sound. Under a threat
     * the counter keeps growing, so the first tap after the threat clears toggles at once.
     */
    protected void doTap(MotionEventWrapper e) {
        myTapCounter++;
        myTapCounterResetMs = 10000;
        boolean bigAction = false;
        if (canBeBig) {
            if (myTapCounter >= 3 && !myIsBigThreat) {
                myTapCounter = 0;
                bigAction = true;
            }

            if (bigAction || myIsBigRequest) {
                bigAction();
                if (!myIsBigRequest) makeTapSound();
                return;
            }
        }

        makeTapSound();
    }

    /**
     * The power-up sound plays only when turning big on; turning it off is silent here.
     */
    private void bigAction() {
        if (!myIsBigRequest) makeMarioSound("mario_powerup");
        myIsBigRequest = !myIsBigRequest;
        validateBig ();
    }

    protected boolean doNeedUmbrellaHand() {
        return false;
    }

    protected void doToast() {
    }

    /**
     * World z is set first because an Avenue derives a missing x from getWorldZ and the direction.
     */
    private void addToRoad(StreetLocation streetLocation) {
        if (isDisposed()) return;
        if (!Float.isNaN(streetLocation.z)) setWorldZ(streetLocation.z);

        float screenX = streetLocation.x;
        if (Float.isNaN(screenX) && streetLocation.road instanceof Avenue) screenX = ((Avenue)streetLocation.road).getXForZ(getWorldZ(), streetLocation.direction);
        if (!Float.isNaN(screenX)) setScreenX(screenX);
        if (streetLocation.direction != 0) setDirection(streetLocation.direction);
        if (streetLocation.road != null) {
            streetLocation.road.add(this);
        }
        if (streetLocation.road instanceof Street) {
            Street street = (Street)streetLocation.road;
            myBody.selectArmature("Profile");
            // anchor 1 - road start, anchor 2 - road end
            if (streetLocation.anchor == 1) {
                // Half the man's width beyond the road's x1 end.
                setScreenX(streetLocation.road.x1 - getWidth()/2);
            }
            else if (streetLocation.anchor == 2) {
                setScreenX(streetLocation.road.x2 + getWidth()/2);
            }
        }
        else if (streetLocation.road instanceof Avenue) {
            Avenue avenue = (Avenue)streetLocation.road;
            // Direction 4 shows the front armature; any other direction shows the back.
            myBody.selectArmature(streetLocation.direction == 4 ? "Front" : "Back");
        }
    }

    /**
     * When the view or stage is missing or disposed, the crashlytics debug flag turns this into an
     * exception with diagnostics; otherwise the event is ignored.
     */
    public void onStageModelChange(DataEvent e) {
        if(isDisposed()) {
            return;
        }
        if (this.landscapeView == null || this.landscapeView.getYostage() == null || this.landscapeView.getYostage().isDisposed()) {
            if (DebugFlags.crashlyticsEnabled) {
                String message = "problem, name=" + this.name + ", this=" + this + ", landscape=" + this.landscapeView.getLandscape();
                DisplayObject parent = this.parent;
                message += ", parent=" + parent;
                if (parent != null) {
                    message += ", parent.name=" + parent.name;
                }
                if (this.landscapeView != null) {
                    message += ", getLandscape().isDisposed()=" + this.landscapeView.getLandscape().isDisposed() + ", yostage=" + this.landscapeView.getYostage();
                    if (this.landscapeView.getYostage() != null) {
                        message += ", yostage.isDisposed()=" + this.landscapeView.getYostage().isDisposed();
                    }
                }
                throw new RuntimeException(message);
            }
            return;
        }
        YoStageModelDelta delta = (YoStageModelDelta)e.data;
        // Only weather changes, or a full change, touch the umbrella.
        if(delta.all || delta.weather) {
            reflectWeather();
        }
        super.onStageModelChange(e);
    }

    private void reflectWeather() {
        updateUmbrellaHand ();
    }

    private void updateUmbrellaHand() {
        Precipitation p = getWeather().sky.precipitation;
        // Indoors no umbrella is raised, even in rain or hail.
        boolean isSelected = (p.isRain() || p.isHail() || doNeedUmbrellaHand()) && myIsOutside;
        selectUmbrellaHand(isSelected);
    }

    /**
     * Walks the chain of previous men looking for man. count caps the walk at 21 links, so a cycle
     * in the chain returns false instead of recursing forever. Example: when man is the previous
     * man of this man's previous man, the second call, with count 1, returns true.
     */
    public boolean findInPreviousMen(Man man, int count) {
        if (count > 20) {
            AppConfig.log("findInPreviousMen(), stack overflow");
            return false;
        }
        Man previousMan = this.getPreviousMan();
        if(previousMan == null) return false;
        if(previousMan == man) return true;
        return previousMan.findInPreviousMen(man, count + 1);
    }

    public Man getPreviousMan() {
        return myPreviousMan;
    }

    public void setPreviousMan(Man man) {
        myPreviousMan = man;
    }

    public void onArmatureChange() {
        this.updateLight();
    }

    public void requestToast() {
        this.doToast();
    }

    private void removeFromRoad(StreetLocation streetLocation) {
        if (this.isDisposed()) return;
        if (streetLocation.road != null) streetLocation.road.remove(this);
    }

    public void randomise() {
        float s = (float)this.vectorScale;
        // Animation speeds shrink as vectorScale grows.
        animationXSpeed = 13/s;
        animationZSpeed = 30/s;
        float speed = RandomUtils.randomFloat((float)20, (float)27);
        // Example: a random 20 gives 20/1000/0.35 ≈ 0.057, times the vector scale.
        speed = speed/1000/SYMBOL_SCALE*s;
        this.setPreferredSpeed(speed);
        this.setSpeed(speed);
        this.getManBody().randomise();
    }

    public ManBody getManBody() {
        return (ManBody) myBody;
    }

    /**
     * The same location is ignored. A disposed man that already has a location keeps it unchanged.
     */
    public void selectStreetLocation (StreetLocation streetLocation) {
        if(this.streetLocation == streetLocation) return;
        if (this.streetLocation != null) {
            if (this.isDisposed()) return;
            if (this.streetLocation.road != null) {
                this.streetLocation.road.remove(this);
            }
        }
        if (streetLocation != null) {
            if (streetLocation instanceof GateLocation) {
                ((GateLocation)streetLocation).selected(this);
            }
            else {
                if (streetLocation.road != null) {
                    addToRoad(streetLocation);
                }
                else {
                    if (!Float.isNaN(streetLocation.z)) this.setWorldZ(streetLocation.z);
                    if (!Float.isNaN(streetLocation.x)) this.setScreenX(streetLocation.x);
                    if (!Float.isNaN(streetLocation.y)) this.setScreenY(streetLocation.y);
                    if (streetLocation.direction != 0) this.setDirection(streetLocation.direction);
                }

                // Adding only when not already a child prevents a second entry in the street life.
                boolean isBusy = this.myStreetLife.isChild(this);
                if (!isBusy) this.myStreetLife.addActor(this);
            }
        }
        // Stored last, so null and gate locations are recorded too.
        this.streetLocation = streetLocation;
    }

    public void selectUmbrellaHand(boolean val) {
        if (this.myIsUmbrellaHandSelected == val) return;
        this.myIsUmbrellaHandSelected = val;
        // The body is asked to redraw only on a real change.
        this.getManBody().reflectUmbrellaState();
    }

    public boolean isUmbrellaHandSelected() {
        return this.myIsUmbrellaHandSelected;
    }

    public boolean getBig() {
        return myIsBig;
    }

    public void setBigThreat (boolean newValue) {
        if (myIsBigThreat == newValue) return;
        myIsBigThreat = newValue;
        validateBig();
    }

    public void setBigRequest (boolean newValue) {
        if (myIsBigRequest == newValue) return;
        myIsBigRequest = newValue;
        validateBig();
    }

    private void validateBig() {
        // Example: a request during a threat leaves the man normal; clearing the threat makes him
        // big with no tap.
        myIsBig = myIsBigRequest && !myIsBigThreat;
    }

    private void makeMarioSound(String name) {
        if (landscapeView == null) return;
        SoundPlayer pool = landscapeView.getYostage().getSoundPool();
        SoundPlayer.Sound sound = pool.load("yolib/"+name);
        // Maps screen x over the view width to -1..1: the left edge gives -1, the centre 0 and the
        // right edge 1; it is clamped below.
        float panPosition = (getScreenX()/landscapeView.getWidth()) * 2 - 1;
        float alpha = 0.4f;
        if (myStreetLife != null && !Float.isNaN(myStreetLife.identityVolumeZ)) {
            float v = myStreetLife.identityVolumeZ;
            // Falls off with the square of depth: at twice the reference depth, 0.4 becomes 0.1.
            alpha *= v*v / (myWorldZ*myWorldZ);
        }
        sound.pan = Math.min(1, Math.max(-1, panPosition));
        sound.volume = Math.min(1, Math.max(0, alpha));
        sound.play();
    }

    @Override
    public MomentWeather getWeather() {
        MomentWeather momentWeather =  super.getWeather();
        if(momentWeather != null) return momentWeather;
        // Falls back to test weather when the base class has none.
        return myTestWeather;
    }

    public void setHeartsController(ManHeartsController cont) {
        // A controller can be set only once; a second call throws.
        if(myHeartsController != null) throw new Error("myHeartsController is not null");
        this.myHeartsController = cont;
    }


    public void setOutside(boolean value) {
        if (myIsOutside == value) return;

        myIsOutside = value;
        updateUmbrellaHand ();
    }


    public void tick(long deltaMs) {
        if (isDisposed()) return;
        LandscapePart landscape = landscapeView;
        // A disposed landscape stops the tick, or throws under the crashlytics debug flag.
        if (landscape != null && landscape.isDisposed) {
            if (DebugFlags.crashlyticsEnabled) {
                String message = "Man.tick(), Landscape is disposed, myLandscape=" + landscapeView.getLandscape() + ", man.name=" + this.name;
                DisplayObject parent = this.parent;
                message += ", parent=" + parent;
                if (parent != null) message += ", parent.name=" + parent.name;
                throw  new RuntimeException(message);
            }
            return;
        }

        float deltaSec = deltaMs/1000f;

        if (myBody == null) {
            AppConfig.log("myBody is null");
        }

        myBody.advanceTime(deltaSec);

        if (myIsBig) {
            if (myBigPhase != 1f) {
                // A 16 ms frame moves the phase by 0.016. The scale is the identity scale times 1
                // plus the phase, so it reaches double size at phase 1.
                myBigPhase += myBigPhaseSpeed * deltaMs;
                if (myBigPhase > 1f) myBigPhase = 1f;
                setScale(getIdentityScale()*(1f + myBigPhase*1));
            }
        }
        else {
            if (myBigPhase != 0) {
                myBigPhase -= myBigPhaseSpeed * deltaMs;
                if (myBigPhase < 0) myBigPhase = 0;
                setScale(getIdentityScale()*(1f + myBigPhase*1));
            }
        }

        if (myTapCounterResetMs != -1) {
            myTapCounterResetMs -= deltaMs;

            // The window has run out, so the taps collected so far no longer count toward the
            // toggle.
            if (myTapCounterResetMs < 0) {
                myTapCounterResetMs = -1;
                myTapCounter = 0;
            }
        }

        // The hearts are updated before the base tick.
        if (myHeartsController != null) myHeartsController.tick(deltaMs);

        super.tick (deltaMs);
    }

    /**
     * A step of the walk has ended: the light follows the man's depth.
     */
    public void controlPoint() {
        updateLight();
    }
}
