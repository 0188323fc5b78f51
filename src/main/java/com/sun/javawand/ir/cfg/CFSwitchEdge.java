/*
 * A control-flow edge of kind SWITCH that carries one int case value. Edges sort by that value,
 * and the VCG dump labels each edge with it after the base edge details.
 */
package com.sun.javawand.ir.cfg;

import java.io.IOException;
import java.io.OutputStream;

public final class CFSwitchEdge
extends CFEdge
implements Comparable
{
    private int     value;

    CFSwitchEdge(int value) {
        super(SWITCH);
        this.value = value;
    }

    public final int compareTo(Object other) {
        int v = ((CFSwitchEdge) other).value;
        // Compares explicitly instead of subtracting, since Integer.MIN_VALUE minus 1 would
        // overflow and wrongly give a positive result.
        return (this.value < v) ? -1 : ((this.value == v) ? 0 : 1);
    }

    public final int getValue() {
        return (this.value);
        }

    protected final void saveVCGDetails(OutputStream s)
    throws IOException {
        super.saveVCGDetails(s);
        s.write("    label: \"".getBytes());
        s.write(Integer.toString(this.value).getBytes());
        s.write("\"\n".getBytes());
        }
}
