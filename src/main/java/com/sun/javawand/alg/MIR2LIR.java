package com.sun.javawand.alg;

import com.sun.javawand.JWException;
import com.sun.javawand.classfile.ClassFile;
import com.sun.javawand.classfile.CodeAttr;
import com.sun.javawand.classfile.Method;
import com.sun.javawand.ir.BranchInstr;
import com.sun.javawand.ir.Instr;
import com.sun.javawand.ir.InstrBase;
import com.sun.javawand.ir.LookupSwitchInstr;
import com.sun.javawand.ir.SwitchInstr;
import com.sun.javawand.ir.TableSwitchInstr;
import com.sun.javawand.ir.cfg.CFCodeNode;
import com.sun.javawand.ir.cfg.CFEdge;
import com.sun.javawand.ir.cfg.CFG;
import com.sun.javawand.ir.cfg.CFSwitchEdge;
import com.sun.javawand.opcode.OpcodeInfo;
import com.sun.javawand.opcode.Opcodes;

import java.util.Enumeration;
import java.util.Vector;

/**
 *  Lowers the IR of each method to bytecode, choosing between short and
 *  wide branch forms and between tableswitch and lookupswitch.
 */
public final class MIR2LIR implements Opcodes {

    /**
     * A switch is emitted as tableswitch if the ratio
     * of the number of case targets to the range between the lowest
     * and the highest case values is at least this.
     */
    private static final float MIN_TABLESWITCH_DENSITY = 0.5f;

    /**
     * The CFG's node chain is the layout order; offsets and lengths are computed along it.
     */
    private CFG cfg;
    private int retOpcode;

    private int passColor;

    private Vector postponed = new Vector();

    /**
     * shift is the number of bytes pass 2 has saved so far against the pass-1 layout, that is,
     * reserved space that went unused.
     */
    private int shift;

    private MIR2LIR(Method mtd) {
        cfg = mtd.getCodeAttr().getCFG();
        retOpcode = OpcodeInfo.getReturnOpcode(mtd.getReturnDescriptor());
    }

    /**
     * The 3-byte if/goto forms need the estimate to fit a signed 16-bit offset, -32768..32767.
     * The branch sits codeFromLength bytes into the source node.
     */
    private static boolean isShortInPass(CFEdge edge, int codeFromLength) {
        int edgeLen = edge.getCodeTo().getOffset() -
                (edge.getCodeFrom().getOffset() + codeFromLength);

        return edgeLen >= Short.MIN_VALUE
                && edgeLen <= Short.MAX_VALUE;
    }

    /**
     * In pass 1, a target not yet colored has no offset yet, so the edge is taken as long.
     */
    private boolean isShortInPass1(CFEdge edge) {
        if (edge.getCodeTo().color != passColor) return false;

        return isShortInPass(edge, edge.getCodeFrom().getLength());
    }

    /**
     * Targets not yet visited in pass 2 still carry pass-1 offsets, so the pending shift is folded
     * into the estimate.
     */
    private boolean isShortInPass2(CFEdge edge) {
        int fromLen = edge.getCodeFrom().getLength();
        if (edge.getCodeTo().color != passColor) fromLen += shift;

        return isShortInPass(edge, fromLen);
    }

    /**
     * The node length must track every appended control instruction, because later offsets and
     * branch estimates read it.
     */
    private static void addControl(CFCodeNode from, Instr ctrl) {
        from.add(ctrl);
        from.addLength(ctrl.getLength());
    }

    /**
     * The false route (NON_TAKEN) falls through to the next node, so one if suffices.
     */
    private static boolean isRegularCondition(CFCodeNode from) {
        CFEdge edge2 = from.getOutEdge(CFEdge.NON_TAKEN);

        return edge2.getTo() == from.getNext();
    }

    /**
     * An if is 3 bytes: the opcode plus a 16-bit offset.
     */
    private static void addIf(CFCodeNode from, CFEdge edge) {
        int ifOpcode = OpcodeInfo.getIfOpcode(from.getControlMode());
        addControl(from, new BranchInstr(ifOpcode, edge));
    }

    /**
     * The return value is the bytes of control code: 0 for a fall-through, 1 for return/athrow, 3
     * for goto, or 5 reserved for a goto_w added in pass 2.
     */
    private int addSequence(CFCodeNode from) {
        //Unconditional branch
        //if going to End Node, convert to return or athrow opcode
        CFEdge ret = cfg.findEdge(from, cfg.getEnd());
        if (ret != null) {
            // Only a TAKEN edge to End becomes the method's return opcode; any other becomes
            // athrow.
            int opcode = (ret.hasFormat(CFEdge.TAKEN)) ? retOpcode : athrow;
            addControl(from, new Instr(opcode));
            return 1;
        }

        CFEdge edge = from.getOutEdge(CFEdge.TAKEN);
        //Fall through?
        if (edge.getTo() == from.getNext()) return 0;
        else {
            if (isShortInPass1(edge)) {
                addControl(from, new BranchInstr(goto_, edge));
                return 3;
            } else {
                return 5;
            }
        }
    }

    private int addRegularConditionPass1(CFCodeNode from) {
        CFEdge edge1 = from.getOutEdge(CFEdge.TAKEN);

        if (isShortInPass1(edge1)) {
            addIf(from, edge1);
            return 3; //if
        } else return 8; //Reversed if + goto_w, added in pass 2
    }

    private int addBranchAlwaysConditionPass1(CFCodeNode from) {
        CFEdge edge1 = from.getOutEdge(CFEdge.TAKEN); //True route
        CFEdge edge2 = from.getOutEdge(CFEdge.NON_TAKEN); //False route

        if (!isShortInPass1(edge1)) {
            //The true route needs a wide goto; check whether the
            //false route can use a reversed if placed before it.
            from.addLength(3);
            boolean np1 = isShortInPass1(edge2);
            from.addLength(-3);
            return np1 ? 8 : 13;
        } else { //Shorthop
            //Can print this short insn sequence:
            addIf(from, edge1); //3

            if (!isShortInPass1(edge2)) {
                //The goto for the false route is added in pass 2.
                return 8;
            } else {
                //Can print this short insn sequence:
                addControl(from, new BranchInstr(goto_, edge2)); //3

                return 6;
            }
        }
    }

    /**
     * The returned length includes 3 spare bytes. Switch operands are aligned to 4 bytes from the
     * method start, so the padding (0..3) is known only once offsets settle.
     */
    private static int addSwitch(CFCodeNode from) {
        int fanOut = from.getOutDegree(CFEdge.SWITCH);

        CFEdge defTrg = null;
        CFSwitchEdge[] outs;
        outs = new CFSwitchEdge[fanOut];
        int i = 0;
        int lo = Integer.MAX_VALUE;
        int hi = Integer.MIN_VALUE;

        for (CFEdge outEdge = from.outBegin(); outEdge != null;
             outEdge = outEdge.outNext()
        ) {
            if (outEdge.hasFormat(CFEdge.SWITCH)) {
                CFSwitchEdge switchEdge = (CFSwitchEdge) outEdge;
                int v = switchEdge.getValue();
                if (v < lo) lo = v;
                if (v > hi) hi = v;
                outs[i++] = switchEdge; //outs = the SwitchEdges
            } else if (outEdge.hasFormat(CFEdge.TAKEN)) {
                // Exception edges also leave the node; only the TAKEN edge is the default.
                defTrg = outEdge;
            }
        }

        SwitchInstr si;

        // The float arithmetic keeps hi - lo from overflowing. For cases {1,2,3,10}, 4/10 = 0.4
        // gives a lookupswitch. With no case edges the ratio is negative, which also gives a
        // lookupswitch.
        if (fanOut / ((float) hi - lo + 1) >= MIN_TABLESWITCH_DENSITY)
            si = new TableSwitchInstr(defTrg, outs, lo, hi);
        else si = new LookupSwitchInstr(defTrg, outs);

        from.add(si);

        return si.getLength() + 3; //Reserve room for up to 3 padding bytes
    }

    private int addControlPass1(CFCodeNode from) {
        int length; /* Length of control instructions to be added
					 * during pass 1
					 */
        switch (from.getControlMode()) {
            case CFCodeNode.SEQUENCE:
                length = addSequence(from);
                // Any length above the short form is only a reservation, so the node is redone in
                // pass 2. Nodes are added in layout order, and pass 2 relies on that.
                if (length > 3) postponed.add(from);
                break;

            case CFCodeNode.EQ:
            case CFCodeNode.NE:
            case CFCodeNode.LT:
            case CFCodeNode.GE:
            case CFCodeNode.GT:
            case CFCodeNode.LE:
            case CFCodeNode.ICMPEQ:
            case CFCodeNode.ICMPNE:
            case CFCodeNode.ICMPLT:
            case CFCodeNode.ICMPGE:
            case CFCodeNode.ICMPGT:
            case CFCodeNode.ICMPLE:
            case CFCodeNode.ACMPEQ:
            case CFCodeNode.ACMPNE:
            case CFCodeNode.NULL:
            case CFCodeNode.NONNULL:
                from.improveCondition();
                if (isRegularCondition(from)) {
                    length = addRegularConditionPass1(from);
                    if (length > 3) postponed.add(from);
                } else {
                    length = addBranchAlwaysConditionPass1(from);
                    if (length > 6) postponed.add(from);
                }

                break;

            case CFCodeNode.SWITCH:
                length = addSwitch(from);
                // A switch always needs pass 2 to fix its padding and length.
                postponed.add(from);
                break;

            default:
                throw new JWException("Unknown control mode: " +
                        from.getControlMode());
        }

        return length;
    }

    private void pass1(ConstantPoolFormer cpf) {

        passColor = cfg.getFreeColor();

        CFCodeNode cur = cfg.getBegin().getCodeSequence();
        do {
            //Translate non-control instructions
            cur.MIR2LIR(cpf);

            //Compute node length
            int offset = 0;
            for (Instr in = (Instr) cur.getFirstInstr();
                 in != null;
                 in = (Instr) in.getNext()
            ) offset += in.getLength();

            // The color marks the node's offset as known for isShortInPass1. Its length so far
            // excludes control code.
            cur.color = passColor;
            cur.setLength(offset);

            //Add control instructions and continue updating length
            offset += addControlPass1(cur);

            //Set the offset of the next node.
            CFCodeNode next = cur.getNext();
            if (next == null) break;

            // The next offset includes the bytes reserved for control code that is not yet
            // emitted.
            next.setOffset(cur.getOffset() + offset);

            cur = next;
        } while (true);
    }

    private void addGoTo(CFCodeNode from, CFEdge edge) {
        int opcode = isShortInPass2(edge) ? goto_ : goto_w;
        addControl(from, new BranchInstr(opcode, edge));
    }

    private void addRegularConditionPass2(CFCodeNode from) {
        CFEdge edge1 = from.getOutEdge(CFEdge.TAKEN);

        int ifOpcode = OpcodeInfo.getIfOpcode(from.getControlMode());
        if (isShortInPass2(edge1))
            addControl(from, new BranchInstr(ifOpcode, edge1));
        else {
            ifOpcode = OpcodeInfo.reverseCondition(ifOpcode);
            // The reversed if jumps 8 bytes, over itself (3) and the goto_w (5), to the
            // fall-through node.
            addControl(from, new BranchInstr(ifOpcode, 8));
            addControl(from, new BranchInstr(goto_w, edge1));
        }
    }

    private void addBranchAlwaysConditionPass2(CFCodeNode from) {
        CFEdge edge2 = from.getOutEdge(CFEdge.NON_TAKEN); //false

        //The if was already added in pass 1; only the goto is missing
        InstrBase instr = from.getLastInstr();
        // A trailing BranchInstr means pass 1 already emitted the short if; only the false-route
        // goto is missing.
        if (instr != null && instr instanceof BranchInstr) {
            addGoTo(from, edge2);
        } else {
            CFEdge edge1 = from.getOutEdge(CFEdge.TAKEN); //if
            int ifOpcode = OpcodeInfo.getIfOpcode(from.getControlMode());
            if (isShortInPass2(edge1)) {
                addControl(from, new BranchInstr(ifOpcode, edge1));
                addGoTo(from, edge2);
            } else if (isShortInPass2(edge2)) {
                ifOpcode = OpcodeInfo.reverseCondition(ifOpcode);
                addControl(from, new BranchInstr(ifOpcode, edge2));
                addControl(from, new BranchInstr(goto_w, edge1));
            } else {
                // The if jumps 8 bytes, over itself (3) and the first goto_w (5), to the second.
                addControl(from, new BranchInstr(ifOpcode, 8));
                addControl(from, new BranchInstr(goto_w, edge2));
                addControl(from, new BranchInstr(goto_w, edge1));
            }
        }
    }

    private void addControlPass2(CFCodeNode from) {

        switch (from.getControlMode()) {
            case CFCodeNode.SEQUENCE:
                //By default must add goto.  addGoto works it out.
                addGoTo(from, from.getOutEdge(CFEdge.TAKEN));
                break;

            case CFCodeNode.EQ:
            case CFCodeNode.NE:
            case CFCodeNode.LT:
            case CFCodeNode.GE:
            case CFCodeNode.GT:
            case CFCodeNode.LE:
            case CFCodeNode.ICMPEQ:
            case CFCodeNode.ICMPNE:
            case CFCodeNode.ICMPLT:
            case CFCodeNode.ICMPGE:
            case CFCodeNode.ICMPGT:
            case CFCodeNode.ICMPLE:
            case CFCodeNode.ACMPEQ:
            case CFCodeNode.ACMPNE:
            case CFCodeNode.NULL:
            case CFCodeNode.NONNULL:
                if (isRegularCondition(from)) addRegularConditionPass2(from);
                else addBranchAlwaysConditionPass2(from);

                break;

            case CFCodeNode.SWITCH:
                SwitchInstr switchInstr = (SwitchInstr) from.getLastInstr();
                // The padding depends on where the opcode lands, so it is fixed before the length
                // is added.
                switchInstr.fixPad(from.getOffset() + from.getLength());
                from.addLength(switchInstr.getLength());
                break;

            default:
                throw new JWException("Unknown control mode: " +
                        from.getControlMode());
        }
    }

    private void pass2() {
        int postCount = postponed.size();
        // With nothing postponed, the pass-1 offsets are already final.
        if (postCount == 0) {
            return;
        }

        passColor = cfg.getFreeColor();
        shift = 0;

        CFCodeNode cur = cfg.getBegin().getCodeSequence();

        int i = 1;
        CFCodeNode post = (CFCodeNode) postponed.get(0);
        do {
            cur.color = passColor;
            // Every node moves back by the bytes saved before it.
            cur.shiftOffset(-shift);

            if (cur == post) {
                addControlPass2(post);
                cur = cur.getNext();
                if (cur != null) {
                    // The new shift is the gap between the next node's pass-1 offset and the end
                    // of post's final code.
                    shift = (cur.getOffset() - post.getOffset());
                    shift -= post.getLength();
                }

                // After the last postponed node, the rest only needs the final shift, applied
                // below.
                if (i == postCount) break;

                post = (CFCodeNode) postponed.get(i++);
            } else {
                cur = cur.getNext();
            }
        }      while (cur != null);

        /*
		 * Finish off shifting the Nodes that do not
		 * have their offsets set up yet.
		 */
        shift = -shift;
        while (cur != null) {
            cur.shiftOffset(shift);
            cur = cur.getNext();
        }
    }

    /**
     * Forms the constant pool and generates bytecode for every method
     * of the class.
     */
    public static void process(ClassFile cls) {

        // The pool is formed once per class, before any method is lowered, because lowering needs
        // its indexes.
        ConstantPoolFormer cpf = ConstantPoolFormer.get(cls);

        for (Enumeration methods = cls.getMethods(); methods.hasMoreElements();) {
            Method mtd = (Method) methods.nextElement();
            CodeAttr code = mtd.getCodeAttr();
            if (code == null) {
                continue;
            }
            MIR2LIR w = new MIR2LIR(mtd);

            w.pass1(cpf);
            w.pass2();

            //Generate bytecode and store it in the code attribute
            code.generate(mtd);
        }
        // This runs after every method is generated, so all pool references can be resolved
        // against cpf.
        cls.assignCPIndexes(cpf);
    }

}
