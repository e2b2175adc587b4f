/*
 * Script component bound to a creature. On tap it first forwards the tap to a sub-script that is
 * also a CreatureScript, then calls the doTap hook for subclasses.
 */
package yo.lib.gl.town.creature;

import rs.lib.gl.actor.ActorComponent;

public class CreatureScript extends ActorComponent {

	protected Creature myCreature;

	public CreatureScript(Creature creature) {
		super(creature);
		myCreature = creature;
	}
	
	public Creature getCreature(){
		return myCreature;
	}

	public void tap() {
		if(mySubScript != null) {
			if(mySubScript instanceof CreatureScript) {
				((CreatureScript)mySubScript).tap();
			}			
		}
		doTap();
	}

	protected void doTap() {}
	
}
