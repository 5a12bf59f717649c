/*
 * Outgoing message type that only adds constructors over its base; RequestEncoder frames it and
 * stamps its send time.
 */
package com.gallaza.manager.socket;

import java.io.Serializable;

public class Request extends Message implements Serializable {
    private static final long serialVersionUID = 792337026242413888L;

    public Request() {
        super();
    }

    public Request(int sn, int module, int cmd) {
        super(sn, module, cmd);
    }

    public Request(int sn, int module, int cmd, int objectType) {
        super(sn, module, cmd, objectType);
    }

    /**
     * The encoder serializes the value according to objectType: 0 selects one converter and any
     * other value selects the other.
     */
    public Request(int sn, int module, int cmd, int objectType, Object value) {
        super(sn, module, cmd, objectType, value);
    }
}
