package app.service.handlers;

import kotlin.jvm.internal.Lambda;

import net.fenvebex.app.PocService;

/** DeviceClient's areaCallHandler: an area call from the device socket sets this service's status and channel. */
public final class AreaCallHandler extends Lambda implements kotlin.Function {
    public final PocService service;

    /**
     * The 5 passed to Lambda is the declared arity.
     */
    public AreaCallHandler(PocService pocService) {
        super(5);
        this.service = pocService;
    }
}
