package app.service.handlers;

import kotlin.jvm.internal.Lambda;

import net.fenvebex.app.PocService;

public final class ServiceTaskSeven extends Lambda implements kotlin.Function {
    public final PocService service;

    /**
     * The 7 passed to Lambda is the declared arity.
     */
    public ServiceTaskSeven(PocService pocService) {
        super(7);
        this.service = pocService;
    }
}
