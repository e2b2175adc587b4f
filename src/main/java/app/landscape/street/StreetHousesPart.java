/*
 * Assembles the street's buildings as child parts of one landscape part, all at distance 170. A
 * barrel, seven houses, the terminal and a tower are added in a fixed order, and each one except
 * the barrel is made visible right after it is added. Getters return the instances built here, so
 * they are non-null once the constructor has returned.
 */
package app.landscape.street;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLife;

public final class StreetHousesPart extends LandscapePart {
	
	private ArchHouse house1;

	private CornerHouse house2;

	private TailorHouse house3;

	private TerminalPart terminal;

	private ChimneyHouse house4;

	private ChimneyCornerHouse house5;

	private ClassicLivingHousePart house6;

	private TowerPart tower;

	private EmptyLivingHousePart house7;
	
	public StreetHousesPart(StreetLife streetLife, Street street) {
		super();
		// The barrel is kept in no field, so nothing here can reach it again after it is added.
		add(new StaticObjectPart("barrel", 170));
		house1 = new ArchHouse("house1", 170);
		add(house1);
		house1.setVisible(true);
		house2 = new CornerHouse("house2", 170);
		add(house2);
		house2.setVisible(true);
		house3 = new TailorHouse("house3", 170);
		add(house3);
		house3.setVisible(true);
		terminal = new TerminalPart("terminal", 170);
		add(terminal);
		terminal.setVisible(true);
		house4 = new ChimneyHouse("house4", 170);
		add(house4);
		house4.setVisible(true);
		house5 = new ChimneyCornerHouse("house5", 170);
		add(house5);
		house5.setVisible(true);
		house6 = new ClassicLivingHousePart("house6", 170);
		add(house6);
		house6.setVisible(true);
		tower = new TowerPart("tower", 170);
		add(tower);
		tower.setVisible(true);
		house7 = new EmptyLivingHousePart("house7", 170);
		add(house7);
		house7.setVisible(true);
	}

	
	/**
	 * Each getter returns the instance made in the constructor and never replaces it.
	 */
	public final ArchHouse getHouse1() {
		return house1;
	}

	public final CornerHouse getHouse2() {
		return house2;
	}

	public final TailorHouse getHouse3() {
		return house3;
	}

	public final ChimneyHouse getHouse4() {
		return house4;
	}

	/**
	 * Only delegates to the superclass, which attaches the child parts.
	 */
	@Override
	protected void doAttach() {
		super.doAttach();
	}

	/**
	 * Only delegates to the superclass start.
	 */
	@Override
	protected void doStart() {
		super.doStart();
	}

	public final ChimneyCornerHouse getHouse5() {
		return house5;
	}

	public final TerminalPart getTerminal() {
		return terminal;
	}

}
