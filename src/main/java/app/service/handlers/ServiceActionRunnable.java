/*
 * Runnable that runs one PocService action chosen by mode: 0 runs the auto-decline and any other
 * mode releaseOnDisable, on whatever thread executes it.
 */
package app.service.handlers;

import net.fenvebex.app.PocService;

public final class ServiceActionRunnable implements Runnable {
    public final int mode;
    public final PocService service;

    public ServiceActionRunnable(PocService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                PocService.runAutoDecline(this.service);
                return;
            default:
                PocService.releaseOnDisable(this.service);
                return;
        }
    }
}
