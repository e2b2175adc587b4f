/*
 * Builds the north street block at distance 245 from a backdrop layout, a fence, a bench, the cafe
 * group, a shop and a kiosk, each added and then made visible. The fence and the shop receive the
 * street model in their constructors and the shared street before they are added.
 */
package app.landscape.houses.north;

import app.landscape.houses.street.StreetModel;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.street.Street;

public class StreetBlock extends LandscapePart {
	public Layout backdrop;
	public Fence fence;
	public Bench bench;
	public CafePart cafe;
	public TrainCollectionPreloadTask shop;
	public Kiosk kiosk;

	public StreetBlock(StreetModel streetModel, Street street, CarStreet carStreet) {
		setDistance(245);

		add(backdrop = new Layout());
		backdrop.setVisible(true);

		fence = new Fence(streetModel);
		// The street is set before add, so it is already present when the fence joins the block.
		fence.street = street;
		add(fence);
		fence.setVisible(true);

		add(bench = new Bench());
		bench.setVisible(true);

		add(cafe = new CafePart());
		cafe.setVisible(true);

		// The shop is built with the same street model as the fence.
		shop = new TrainCollectionPreloadTask(streetModel);
		shop.street = street;
		add(shop);
		shop.setVisible(true);

		add(kiosk = new Kiosk());
		kiosk.setVisible(true);
	}
}
