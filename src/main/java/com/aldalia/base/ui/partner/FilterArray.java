/*
 * Serializable holder for a list of Filter values; the constructor stores the passed list
 * reference.
 */
package com.aldalia.base.ui.partner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class FilterArray implements Serializable {

    public List<Filter> list = new ArrayList<>();

    FilterArray(List<Filter> list) {
        this.list = list;
    }

}
