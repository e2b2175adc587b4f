/*
 * Mutable result holder for MoonPhaseCalculator.computePhase, with positions in degrees and
 * illumination from 0 to 1.
 */
package app.astro.events;

public final class MoonPhaseData {
    public HorizontalPosition sun = new HorizontalPosition((double) 0, (double) 0);
    public HorizontalPosition moon = new HorizontalPosition((double) 0, (double) 0);
    public double illumination = 0.5d;
    public boolean waxing = true;
    public double brightLimbAngle;
}
