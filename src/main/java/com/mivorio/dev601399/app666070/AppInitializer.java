package com.mivorio.dev601399.app666070;

/**
 * Start-up work that runs once the application has stored its context.
 */
final class AppInitializer {

    private AppInitializer() {
    }

    /**
     * Joins the application's foreground tracking to {@link ForegroundMonitor}.
     */
    static void initialize() {
        MivorioApplication.foregroundListener = MivorioApplication::notifyForeground;
    }
}
