/*
 * Base for man scripts: a CreatureScript that also keeps its creature typed as Man in myMan for
 * subclasses.
 */
package yo.lib.gl.town.man;

import yo.lib.gl.town.creature.CreatureScript;

/**
 * A script of a man.
 */
public class ManScript extends CreatureScript {
	protected Man myMan;

	public ManScript(Man man) {
		super(man);
		myMan = man;
	}

	public Man getMan() {
		return myMan;
	}
}
