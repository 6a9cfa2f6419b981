package app.service.handlers;

import kotlin.jvm.internal.Lambda;

import net.fenvebex.app.PocService;

/** DeviceClient's sosAlertCallback: an SOS alert from the device socket goes to the SosManager of this service. */
public final class SosAlertCallback extends Lambda implements kotlin.Function {
    public final PocService service;

    /**
     * The 7 passed to Lambda is the declared arity.
     */
    public SosAlertCallback(PocService pocService) {
        super(7);
        this.service = pocService;
    }
}
