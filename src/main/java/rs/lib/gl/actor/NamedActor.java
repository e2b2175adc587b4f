/*
 * Event that carries a type and the actor it concerns.
 */
package rs.lib.gl.actor;

import app.event.Event;

public class NamedActor extends Event {

    public NamedActor(String type, Actor actor) {
        super(type);
        this.actor = actor;
    }

    public Actor actor;

}
