/*
 * Inlines calls to a chosen set of methods by splicing a copy of each callee's control-flow graph
 * into the caller at the block ending in the call. The constructor first expands inlinable calls
 * inside the inlinees themselves, drops self-recursive ones, recomputes their access sets and
 * keeps an optimized graph of each for splicing. For a caller, process(Method) splits invokes so
 * each call ends a block, then walks the blocks. Each splice runs connectInit, connectControl and
 * connectLists in that order, removes the invoke, stores the arguments into new locals and shifts
 * the copy's locals above the caller's.
 */
package com.sun.javawand.alg.opt;

import com.sun.javawand.alg.analysis.MethodAnalysis;
import com.sun.javawand.alg.analysis.StackAnalysis;
import com.sun.javawand.classfile.ClassFile;
import com.sun.javawand.classfile.CodeAttr;
import com.sun.javawand.classfile.Member;
import com.sun.javawand.classfile.Method;
import com.sun.javawand.ir.Instr1;
import com.sun.javawand.ir.InstrBase;
import com.sun.javawand.ir.MemberInstr;
import com.sun.javawand.ir.cfg.CFCodeNode;
import com.sun.javawand.ir.cfg.CFEdge;
import com.sun.javawand.ir.cfg.CFG;
import com.sun.javawand.ir.cfg.CFHandlerNode;
import com.sun.javawand.ir.cfg.CFNode;
import com.sun.javawand.ir.cfg.CFPseudoNode;
import com.sun.javawand.opcode.OpcodeInfo;
import com.sun.javawand.opcode.Opcodes;
import com.sun.javawand.util.ConstCollection;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public final class Inliner implements Opcodes
{
    /**
     * Maps each Method still eligible for inlining to its InlineeInfo; the constructor removes
     * recursive ones.
     */
    private Hashtable inlinees;
    /**
     * Per-splice state set by process(Method, CFCodeNode): the callee graph, the caller's graph
     * and the block ending in the call.
     */
    private CFG inlinee;
    private CFG target;
    private CFCodeNode basicBlock;
    /**
     * Scratch lists refilled by connectInit for each splice.
     */
    private Vector nodes = new Vector();
    private Vector clones;
    private int handlerIndex;//index of the first handler node in clones vector.
    private Vector retIndexes = new Vector();
    private Vector handlers = new Vector();

    public Inliner(HashSet inline)
    {
        inlinees = new Hashtable(inline.size());
        Iterator it;
        for (it = inline.iterator(); it.hasNext();)
        {
            Method m = (Method)(it.next());
            InlineeInfo info = new InlineeInfo(m);
            inlinees.put(m, info);
        }
        // Repeats until a pass inlines nothing, so calls brought in by inlined bodies are expanded
        // as well.
        for (it = inline.iterator(); it.hasNext();)
        {
            Method m = (Method)(it.next());
            if (inlinees.containsKey(m))
            {
                //there is still a possibility, that this method
                //invokes another inlinated method, thereby changing
                //access feature.
                while (process(m, true))
                    ;
            }
        }
        for (it = inlinees.keySet().iterator(); it.hasNext();)
        {
            Method m = (Method)(it.next());
            CodeAttr code = m.getCodeAttr();
            CFG cfg = code.getCFG();
            cfg.optimize();
            InlineeInfo info = (InlineeInfo)inlinees.get(m);
            info.cfg = new CFG(cfg);
        }
    }

    /**
     * Relies on stack depths from StackAnalysis.perform on the caller, which process(Method,
     * boolean) runs first.
     */
    public boolean canInline(Method origin, CFCodeNode call)
    {
        MemberInstr callInstr = (MemberInstr)call.getLastInstr();
        Method inlinee = (Method)callInstr.getMember();
        if (inlinee == origin)
            return false;
        // Copying strictfp code into a non-strictfp caller would change its floating-point
        // semantics.
        if (inlinee.isStrictFP() && !origin.isStrictFP())
            return false;
        InlineeInfo info = (InlineeInfo)inlinees.get(inlinee);
        //operand stack below the call is not empty
        if ((call.getStackDepth() - inlinee.getReturnSize() > 0) &&
            info.cfg.getBegin().getHandlerSequence() != null) //has handlers
        {
            // Entering a handler clears the operand stack, so values the caller left below the
            // call would be lost. Example: an exit depth of 3 after a call returning a long (size
            // 2) leaves 1 value below it.
            return false;
        }
        return info.canInlineTo(origin.getDeclaringClass());
    }

    /**
     * Lists the inlinee's code nodes and then its handler nodes, so index j in nodes matches index
     * j in clones, and indexes below handlerIndex are code. retIndexes holds code nodes that have
     * an edge to the inlinee end. handlers collects the call block's own handler targets, meaning
     * EXCEPTION edges that do not lead to the target end.
     */
    private void connectInit()
    {
        CFPseudoNode begin = inlinee.getBegin();
        CFPseudoNode end = inlinee.getEnd();
        nodes.clear();
        retIndexes.clear();
        int index = 0; //codeNode index.
        for (CFCodeNode c = begin.getCodeSequence();
             c != null;
             c = c.getNext())
        {
            nodes.add(c);
            if (inlinee.findEdge(c, end) != null)
            {
                retIndexes.add(ConstCollection.getInt(index));
            }
            ++index;
        }
        handlerIndex = index;
        for (CFHandlerNode h = begin.getHandlerSequence();
             h != null;
             h = h.getNext())
        {
            nodes.add(h);
        }

        clones = target.addSubgraph(inlinee, nodes);
        handlers.clear();
        CFPseudoNode limit = target.getEnd();
        for (CFEdge edge = basicBlock.outBegin();
             edge != null;
             edge = edge.outNext())
        {
            if (edge.hasFormat(CFEdge.EXCEPTION) && edge.getTo() != limit)
                handlers.add(edge.getTo());
        }
    }

    /**
     * Redirects the call block's TAKEN edge to the first cloned code node, the inlinee's entry,
     * and links the clones' exits back into the caller. Every cloned code node also gets an
     * EXCEPTION edge to each handler of the call block, so an exception thrown inside the copy
     * reaches the same handlers the call did.
     */
    private void connectControl()
    {
        CFPseudoNode ie = inlinee.getEnd(); //method end.
        CFPseudoNode te = target.getEnd(); //cfg end
        CFEdge call = basicBlock.getOutEdge(CFEdge.TAKEN);
        CFNode nextBlock = call.getTo();
        target.reconnectTo(call, (CFCodeNode)clones.get(0));
        for (int i = retIndexes.size() - 1; i >= 0; --i)
        {
            int index = ((Integer)retIndexes.get(i)).intValue();
            CFCodeNode code = (CFCodeNode)nodes.get(index);
            CFCodeNode clone = (CFCodeNode)clones.get(index);
            // A node whose TAKEN edge reaches the inlinee end continues at the old successor.
            // Any other node linked to the end is joined to the target end with EXCEPTION.
            if (inlinee.findEdge(code, ie, CFEdge.TAKEN) != null)
                target.connect(clone, nextBlock, CFEdge.TAKEN);
            else
                target.connect(clone, te, CFEdge.EXCEPTION);
        }
        for (int i = handlers.size() - 1; i >= 0; --i)
        {
            CFHandlerNode h = (CFHandlerNode)handlers.get(i);
            for (int j = 0; j < handlerIndex; ++j) //j-codeNode index
            {
                CFCodeNode clone = (CFCodeNode)clones.get(j);
                target.connect(clone, h, CFEdge.EXCEPTION);
            }
        }
    }

    /**
     * Handler clones, stored from handlerIndex on, are inserted first; code clones then go in at
     * basicBlock, last one first.
     */
    private void connectLists()
    {
        int idx = clones.size();
        while (idx > handlerIndex)
            target.insertHandler((CFHandlerNode)clones.get(--idx), null);
        while (idx > 0)
            target.insertCode((CFCodeNode)clones.get(--idx), basicBlock);
    }

    /**
     * Adds shift to every local-variable operand in the cloned code so the inlinee's locals sit
     * above the caller's. Example: with a caller maxLocals of 4, aload 1 in the copy becomes aload
     * 5.
     */
    private void shiftLocals(int shift)
    {
        for (int idx = 0; idx < handlerIndex; ++idx)
        {
            CFCodeNode node = (CFCodeNode)clones.get(idx);
            InstrBase instr = node.getFirstInstr();
            while (instr != null)
            {
                if (instr instanceof Instr1)
                {
                    Instr1 instr1 = (Instr1)instr;
                    int opc = instr1.getOpcode();
                    switch (opc)
                    {
                    case iload: case lload: case fload: case dload: case aload:
                    case istore: case lstore: case fstore: case dstore:
                    case astore:
                    case iinc:
                    case ret:
                        instr1.setOperand(instr1.getOperand() + shift);
                        break;
                    default:
                        break;
                    }
                }

                instr = instr.getNext();
            }
        }
    }

    /**
     * Splices one call and returns the locals the caller needs afterwards: its old maxLocals plus
     * the inlinee's. that must end with an invoke of an inlinee and have a TAKEN edge to the
     * following block.
     */
    public final int process(Method origin, CFCodeNode that)
    {
        CodeAttr code = origin.getCodeAttr();
        target = code.getCFG();
        basicBlock = that;
        MemberInstr mInstr = (MemberInstr)basicBlock.getLastInstr();
        Method m = (Method)mInstr.getMember();
        InlineeInfo info = (InlineeInfo)inlinees.get(m);
        inlinee = info.cfg;

        connectInit();
        connectControl();
        connectLists();
        // The invoke goes, but its arguments are still on the operand stack at the end of the
        // block.
        basicBlock.remove(mInstr);

        int max = code.getMaxLocals();
        int locals = max + m.getFullParameterSize();
        String arguments[] = m.getFullParameterDescriptors();
        for (int idx = arguments.length - 1; idx >= 0; --idx)
        {
            int opc = OpcodeInfo.getStoreOpcode(arguments[idx]);
            int paramSize = Member.getSize(arguments[idx].charAt(0));
            locals -= paramSize;
            basicBlock.add(new Instr1(opc, locals));
        }

        // Only cloned code nodes are shifted; the new stores already use caller slots and sit in
        // basicBlock, which is not a clone.
        shiftLocals(max);

        return max + m.getCodeAttr().getMaxLocals();
    }

    /**
     * Walks the caller's blocks once, inlining each call that canInline allows, and reports
     * whether anything was inlined. With restore set, it drops self-recursive callees from
     * inlinees and afterwards recomputes origin's own access set.
     */
    private boolean process(Method origin, boolean restore)
    {
        boolean flag = false;
        CodeAttr code = origin.getCodeAttr();

        CFG cfg = code.getCFG();
        StackAnalysis.perform(cfg);
        CFCodeNode node = cfg.getBegin().getCodeSequence();
        int max = code.getMaxLocals();
        while (node != null)
        {
            // Read before any splice changes the block list, so the walk continues with this
            // node's original successor.
            CFCodeNode next = node.getNext();
            InstrBase instr = node.getLastInstr();
            if (instr != null && instr.isInvoke())
            {
                MemberInstr mInstr = (MemberInstr)instr;
                Method m = (Method)mInstr.getMember();
                if (inlinees.containsKey(m))
                {
                    if (restore && MethodAnalysis.isRecursive(m))
                    {
                        inlinees.remove(m);
                    }
                    else if (canInline(origin, node))
                    {
                        int locals = process(origin, node);
                        if (locals > max)
                            max = locals;
                        flag = true;
                    }
                }
            }
            node = next;
        }
        // Raised to the largest need reported by the splices of this pass.
        code.setMaxLocals(max);
        if (restore)
        {
            InlineeInfo info = (InlineeInfo)inlinees.get(origin);
            if (info != null)
            {
                info.computeAccessFeature();
            }
        }
        return flag;
    }

    /**
     * Inlinees are skipped, since the constructor already expanded them, and so are methods
     * without code.
     */
    public final void process(Method origin)
    {
        if (inlinees.containsKey(origin))
            return;

        CodeAttr code = origin.getCodeAttr();
        if (code == null)
            return;

        CFG cfg = code.getCFG();
        cfg.splitInvokes();
        process(origin, false);
        cfg.optimize();
    }

    public final void process(ClassFile cls)
    {
        Enumeration ee = cls.getMethods();
        while (ee.hasMoreElements())
        {
            process((Method)ee.nextElement());
        }
    }

    public final void dump(OutputStream os) throws IOException
    {
        os.write("inlinee methods: {\n".getBytes());
        for (Iterator it = inlinees.values().iterator(); it.hasNext();)
        {
            ((InlineeInfo)it.next()).dump(os);
        }
        os.write("}\n".getBytes());
    }
}
