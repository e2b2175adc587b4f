/*
 * Script base that keeps the actor it was built for, for subclasses to act on.
 */
package rs.lib.gl.actor;

import app.core.script.Script;

public class ActorComponent extends Script {
    protected Actor myActor;

    public ActorComponent(Actor actor) {
        myActor = actor;
    }

    public Actor getActor() {
        return myActor;
    }

}
