package com.torvatec.chargenow.datalayer.eventbus;

import com.squareup.otto.Bus;

/**
 * Holds a singleton instance of Otto event bus for event based communication.
 */
public class EventBus {

    /**
     * One Bus for the whole process. Posters and subscribers must both use this instance.
     */
    private static final Bus BUS = new Bus();

    public static Bus getInstance() {
        return BUS;
    }
}
