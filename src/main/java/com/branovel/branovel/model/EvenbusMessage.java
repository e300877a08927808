/*
 * Pairs an action string with an untyped payload; receivers pick the payload's cast by action.
 */
package com.branovel.branovel.model;

import java.io.Serializable;

public class EvenbusMessage implements Serializable {

    public String action;

    public Object object;

    public EvenbusMessage(String action, Object object) {
        this.action = action;
        this.object = object;
    }
}
