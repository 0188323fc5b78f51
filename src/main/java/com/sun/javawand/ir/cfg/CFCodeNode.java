/*
 * Models a basic block of a control-flow graph as a chain of instructions from firstInstr to
 * lastInstr, plus a byte offset, length, exit stack depth and a control mode saying how the block
 * ends. Blocks are also chained in code order through prev and next. improveCondition compares the
 * taken edge's target with next to decide whether to negate the branch test. Cloning rebuilds the
 * instruction chain from clones but drops neighbour links. MIR2LIR rewrites each instruction in
 * place, and resolveCP and the dump methods walk the chain from firstInstr.
 */
package com.sun.javawand.ir.cfg;

import com.sun.javawand.JWException;
import com.sun.javawand.alg.ConstantPoolFormer;
import com.sun.javawand.ir.ClassInstr;
import com.sun.javawand.ir.Constant;
import com.sun.javawand.ir.InstrBase;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A CFCodeNode represents a BasicBlock.
 * It consists of a start entry and an end entry that represents the
 * whole basic block (all instructions in between are the Instr).
 */
public final class CFCodeNode extends CFNode
{
    //control mode types
    public static final int SEQUENCE = 1;
    /**
     * Modes EQ through NONNULL are the ones isCondBranch reports as conditional, and
     * improveCondition maps each to its opposite; SEQUENCE and SWITCH are not conditional.
     */
    public static final int EQ = 2; // equals zero         
    public static final int NE = 3; // not equals zero
    public static final int LT = 4; // less than zero       
    public static final int GE = 5; // greater than or equal zero 
    public static final int GT = 6; // greater than zero      
    public static final int LE = 7; // less than or equal zero   
    public static final int ICMPEQ = 8; // pop integer and test		
    public static final int ICMPNE = 9; // not equal
    public static final int ICMPLT = 10; // less than
    public static final int ICMPGE = 11; // greater than or equal
    public static final int ICMPGT = 12; // greater than
    public static final int ICMPLE = 13; // less than or equal
    public static final int ACMPEQ = 14; // pop Object and test
    public static final int ACMPNE = 15; // not equal
    public static final int NULL = 16; // NULL
    public static final int NONNULL = 17; // NON NULL
    public static final int SWITCH = 18; // Switch statement

    private int offset; // starting address of the BCNode

    private int length; // length of this BCNode

    // neighbouring nodes in code order
    CFCodeNode prev, next;

    // reference to the head and tail instructions 
    InstrBase firstInstr, lastInstr;

    /**
     * Holds one of the constants above; isCondBranch throws for any other value, including the
     * zero a new node starts with.
     */
    int controlMode;

    // number of elements on the exit stack
    private int stackDepth;

    /**
     * Only the offset is set here; length, stack depth and control mode stay zero, and the node
     * has no instructions or neighbours yet.
     */
    CFCodeNode (int offset )
    {
        this.offset = offset ;
    }

    //-------------------------------------------------------------------

    /**
     * Clones the object without any reference set
     *
     */
    protected final Object clone ()
    {
        // The instruction and neighbour references are cleared so that add builds a new chain
        // instead of appending to the original node's last instruction.
        CFCodeNode newNode = (CFCodeNode)super.clone();
        newNode.prev = newNode.next = null;
        newNode.lastInstr =
            newNode.firstInstr = null; // no instructions

        InstrBase currInstr = firstInstr;
        while (currInstr != null) {
            newNode.add((InstrBase)currInstr.clone());
            currInstr = currInstr.getNext();
        }

        newNode.controlMode = controlMode; // fill out the control mode
        return newNode;
    }

    //-------------------------------------------------------------------

    public final int getOffset ()
    { return offset; }

    public final void setOffset (int offset)
    { this.offset = offset; }

    public final void shiftOffset (int by)
    { this.offset += by; }

    public final int getLength ()
    { return length; }

    public final void setLength (int length)
    { this.length = length; }

    public final void addLength (int amount)
    { length += amount; }
    
    public final CFCodeNode getPrev ()
    { return prev; }

    public final CFCodeNode getNext ()
    { return next; }

    /**
     * Splices newNode between this node and its old successor, so A<->B becomes A<->N<->B; only
     * the links of these three nodes change.
     */
    public final void insertAfter (CFCodeNode newNode)
    {
        newNode.prev = this ;
        newNode.next = this.next;
        if (this.next!= null)
            this.next.prev = newNode ;
        this.next = newNode ;
    }

    /**
     * Mirror of insertAfter: A<->B with this as B becomes A<->N<->B.
     */
    public final void insertBefore (CFCodeNode newNode)
    {
        newNode.prev = this.prev ;
        newNode.next = this;
        if (this.prev!= null)
            this.prev.next = newNode ;
        this.prev = newNode ;
    }

    //-------------------------------------------------------------------

    public final InstrBase getFirstInstr ()
    { return firstInstr; }

    public final InstrBase getLastInstr ()
    { return lastInstr; }

    public final void add (InstrBase instr)
    {
        // In an empty block the instruction becomes both head and tail.
        if (this.firstInstr == null) {
            this.firstInstr = this.lastInstr = instr;
        } else {
            this.lastInstr.insertAfter(instr);
            this.lastInstr = instr;
        }
    }

    public final void remove (InstrBase instr)
    {
        // Head and tail are moved to the instruction's neighbours before it is unlinked, while its
        // next and previous links can still be read.
        if (instr == firstInstr) {
            this.firstInstr = instr.getNext();
        }
        if (instr == lastInstr) {
            this.lastInstr = instr.getPrev();
        }
        instr.remove();
    }

    //-------------------------------------------------------------------

    public final int getControlMode ()
    { return controlMode; }

    public final int getStackDepth ()
    { return stackDepth; }

    //-------------------------------------------------------------------

    public final void setStackDepth (int stackDepth)
    { this.stackDepth = stackDepth; }

    //-------------------------------------------------------------------
    
    public final boolean isCondBranch ()
    {
        // Any value outside the constants above ends in a JWException rather than a false result.
        switch (controlMode) {
            case (SEQUENCE) :
                return false;
            case (EQ) :
            case (NE) :
            case (LT) :
            case (GE) :
            case (GT) :
            case (LE) :
            case (ICMPEQ) :
            case (ICMPNE) :
            case (ICMPLT) :
            case (ICMPGE) :
            case (ICMPGT) :
            case (ICMPLE) :
            case (ACMPEQ) :
            case (ACMPNE) :
            case (NULL) :
            case (NONNULL) :
                return true;
            case (SWITCH) :
                return false;
            default: throw new JWException("Unknown control mode: "
                + controlMode);
        }   
    }

    /**
     * Resolves constants from Constant instructions.
     */
    final void resolveCP (ConstantPoolFormer cpFormer)
    {
        // Constant instructions are registered with the pool former directly, ClassInstr
        // instructions resolve themselves, and all other instructions are skipped.
        InstrBase currInstr = firstInstr;
        while (currInstr != null) {
            if (currInstr instanceof Constant) {
                Constant constantInstr =
                    (Constant) currInstr;
                cpFormer.addCodeConst(constantInstr);
            } else if (currInstr instanceof ClassInstr) {
                ClassInstr classInstr = (ClassInstr) currInstr;
                classInstr.resolveCP(cpFormer);
            }
            currInstr = currInstr.getNext();
        }        
    }

    /**
     * When the taken edge leads to the block that follows in code order, the test is negated and
     * the two edge formats are swapped. For example, an EQ block whose taken edge goes to next
     * becomes NE, and its old non-taken edge becomes the TAKEN one. takenEdge is used without a
     * null check, so the node needs a TAKEN out-edge.
     */
    public final void improveCondition ()
    {
        CFEdge takenEdge = getOutEdge(CFEdge.TAKEN);
        if (takenEdge.getTo() != next) return;
        switch (controlMode) {
            case (EQ) : controlMode = NE; break;
            case (NE) : controlMode = EQ; break;
            case (LT) : controlMode = GE; break;
            case (GE) : controlMode = LT; break;
            case (GT) : controlMode = LE; break;
            case (LE) : controlMode = GT; break;
            case (ICMPEQ) : controlMode = ICMPNE; break;
            case (ICMPNE) : controlMode = ICMPEQ; break;
            case (ICMPLT) : controlMode = ICMPGE; break;
            case (ICMPGE) : controlMode = ICMPLT; break;
            case (ICMPGT) : controlMode = ICMPLE; break;
            case (ICMPLE) : controlMode = ICMPGT; break;
            case (ACMPEQ) : controlMode = ACMPNE; break;
            case (ACMPNE) : controlMode = ACMPEQ; break;
            case (NULL) : controlMode = NONNULL; break;
            case (NONNULL) : controlMode = NULL; break;
            default: break;
        }
        // Edges keep their endpoints; only their formats change, so the negated test now jumps to
        // the former non-taken target.
        this.getOutEdge(CFEdge.NON_TAKEN).setFormat(CFEdge.TAKEN);
        takenEdge.setFormat(CFEdge.NON_TAKEN);
    }


    /*----------------------------------------------------------------
     *                            Phases
     *----------------------------------------------------------------*/

    /**
     * Tranform the CFNode from MIR form to LIR form.
     */
    public final void MIR2LIR (ConstantPoolFormer cpFormer)
    {
        // check for empty nodes
        if (firstInstr == null) return;
        
        // An instruction's MIR2LIR returns the instruction that stands in its place in the chain,
        // so the head is reassigned. With a single instruction, the head is also the tail.
        firstInstr = firstInstr.MIR2LIR(cpFormer);
        if (firstInstr.getNext() == null) {
            lastInstr = firstInstr;
            return;
        }

        // here we have at least two instructions
        lastInstr = lastInstr.MIR2LIR(cpFormer);
        // The tail is converted first, so the loop over the middle instructions stops at the new
        // tail reference; each converted instruction's getNext continues the walk.
        InstrBase currInstr = firstInstr.getNext();
        while (currInstr != lastInstr) {
            currInstr = currInstr.MIR2LIR(cpFormer);
            currInstr = currInstr.getNext();
        }
    }

    /*----------------------------------------------------------------
     *                             Dump 
     *----------------------------------------------------------------*/

    /**
     * Save details of the representation to the output stream.
     */
    protected final void saveVCGDetails (OutputStream os)
        throws IOException
    {
        // Emits VCG node attributes: the offset as the label, and a rhomb shape for conditional
        // branches; isCondBranch can throw here for an unknown mode.
        os.write(("    label: \"").getBytes());
        os.write(Integer.toString(offset).getBytes()); os.write(("\"\n").getBytes());
        if (isCondBranch()) os.write(("    shape: rhomb\n").getBytes());
    }

    public final void dump (OutputStream os)
        throws IOException
    {
        // Writes each instruction's toString on its own line inside a code block; getBytes uses
        // the platform default charset.
        os.write(("code: {\n").getBytes());
        InstrBase currInstr = firstInstr;
        while (currInstr != null) {
            os.write(currInstr.toString().getBytes());
            os.write('\n');
            currInstr = currInstr.getNext();
        }
        os.write(("}\n").getBytes());
    }

    /*----------------------------------------------------------------*/

}
