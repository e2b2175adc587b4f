/*
 * Assembles the main line at distance 300 by adding, in order, a plain house, a church, a cinema,
 * a town hall, a static flag object, the FlagPart, a school, a terrace house and an empty house.
 * Every house is made visible explicitly.
 */
package app.landscape.houses.mainline;

import app.landscape.houses.hall.TownHall;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class MainLineBlock extends LandscapePart {

	public PlainHouse firstHouse;
	public ChurchHouse churchPart;
	public CinemaHouse cinemaPart;
	public TownHall townHall;
	public SchoolHouse schoolPart;
	public TerraceHouse house2;
	public EmptyHouse house3;

	public MainLineBlock (String name) {
		super(name);
		setDistance(300);

		add(firstHouse = new PlainHouse("second_line_house_1", 310));
		firstHouse.setVisible(true);

		add(churchPart = new ChurchHouse("church", 310));
		churchPart.setVisible(true);

		add(cinemaPart = new CinemaHouse("cinema", 310));
		cinemaPart.setVisible(true);

		add(townHall = new TownHall("town_hall"));
		townHall.setVisible(true);

		// The static flag object is added but hidden and made non-interactive, and the FlagPart
		// named flag2 follows it.
		StaticObjectPart flag = new StaticObjectPart("flag", 310);
		flag.interactive = false;
		flag.setVisible(false);
		add(flag);

		add(new FlagPart("flag2", 310));
		
		add(schoolPart = new SchoolHouse("school", 310));
		schoolPart.setVisible(true);

		add(house2 = new TerraceHouse("second_line_house_2", 310));
		house2.setVisible(true);
		
		add(house3 = new EmptyHouse("second_line_house_3", 310));
		house3.setVisible(true);
	}


}
