package com.quatavel.hsznserialport;

import java.util.ArrayList;
import java.util.List;

/**
 * One pen-up or pen-down item of a plot with its coordinates.
 */
class CutterPoint {
    /**
     * type holds one of these two values; the constructor does not check which.
     */
    static final int PU = 0;
    static final int PD = 1;

    final int type;
    final List<Integer> xList = new ArrayList<>();
    final List<Integer> yList = new ArrayList<>();

    CutterPoint(int type) {
        this.type = type;
    }
}
