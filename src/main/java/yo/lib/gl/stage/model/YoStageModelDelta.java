/*
 * Flags that YoStageModel fills and that parts read in their change handlers; momentModelDelta is
 * null when the change came without one.
 */
package yo.lib.gl.stage.model;

import yo.lib.model.location.moment.MomentModelDelta;

/**
 * What changed in the stage model: all of it, the light (the sun's height), the weather, or the
 * day (date and season).
 */
public class YoStageModelDelta {
    public boolean all;
    public boolean light;
    public boolean weather;
    public boolean day;
    public MomentModelDelta momentModelDelta;
}
