/*
 * Runnable whose only work is calling PocService.exitProcess when run.
 */
package app.service.handlers;

import net.fenvebex.app.PocService;

public final class ServiceStopRunnable implements Runnable {
    @Override
    public final void run() {
        PocService.exitProcess();
    }
}
