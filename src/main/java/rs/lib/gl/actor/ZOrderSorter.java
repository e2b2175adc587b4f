package rs.lib.gl.actor;

import app.core.AppConfig;
import engine.display.DisplayContainer;
import engine.display.DisplayObject;

public class ZOrderSorter {

    /**
    * Reorders the children of the container by pseudoZ, highest first.
    * Children whose pseudoZ is NaN are skipped.
    *
    * @param container The container whose children are reordered
    */
    public static void sortByZ(DisplayContainer container) {
        // Selection sort over the live child list: each pass moves the highest later child in
        // front of the current one.
        int count = container.getChildren().size();
        for (int i = 0; i < count; i++) {
            DisplayObject activeDob = container.getChildAt(i);
            float activeZ = activeDob.pseudoZ;
            // NaN children are left where they are and are not used as a starting point, though
            // they can still be compared against.
            if (Float.isNaN(activeZ)) continue;

            DisplayObject highestDob = null;
            float highestZ = activeZ;
            for (int j = i; j < count; j++) {
                DisplayObject looseDob = container.getChildAt(j);
                float looseZ = looseDob.pseudoZ;
                if (looseZ > highestZ) {
                    highestDob = looseDob;
                    highestZ = looseZ;
                }
            }
            // No later child is higher, so the current child stays in place.
            if (highestDob == null) continue;
            if (highestDob == activeDob) {
                AppConfig.error("unexpected");
            }
            // Index is looked up again because earlier moves shift children within the list.
            container.addChildAt(highestDob, container.getChildren().indexOf(activeDob));
        }
    }

}
