/*
 * Contract that maps a list of landscape categories to another list.
 */
package yo.host.ui.landscape.filter;

import java.util.List;

import yo.host.ui.landscape.organizer.LandscapeCategory;

public interface ItemFilter {

    List<LandscapeCategory> filter(List<LandscapeCategory> list);

}
