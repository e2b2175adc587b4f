/*
 * Shows a cinema whose poster changes each week. On attach it picks one entry from a fixed poster
 * table by the stage day's number. It then passes the entry to a CinemaLighting helper for the
 * marquee, builds the poster display object from the entry's symbol and puts it in the poster
 * frame. Light updates go first to the lighting helper and then tint the poster, so doUpdateLight
 * relies on the poster field that doAttach sets.
 */
package app.landscape.houses.mainline;

import app.core.AppConfig;

import engine.display.DisplayContainer;
import engine.display.DisplayObject;
import s.a.i0.time.DateUtils;

import yo.lib.gl.town.house.SimpleHousePart;

public class CinemaHouse extends SimpleHousePart {
	private DisplayObject poster;

	/**
	 * Each entry pairs a title with the symbol used to build it, and one title appears twice with
	 * different symbols, so the index, not the title, identifies a poster.
	 */
	private static final Poster[] posters = {
	        new Poster("American Sniper", "PosterAmericanSniper"),
            new Poster("Avatar", "PosterAvatar"),
            new Poster("Star Wars", "PosterStarWars"),
            new Poster("85 Minutes", "Poster85Minutes"),
            new Poster("Anchorman", "PosterAnchorman"),
            new Poster("Pulp Fiction", "PosterPulpFiction"),
            new Poster("Legend", "PosterLegend"),
            new Poster("Casablanca", "PosterCasablanca"),
            new Poster("Pulp Fiction", "PosterPulpFiction2"),
            new Poster("Terminator", "PosterTerminator"),
            new Poster("Some Like It Hot", "PosterSomeLikeItHot"),
            new Poster("Rocky", "PosterRocky"),
            new Poster("Forrest Gump", "PosterForrestGump"),
            new Poster("Jaws", "PosterJaws"),
	};

	/**
	 * With the table as written, 7 selects the Casablanca entry.
	 */
	private static int defaultPosterIndex = 7;

	private CinemaLighting lighting = new CinemaLighting(this);

	public CinemaHouse(String name, float distance) {
		super(name, distance);
	}

	@Override
	protected void doAttach() {
        // a different poster each week
        int poserIndex = (int) (DateUtils.dayNumber(stageModel.getDay().getDate()) / 7 % posters.length);
        // Debug and test modes replace the date-based choice with the fixed default index, so the
        // poster does not change with the date.
        if (AppConfig.debugMode || AppConfig.testMode) {
			poserIndex = defaultPosterIndex;
		}
        // The week count wraps around the table length; for example, day 100 gives 100 / 7 = 14
        // weeks, and 14 % 14 = 0, so the first entry.
        Poster poster = posters[poserIndex];
        // Both the marquee and the poster frame are found by child name in the content container
        // and cast to containers.
        DisplayContainer marquee = (DisplayContainer) getContentContainer().getChildByName("marquee");
        lighting.initMarquee(marquee, poster);
        DisplayContainer posterContainer = (DisplayContainer) getContentContainer().getChildByName("posterFrame_container");

        this.poster = buildDobForKey(poster.symbol);
        // If the symbol builds nothing, a warning is logged and the method returns before
        // super.doAttach, so the base attach step does not run for this house.
        if (this.poster == null) {
            AppConfig.logWarning("myPoster is null, symbol=" + poster.symbol);
            return;
        }
        posterContainer.addChild(this.poster);
        super.doAttach();
    }

	@Override
	protected void doUpdateLight(float[] inner, float[] outer, boolean isDayOutside) {
		lighting.updateLight(inner, outer, isDayOutside);
		// The poster takes the outer transform while it is day outside and the inner one
		// otherwise.
		float[] colorTransform = isDayOutside ? outer : inner;
		poster.setColorTransform(colorTransform);

	}


}
