/*
 * Carries no fields of its own; setContent() rejects a null source and copies only the base entity
 * state.
 */
package yo.lib.model.weather.model.part;

import kotlin.jvm.internal.Intrinsics;

import yo.lib.model.yodata.YoDataEntity;

/**
 * The state of the water near the place.
 */
public final class Water extends YoDataEntity {

    public final void setContent(Water water) {
        Intrinsics.checkParameterIsNotNull(water, "p");
        super.setDataEntity(water);
    }
}
