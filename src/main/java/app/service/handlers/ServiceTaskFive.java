package app.service.handlers;

import kotlin.jvm.internal.Lambda;

import net.fenvebex.app.PocService;

public final class ServiceTaskFive extends Lambda implements kotlin.Function {
    public final PocService service;

    /**
     * The 5 passed to Lambda is the declared arity.
     */
    public ServiceTaskFive(PocService pocService) {
        super(5);
        this.service = pocService;
    }
}
