/*
 * Models lookupswitch, whose key and target pairs are either read from byte code or built from
 * switch edges. The pairs are written back after SwitchInstr.dump has computed the jump offsets.
 */
package com.sun.javawand.ir;

import com.sun.javawand.JWException;
import com.sun.javawand.ir.cfg.CFEdge;
import com.sun.javawand.ir.cfg.CFSwitchEdge;
import com.sun.javawand.util.ArrayUtils;

/**
 * Switch instruction on a sparse set of values.
 */
public final class LookupSwitchInstr extends SwitchInstr{

    /**
     * Match keys, parallel to offsets: values[i] selects offsets[i].
     */
    private int[]	values;


    public LookupSwitchInstr(byte[] code, int offset) {
	super(code, offset);
	int off = offset + 1 + pad + 4;
	int npairs = ArrayUtils.getInt(code, off);
	off += 4;
	// Each pair takes 8 bytes, so a negative count or one above the remaining bytes divided by 8
	// is rejected before any array is allocated.
	if(npairs < 0 || npairs > (code.length - off) / 8) {
	    throw new JWException("Invalid lookupswitch pair count: "+npairs);
	}
	offsets = new int[npairs];
	values = new int[npairs];
	for(int i = 0; i < npairs; i++) {
	    values[i] = ArrayUtils.getInt(code, off + 8 * i);
	    offsets[i] = ArrayUtils.getInt(code, off + 8 * i + 4);
	}
    }

    public LookupSwitchInstr(CFEdge dflt, CFSwitchEdge[] sedges) {
	super(lookupswitch, dflt, sedges);
	offsets = new int[sedges.length];
	values = new int[sedges.length];

	// sedges is the same array the super constructor sorted as branches, so values[i] stays paired
	// with branches[i].
	for (int i = 0; i < sedges.length; ++i) {
	    values[i] = sedges[i].getValue();
	}
    }

    public final int[] getValues() {
	return values;
    }

    /**
     * Opcode, padding, default offset, pair count and 8 bytes per pair. With pad 2 and 3 pairs
     * this gives 1+2+4+4+24 = 35.
     */
    public final int getLength() {
	return 1 + pad + 4 + 4 + 8 * offsets.length;
    }

    public final int dump(byte[] buf, int offset) {
	int off = super.dump(buf, offset);
	ArrayUtils.putInt(buf, off, offsets.length ); off += 4;
	for(int i = 0; i < offsets.length; i++) {
	    ArrayUtils.putInt(buf, off, values[i]); off += 4;
	    ArrayUtils.putInt(buf, off, offsets[i]); off += 4;
	}

	return off;
    }

}
