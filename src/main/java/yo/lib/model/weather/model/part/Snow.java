/*
 * Carries no fields of its own; setContent() rejects a null source and copies only the base entity
 * state.
 */
package yo.lib.model.weather.model.part;

import kotlin.jvm.internal.Intrinsics;

import yo.lib.model.yodata.YoDataEntity;

/**
 * Snow of a precipitation.
 */
public final class Snow extends YoDataEntity {

    public final void setContent(Snow snow) {
        Intrinsics.checkParameterIsNotNull(snow, "p");
        super.setDataEntity(snow);
    }
}
