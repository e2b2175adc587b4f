/*
 * Creates Man instances by a numeric type and, through isOfType, checks a man against a type.
 * Every man made is given the landscape view's vector scale. Type 6 only adds the sit flag to an
 * adult.
 */
package yo.lib.gl.town.man;

import yo.lib.gl.town.creature.CreatureContext;

/**
 * Makes the town's people by type: 1 an adult (man or woman), 3 a man (out at night), 4 anyone
 * (children one time in five), 5 a child, 6 an adult who sits (benches, cafe).
 */
public class ClassicManFactory {
	private CreatureContext myContext;

	public ClassicManFactory(CreatureContext context) {
		myContext = context;
	}

	public Man createAnyone() {
		return createForType(4);
	}

	public Man createForType(int type) {
		Man man;
		if (type == 3) {
			man = new NewMan(myContext);
		} else if (type == 5 || type == 4 && Math.random() < 0.2) {
			man = Math.random() < 0.5 ? new Boy(myContext) : new Girl(myContext);
		} else {
			man = Math.random() < 0.5 ? new NewMan(myContext) : new Woman(myContext);
		}
		man.vectorScale = myContext.landscapeView.getVectorScale();
		if (type == 6) man.requireSit = true;
		return man;
	}

	public static boolean isOfType(Man man, int type) {
		// Type 6 checks only the sit flag, so a sitting man also matches type 1 or 3 by his class.
		// Types other than 1, 3, 5 and 6 match everyone.
		if (type == 6) return man.requireSit;
		if (type == 5) return man instanceof Boy || man instanceof Girl;
		if (type == 3) return man instanceof NewMan;
		if (type == 1) return man instanceof NewMan || man instanceof Woman;
		return true;
	}

	public void dispose() {
		myContext = null;
	}
}
