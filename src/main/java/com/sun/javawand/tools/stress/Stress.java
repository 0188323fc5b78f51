/*
 * Randomly reorders the basic blocks of every method in each input class. On the first process
 * call it seeds one shared Random from StressOptions and prints the seed, which can be passed back
 * with -seed to repeat a run. process builds the MIR for each class, shuffle permutes each
 * method's CFG code nodes while keeping the entry block first, and MIR2LIR then rebuilds the plain
 * instruction list. Methods whose code contains a new instruction keep their order.
 */
package com.sun.javawand.tools.stress;

import com.sun.javawand.Processor;
import com.sun.javawand.alg.MIR2LIR;
import com.sun.javawand.classfile.ClassFile;
import com.sun.javawand.classfile.CodeAttr;
import com.sun.javawand.classfile.Method;
import com.sun.javawand.ir.ClassInstr;
import com.sun.javawand.ir.InstrBase;
import com.sun.javawand.ir.cfg.CFCodeNode;
import com.sun.javawand.ir.cfg.CFG;
import com.sun.javawand.opcode.Opcodes;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * Performs code shuffling of Javawand class files.
 */

public final class Stress extends Processor implements Opcodes {

    private static Random random;

    /**
     * Walks the code-node chain from the CFG's begin node and each node's instruction chain, and
     * returns true at the first ClassInstr whose opcode is new.
     */
    private static boolean hasNew(CFG cfg) {
	CFCodeNode n = cfg.getBegin().getCodeSequence();
	while (n != null) {
	    InstrBase instr = n.getFirstInstr();
	    while (instr != null) {
		if ((instr instanceof ClassInstr)
		    && (((ClassInstr)instr).getOpcode() == new_)) {
		    return true;
		}
		instr = instr.getNext();
	    }
	    n = n.getNext();
	}
	return false;
    }

    private static void swap(Vector v, int i, int j) {
        Object o = v.get(i);
	v.setElementAt(v.get(j), i);
	v.setElementAt(o, j);
    }

    /**
     * A simple code randomization algorithm.
     */

    private static void shuffle(CFG cfg) {
	if (hasNew(cfg)) {
	    return; // methods containing new are not shuffled
	}
	CFCodeNode begin = cfg.getFirstBasicBlock();
	Vector codenodes = cfg.getAllCodeNodes();
	int size = codenodes.size();
	int pos = 0;
	// Fisher-Yates pass: slot i, counted down from the end, takes an element picked at random from
	// 0..i and is never touched again, so pos ends at the entry block's final slot.
	for (int i = size - 1; i >= 0; i--) {
	    swap(codenodes, i, random.nextInt(i + 1));
	    if (codenodes.get(i) == begin) {
		pos = i;
	    }
	}
	// Puts the entry block back in slot 0 so the rebuilt sequence still begins where the method
	// starts.
	swap(codenodes, 0, pos);
	cfg.clearSequence();
	for (int i = 0; i < size; i++) {
	    cfg.addCode((CFCodeNode)codenodes.get(i));
	}
    }

    protected final void process() {
	// The generator is created only once, so later process calls keep drawing from the same seeded
	// sequence.
	if (random == null) {
	    long seed = ((StressOptions)options).getSeed();
	    System.out.println("Random number generator seed is " + seed);
	    random = new Random(seed);
	}
	for (Enumeration classes = collection.elements();
	     classes.hasMoreElements(); ) {
	    ClassFile cf = (ClassFile)classes.nextElement();
	    cf.constructMIR(collection);
	    for (Enumeration methods = cf.getMethods();
		 methods.hasMoreElements(); ) {
		Method m = (Method)methods.nextElement();
		CodeAttr code = m.getCodeAttr();
		if (code != null) {
		    shuffle(code.getCFG());
		}
	    }
	    MIR2LIR.process(cf);
	}
    }

    /**
     * Main method. Only prints out an error message in the case of an exception.
     */
    public static void main(String[] args) {
	try {
	    Stress builder = new Stress();
	    builder.options = new StressOptions();
	    builder.process(args);
	} catch (IOException e) {
	    System.err.println(e);
	}
    }
}
