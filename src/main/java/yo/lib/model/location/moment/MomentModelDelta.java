/*
 * A plain flag holder; both fields start false, so a fresh delta reports no change until code sets
 * them.
 */
package yo.lib.model.location.moment;

/**
 * What changed in a MomentModel: its weather or its moment.
 */
public final class MomentModelDelta {
    public boolean weather;
    public boolean moment;
}
