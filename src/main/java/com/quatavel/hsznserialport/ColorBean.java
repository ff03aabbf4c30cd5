package com.quatavel.hsznserialport;

/**
 * The four colour values of a reply, in the order the machine sends them.
 */
public class ColorBean {
    public final int first;
    public final int second;
    public final int third;
    public final int fourth;

    /**
     * Values are kept as given, in reply order; no range is checked.
     */
    public ColorBean(int first, int second, int third, int fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
