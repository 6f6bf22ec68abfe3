/*
 * Serializable pair of a final integer id and a name.
 */
package com.aldalia.base.ui.partner;

import java.io.Serializable;

class Filter implements Serializable {
    public final int id;
    public final String name;

    Filter(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
