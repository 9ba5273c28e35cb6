/*
 * Wraps a list of ClientSession entries. getItems returns the same list object the constructor
 * received, so any change to it is shared.
 */
package com.i2e1.calredor.event;

import com.i2e1.calredor.others.ClientSession;

import java.util.ArrayList;

public class ItemList {
    private ArrayList<ClientSession> items;

    public ItemList(ArrayList<ClientSession> items) {
        this.items = items;
    }

    public ArrayList<ClientSession> getItems() {
        return items;
    }
}
