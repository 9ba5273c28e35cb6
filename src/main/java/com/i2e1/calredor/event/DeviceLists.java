/*
 * Bundles a list of ScanRecord entries with a list of WifiNetworkInfo entries. The constructor
 * stores the lists it is given by reference, so the getters return the same list objects the
 * caller passed in.
 */
package com.i2e1.calredor.event;

import com.i2e1.calredor.others.ScanRecord;
import com.i2e1.calredor.others.WifiNetworkInfo;

import java.util.ArrayList;

public class DeviceLists {
    private ArrayList<ScanRecord> firstList;
    private ArrayList<WifiNetworkInfo> secondList;

    public DeviceLists(ArrayList<ScanRecord> firstList, ArrayList<WifiNetworkInfo> secondList) {
        this.firstList = firstList;
        this.secondList = secondList;
    }

    public ArrayList<ScanRecord> getFirstList() {
        return firstList;
    }

    public ArrayList<WifiNetworkInfo> getSecondList() {
        return secondList;
    }
}
