package com.sun.javawand.alg;

import com.sun.javawand.JWException;
import com.sun.javawand.classfile.CodeAttr;
import com.sun.javawand.classfile.Method;
import com.sun.javawand.ir.Instr;
import com.sun.javawand.ir.Instr1;
import com.sun.javawand.ir.cfg.CFCodeNode;
import com.sun.javawand.ir.cfg.CFEdge;
import com.sun.javawand.opcode.OpcodeInfo;
import com.sun.javawand.opcode.Opcodes;

/**
 *  A class that is responsible for maintenance of the Java operand stack.
 */
public final class StackManipulator implements Opcodes {

    /**
     * pop2 is used per word pair and pop for an odd word. For example, 3 words give pop2 then pop,
     * and size 0 adds nothing.
     */
    private static void popStack(CFCodeNode rt, int size) {
        while (size > 0) {
            if (size <= 1) {
                rt.add(new Instr(pop));
                return;
            } else {
                rt.add(new Instr(pop2));
            }
            size -= 2;
        }
    }

    /**
     * The return value goes into slot maxLocals, the first unused local, while the words beneath
     * it are popped, and is then reloaded. fixStack raises max_locals afterwards.
     */
    private static void fixValueReturn(Method mtd, CFCodeNode rt) {
        String retDesc = mtd.getReturnDescriptor();
        int maxLocals = mtd.getCodeAttr().getMaxLocals();

        rt.add(new Instr1(OpcodeInfo.getStoreOpcode(retDesc), maxLocals));

        int size = rt.getStackDepth();
        popStack(rt, size);

        rt.add(new Instr1(OpcodeInfo.getLoadOpcode(retDesc), maxLocals));

    }

    /**
     * The stack depth counts the words beneath the return value. For [g,v], swap then pop leaves
     * [v]. For [g1,g2,v], dup_x2 gives [v,g1,g2,v], and popping 3 leaves [v].
     */
    private static boolean fixSingleReturn(Method mtd, CFCodeNode rt) {
        switch (rt.getStackDepth()) {
            case 1:
                rt.add(new Instr(swap));
                popStack(rt, 1);
                return false;
            case 2:
                rt.add(new Instr(dup_x2));
                popStack(rt, 3);
                return false;
            // Deeper junk is beyond the reach of the dup forms, so a local is used.
            default:
                fixValueReturn(mtd, rt);
                return true;
        }
    }

    /**
     * For [g,v2], dup2_x1 then popping 3 words leaves [v2]. For [g1,g2,v2], dup2_x2 then popping 4
     * leaves [v2].
     */
    private static boolean fixDoubleReturn(Method mtd, CFCodeNode rt) {
        switch (rt.getStackDepth()) {
            case 1:
                rt.add(new Instr(dup2_x1));
                popStack(rt, 3);
                return false;
            case 2:
                rt.add(new Instr(dup2_x2));
                popStack(rt, 4);
                return false;
            default:
                fixValueReturn(mtd, rt);
                return true;
        }
    }

    /**
     * Fixes a single return bytecode.
     * If the stack is "deep", the return value is stored in a
     * temporary local variable. Returns true in this case.
     * If the stack contains some garbage below the return value,
     * fixes the stack and returns false.
     */
    private static boolean fixReturn(Method mtd, CFCodeNode rt) {
        int size = rt.getStackDepth();

        if (size > 0) {
            // The return size is in words: 0 for void, 1, or 2 for long/double.
            switch (mtd.getReturnSize()) {
                case 0:
                    popStack(rt, size);
                    return false;
                case 1:
                    return fixSingleReturn(mtd, rt);
                case 2:
                    return fixDoubleReturn(mtd, rt);
                default:
                    throw new JWException(JWException.FATAL_ERROR);
            }
        } else {
            return false;
        }
    }

    public static void fixStack(Method mtd) {
        boolean maxLclInc = false;

        CodeAttr code = mtd.getCodeAttr();

        for (CFEdge edge = code.getCFG().getEnd().inBegin();
             edge != null;
             edge = edge.inNext()
        ) {
            // Only TAKEN edges into End are returns. Edges of other formats into End are left
            // alone.
            if (edge.hasFormat(CFEdge.TAKEN)) {
                maxLclInc |= StackManipulator.fixReturn(mtd, edge.getCodeFrom());
            }
        }

        // Every return that spills uses the same slot, maxLocals, read before this raise, so one
        // increase covers them all.
        if (maxLclInc) {
            code.setMaxLocals(code.getMaxLocals() + mtd.getReturnSize());
        }
    }
}
