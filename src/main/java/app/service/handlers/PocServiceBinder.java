/*
 * Binder that carries the PocService instance, so whoever receives it can reach the service
 * directly.
 */
package app.service.handlers;

import android.os.Binder;

import net.fenvebex.app.PocService;

public final class PocServiceBinder extends Binder {
    public final PocService service;

    public PocServiceBinder(PocService pocService) {
        super();
        this.service = pocService;
    }
}
