/*
 * Loads the UI theme atlas for the device's screen density as a single child ThemeAtlasLoadTask.
 * doInit picks the density bucket and configures the child with the PNG and binary raw resources
 * for that bucket. Bucket 5 falls back to bucket 4 with an extra scale factor. Once finished,
 * getResult returns the loaded atlas, and cancelling the child also marks this task cancelled.
 */
package yo.host;

import rs.lib.gl.texture.ThemeAtlas;
import rs.lib.gl.ui.ThemeAtlasLoadTask;

import app.core.DeviceFlags;
import app.core.RsSystemContext;
import support.core.DensityBuckets;
import task.CompositeTask;
import task.TaskEvent;
import app.sprite.Renderer;

import yo.app.R;

public class UiResourceLoadTask extends CompositeTask {
    private ThemeAtlasLoadTask loadTask;
    private Renderer stage;
    /**
     * The bucket actually used for resources, set in doInit; bucket 5 is stored as 4.
     */
    public int dpiId;

    public UiResourceLoadTask(Renderer renderer) {
        this.stage = renderer;
    }

    /**
     * Buckets 0 to 4 map to the ldpi through xxhdpi files; any other id throws.
     */
    private int getBinResId(int dpiId) {
        if (dpiId == 0) {
            return R.raw.ldpi_ui_bin;
        }

        if (dpiId == 1) {
            return R.raw.mdpi_ui_bin;
        }

        if (dpiId == 2) {
            return R.raw.hdpi_ui_bin;
        }

        if (dpiId == 3) {
            return R.raw.xhdpi_ui_bin;
        }

        if (dpiId == 4) {
            return R.raw.xxhdpi_ui_bin;
        }

        throw new IllegalStateException("Unexpected dpiId=" + dpiId + ", dpiScale=" + DensityBuckets.INSTANCE.getScale(dpiId));
    }

    private int getScaledSize(int dpiId) {
        // The edge is 512 times the bucket scale, truncated by the int cast. For example, a scale
        // of 1.5 gives 768.
        return (int) (512 * DensityBuckets.INSTANCE.getScale(dpiId));
    }

    private int getPngResId(int dpiId) {
        if(dpiId == 0) {
            return R.raw.ldpi_ui_png;
        }

        if (dpiId == 1) {
            return R.raw.mdpi_ui_png;
        }

        if(dpiId == 2) {
            return R.raw.hdpi_ui_png;
        }

        if(dpiId == 3) {
            return R.raw.xhdpi_ui_png;
        }

        if(dpiId == 4) {
            return R.raw.xxhdpi_ui_png;
        }

        throw new IllegalStateException("Unexpected dpiId=" + dpiId + ", dpiScale=" + DensityBuckets.INSTANCE.getScale(dpiId));
    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        if (this.loadTask.isCancelled()) {
            this.setCancelled(true);
        }
    }

    @Override
    protected void doInit() {
        int dpiId = DeviceFlags.dpiId;
        float scale = 1;
        // The resource mappings stop at bucket 4, so bucket 5 uses those files scaled by
        // scale(5)/scale(4). For example, scales of 4 and 3 give 1.333.
        if (dpiId == 5) {
            scale = DensityBuckets.INSTANCE.getScale(5) / DensityBuckets.INSTANCE.getScale(4);
            dpiId = 4;
        }
        this.dpiId = dpiId;
        ThemeAtlasLoadTask themeAtlasLoadTask = new ThemeAtlasLoadTask(stage, RsSystemContext.getInstance().getContext(), this.getPngResId(dpiId), this.getBinResId(dpiId));
        this.loadTask = themeAtlasLoadTask;
        themeAtlasLoadTask.scale = scale;
        themeAtlasLoadTask.scaledSize = this.getScaledSize(dpiId);
        this.add(this.loadTask);
    }

    /**
     * Valid only after doInit and before clearLoadTask, because it reads from the child task.
     */
    public ThemeAtlas getResult() {
        return this.loadTask.getAtlas();
    }

    public ThemeAtlasLoadTask getLoadTask() {
        return this.loadTask;
    }

    public void clearLoadTask() {
        this.loadTask = null;
    }
}
