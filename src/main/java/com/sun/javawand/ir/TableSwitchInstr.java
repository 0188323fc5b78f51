/*
 * Models tableswitch, with one offset for each value from low to high. It is read from byte code
 * or built from sorted switch edges, with any gaps sent to the default target.
 */
package com.sun.javawand.ir;

import com.sun.javawand.JWException;
import com.sun.javawand.ir.cfg.CFEdge;
import com.sun.javawand.ir.cfg.CFSwitchEdge;
import com.sun.javawand.util.ArrayUtils;

/**
 * Switch instruction on a range of values.
 */
public final class TableSwitchInstr extends SwitchInstr {

    private int		low, high;

    public TableSwitchInstr(byte[] code, int offset) {
	super(code, offset);
	int off = offset + 1 + pad + 4; // skip default 
	low = ArrayUtils.getInt(code, off); off += 4;
	high = ArrayUtils.getInt(code, off); off += 4;
	// The count is computed as a long so that a range like Integer.MIN_VALUE to Integer.MAX_VALUE
	// cannot overflow. It must also fit in the remaining bytes at 4 per entry.
	long count = (long) high - low + 1;
	if(high < low || count > (code.length - off) / 4) {
	    throw new JWException("Invalid tableswitch range: "+low+".."+high);
	}
	int nvalues = (int) count;
	offsets = new int[nvalues];
	
	for(int i = 0; i < nvalues; i++) {
	    offsets[i] = ArrayUtils.getInt(code, off + 4 * i);
	}
    }

    public TableSwitchInstr(CFEdge dflt,CFSwitchEdge[] sedges, int min, int max) {
	super(tableswitch, dflt, sedges);
	low = min;
	high = max;
	int nvalues = high - low + 1;
	offsets = new int[nvalues];
	branches = new CFSwitchEdge[nvalues];
	// Steps j through every value in the range while i steps through sedges in sorted order,
	// leaving null wherever no edge has that value. For example, low 3, high 6 and edges for 3 and
	// 5 give [e3, null, e5, null].
	for (int i = 0, j = low; j <= high; ++j) {
	    if (j == sedges[i].getValue()) {
		branches[j - low] = sedges[i++];
	    }
	}
    }

    public final int getLow() {
	return low;
    }

    public final int getHigh() {
	return high;
    }

    public final int getLength() {
	// Opcode, padding, default, low, high and 4 bytes per entry. With pad 0 and 4 entries this
	// gives 1+0+4+4+4+16 = 29.
	return 1 + pad + 4 + 4 + 4 + 4 * offsets.length;
    }

    public final int dump(byte[] buf, int offset) {
	int off = super.dump(buf, offset);
	ArrayUtils.putInt(buf, off, low); off += 4;
	ArrayUtils.putInt(buf, off, high); off += 4;
	for(int i = 0; i < offsets.length; i++) {
	    ArrayUtils.putInt(buf, off, offsets[i]); off += 4;
	}

	return off;
    }

}
