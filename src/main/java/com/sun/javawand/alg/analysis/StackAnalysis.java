/*
 * Computes a method's maximum operand-stack depth by a depth-first walk over the control-flow
 * graph, summing each instruction's stack delta and recording every code node's exit depth.
 * perform starts the walk at the main code sequence with depth 0 and at each handler with depth 1,
 * with one color for the whole walk so no node is entered twice. check then compares the recorded
 * exit depths of each node's predecessors.
 */
package com.sun.javawand.alg.analysis;

import com.sun.javawand.JWException;
import com.sun.javawand.ir.InstrBase;
import com.sun.javawand.ir.cfg.CFCodeNode;
import com.sun.javawand.ir.cfg.CFEdge;
import com.sun.javawand.ir.cfg.CFG;
import com.sun.javawand.ir.cfg.CFHandlerNode;
import com.sun.javawand.ir.cfg.CFNode;
import com.sun.javawand.ir.cfg.CFPseudoNode;
import com.sun.javawand.util.ActionBase;

public final class StackAnalysis
{
    /**
     * Returns the highest depth reached from this node onward, given the depth on entry. An
     * already colored node contributes only its entry depth, so the stored exit depth comes from
     * the first path that reached it. Example: entering at 0 with deltas +1, +1, -1 gives a
     * maximum of 2 and an exit depth of 1.
     */
    private static int getMaxStack(CFCodeNode node, int stack, int color)
    {
        if (node.color == color)
            return stack;

        int max = stack;
        for (InstrBase instr = node.getFirstInstr();
             instr != null;
             instr = instr.getNext())
        {
            stack += instr.deltaStack();
            if (stack > max)
                max = stack;
        }
        node.setStackDepth(stack);

        node.color = color;

        for (CFEdge edge = node.outBegin(); edge != null; edge = edge.outNext())
        {
            // Only REGULAR edges are followed; check compares depths over the same edges.
            if (!edge.hasFormat(CFEdge.REGULAR))
                continue;

            CFNode to = edge.getTo();
            if (to instanceof CFCodeNode)
            {
                int tmp = getMaxStack((CFCodeNode)to, stack, color);
                if (tmp > max)
                    max = tmp;
            }
        }
        return max;
    }

    public static int perform(CFG cfg)
    {
        int color = cfg.getFreeColor();
        CFPseudoNode begin = cfg.getBegin();
        int max = getMaxStack(begin.getCodeSequence(), 0, color);
        for (CFHandlerNode handler = begin.getHandlerSequence();
             handler != null;
             handler = handler.getNext())
        {
            // A handler starts with one value, the thrown exception reference, on the operand
            // stack.
            int tmp = getMaxStack(handler.getCode(), 1, color);
            if (tmp > max)
                max = tmp;
        }
        return max;
    }

    /**
     * Throws JWException when two code predecessors of a node, reached over REGULAR edges, leave
     * different exit depths. It runs perform first so that those depths are current.
     */
    public static void check(CFG cfg)
    {
        perform(cfg);
        cfg.forEachCodeNode(new ActionBase()
        {
            public final void perform(Object o)
            {
                CFCodeNode node = (CFCodeNode)o;
                // A node with no code predecessor over a REGULAR edge passes without any
                // comparison.
                int depth = 0;
                boolean first = true;
                for (CFEdge edge = node.inBegin();
                     edge != null;
                     edge = edge.inNext())
                {
                    if (!edge.hasFormat(CFEdge.REGULAR))
                        continue;

                    CFNode from = edge.getFrom();
                    if (!(from instanceof CFCodeNode))
                        continue;

                    CFCodeNode code = (CFCodeNode)from;
                    if (first)
                    {
                        first = false;
                        depth = code.getStackDepth();
                    }
                    else if (code.getStackDepth() != depth)
                    {
                        throw new JWException(
                            "Inconsistent stack at node " + node
                        );
                    }
                }
            }
        });
    }
}
