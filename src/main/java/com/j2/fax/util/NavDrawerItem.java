package com.j2.fax.util;

/**
 * One row of the navigation drawer: the text shown and the row type (see Keys.NavItemType) the
 * drawer's click handler branches on.
 */
public class NavDrawerItem {

    private final String name;
    private final Integer type;

    public NavDrawerItem(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Integer getType() {
        return type;
    }
}
