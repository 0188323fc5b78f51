/*
 * Reports whether a method calls itself directly: every instruction of every code node in its
 * control-flow graph is checked for an invoke whose member is that same Method object.
 */
package com.sun.javawand.alg.analysis;

import com.sun.javawand.classfile.CodeAttr;
import com.sun.javawand.classfile.Method;
import com.sun.javawand.ir.InstrBase;
import com.sun.javawand.ir.MemberInstr;
import com.sun.javawand.ir.cfg.CFCodeNode;
import com.sun.javawand.util.ActionBase;

public final class MethodAnalysis
{
    public static boolean isRecursive(final Method m)
    {
        CodeAttr codeAttr = m.getCodeAttr();
        // A method with no code attribute cannot call anything, so it counts as not recursive.
        if (codeAttr == null)
            return false;

        return codeAttr.getCFG().testCodeNodes(new ActionBase()
        {
            public final boolean test(Object node)
            {
                InstrBase instr = ((CFCodeNode)node).getFirstInstr();
                while (instr != null)
                {
                    if (instr.isInvoke() &&
                        ((MemberInstr)instr).getMember() == m)
                    {
                        return true;
                    }
                    instr = instr.getNext();
                }
                return false;
            }
        });
    }
}
