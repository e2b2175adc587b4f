/*
 * A task that invalidates one MomentWeatherController when run; showPrecipitationDialog posts one
 * after each list choice.
 */
package app.debug;

import support.core.Task2;

import yo.lib.model.location.moment.MomentWeatherController;

class InvalidateRunnable implements Task2 {
    final MomentWeatherController controller;

    InvalidateRunnable(DebugPanel debugPanel, MomentWeatherController weatherController) {
        this.controller = weatherController;
    }

    @Override
    public void run() {
        this.controller.invalidate();
    }
}
