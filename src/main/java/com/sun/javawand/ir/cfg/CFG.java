/*
 * Builds a control-flow graph for one method from its bytecode and exception table, and provides
 * operations that edit that graph. The bytecode constructor first collects every block start into
 * a sorted offset set, from branches, switches, returns and exception ranges. It creates one code
 * node per offset, then decodes the instructions into those nodes. Control transfers become each
 * node's control mode and its out-edges rather than instructions, and each exception-table entry
 * becomes a handler node. The BEGIN and END pseudo nodes hold the heads and tails of two doubly
 * linked orders, one of code nodes and one of handler nodes, which the add, insert and delete
 * methods keep consistent. Later passes split blocks at invokes, prune empty blocks and unused
 * handlers, resolve constant-pool references and compute the local-variable slot count.
 */
package com.sun.javawand.ir.cfg;

import com.sun.javawand.JWException;
import com.sun.javawand.alg.ConstantPoolFormer;
import com.sun.javawand.classfile.ClassFileBase;
import com.sun.javawand.classfile.ClassFileCollection;
import com.sun.javawand.classfile.CodeAttr;
import com.sun.javawand.classfile.ConstantPool;
import com.sun.javawand.ir.Instr;
import com.sun.javawand.ir.Instr1;
import com.sun.javawand.ir.InstrBase;
import com.sun.javawand.ir.LookupSwitchInstr;
import com.sun.javawand.ir.SwitchInstr;
import com.sun.javawand.ir.TableSwitchInstr;
import com.sun.javawand.opcode.OpcodeInfo;
import com.sun.javawand.opcode.Opcodes;
import com.sun.javawand.util.ActionBase;
import com.sun.javawand.util.ArrayUtils;
import com.sun.javawand.util.ConstCollection;
import com.sun.javawand.util.graph.Edge;
import com.sun.javawand.util.graph.Graph;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

/** Control-flow graph
 */
public final class CFG extends Graph implements Opcodes {
    /**
     * BEGIN and END of the graph; begin.code and begin.handlers are the sequence heads, end.code
     * and end.handlers the tails.
     */
    private CFPseudoNode begin, end;
    
  
    /**
     * Starts with only the two pseudo nodes and empty code and handler sequences.
     */
    public CFG() {
	begin = newPseudoNode("BEGIN");
	end = newPseudoNode("END");
    }

   
    public CFG(CodeAttr code, ConstantPool cp,
		    ClassFileCollection cfc) {
	this();

	byte[] codeBytes = code.getCode();
	Vector excTable = code.getExceptionTable();

	// Sorted, so iterating it yields block starts in increasing bytecode order, which the
	// node-forming loop and formCodeMIR both depend on.
	TreeSet offsets = new TreeSet();
	evaluateCodeOffsets(codeBytes, offsets);
	evaluateExceptionOffsets(excTable, offsets);

	// Form nodes
	Hashtable offset2node = new Hashtable();
	Iterator iter = offsets.iterator();
	// The loop ends at the entry equal to the code length; that offset only marks where the last
	// block ends, so it gets no node.
	while(true) {
	  Integer o = (Integer) iter.next();
	  int offset = o.intValue();
	  if(offset == codeBytes.length) {
	    break;
	  }
	  CFCodeNode node = newCodeNode(offset);
	  // Appending in offset order makes the code sequence follow the bytecode layout.
	  addCode(node);
	  offset2node.put(o, node);
	}

	// Form edges
	formCodeMIR(codeBytes, offsets, offset2node, cp, cfc);
	// Handlers come after all code nodes exist, because handler PCs and covered ranges are looked
	// up in offset2node.
	formExceptionMIR(excTable, offsets, offset2node);
    }
    
    
    // Copy constructor
    public CFG(CFG cfg) {
	// Gathers the source nodes in a fixed layout: BEGIN, END, code nodes from last to first, then
	// handlers from last to first; the copies are read back by the same positions.
	Vector nodes = new Vector();
	CFPseudoNode otherEnd = cfg.end;
	nodes.add(cfg.begin);
	nodes.add(otherEnd);
	int nodeCount = 2;
	for(CFCodeNode p = otherEnd.getCodeSequence(); p != null; p = p.getPrev()) {
	    nodes.add(p);
	    ++nodeCount;
	}
	for(CFHandlerNode p = otherEnd.getHandlerSequence(); p != null; p = p.getPrev()) {
	    nodes.add(p);
	}

	// newNodes is indexed like nodes, so index 0 and 1 are the copied BEGIN and END.
	Vector newNodes = addSubgraph(cfg, nodes);
	begin = (CFPseudoNode) newNodes.get(0);
	end = (CFPseudoNode) newNodes.get(1);

	// handler nodes are stored after the code nodes
	int n = newNodes.size();
	// Taking copies from the back restores the original order; with code c1,c2 and handlers h1,h2,
	// nodes is [B,E,c2,c1,h2,h1], nodeCount is 4, so h1, h2, then c1, c2 are added.
	while(n > nodeCount) {
	    addHandler((CFHandlerNode) newNodes.get(--n));
	}

	while(n > 2) {
	    addCode((CFCodeNode) newNodes.get(--n));
	}
    }


    /**
     * Adds every offset where a basic block starts; the offset right after a block-ending
     * instruction can equal the code length.
     */
    private void evaluateCodeOffsets(byte[] code, TreeSet offsets) {
	// Offset 0 is always a block start, since execution enters there.
	offsets.add(ConstCollection.getInt(0));
	int nextPC;
	for(int pc = 0; pc < code.length; pc = nextPC) {
	  int opcode = code[pc] & 0xff;
	  // Instruction sizes come from OpcodeInfo, so variable-length instructions such as switches
	  // are stepped over whole.
	  nextPC = pc + OpcodeInfo.getSize(code, pc);
	  switch(opcode) {
	    // conditional branches and goto
	    case ifeq:
	    case ifne:
	    case iflt:
	    case ifge:
	    case ifgt:
	    case ifle:
	    case if_icmpeq:
	    case if_icmpne:
	    case if_icmplt:
	    case if_icmpge:
	    case if_icmpgt:
	    case if_icmple:
	    case if_acmpeq:
	    case if_acmpne:
	    case goto_:
	    case ifnull:
	    case ifnonnull:
		// Both the fall-through and the target start blocks; the target is relative to the
		// branch's own pc, so a goto at 10 with offset -6 targets 4.
		offsets.add(ConstCollection.getInt(nextPC));
		offsets.add(ConstCollection.getInt(pc + ArrayUtils.getShort(code, pc + 1)));
		break;
	    // subroutine instructions are not supported
	    case jsr:
	    case ret:
	    case jsr_w:
		// Methods with subroutine instructions are rejected with a JWException naming the opcode.
		throw new JWException(JWException.UNSUPPORTED_OPCODE, Integer.toString(opcode));
	    case tableswitch:
	    case lookupswitch:
	    {
		// A switch ends its block; the next instruction, the default target and every case target
		// each start a block.
		offsets.add(ConstCollection.getInt(nextPC));
		SwitchInstr switchInstr = SwitchInstr.readLIR(code, pc);
		offsets.add(ConstCollection.getInt(pc + switchInstr.getDefOffset()));
		int[] o = switchInstr.getOffsets();
		for(int i = 0; i < o.length; ++i) {
		    offsets.add(ConstCollection.getInt(pc + o[i]));
		}
		break;
	    }
	    // returns and athrow
	    case ireturn:
	    case lreturn:
	    case freturn:
	    case dreturn:
	    case areturn:
	    case return_:
	    case athrow:
		// The instruction after a return or athrow starts a new block, even if it is reachable
		// only by a branch or a handler.
		offsets.add(ConstCollection.getInt(nextPC));
		break;
	    case goto_w:
		offsets.add(ConstCollection.getInt(nextPC));
		// goto_w reads a 32-bit offset instead of a 16-bit one.
		offsets.add(ConstCollection.getInt(pc + ArrayUtils.getInt(code, pc + 1)));
		break;
	  }
	}
    }


    /**
     * Start, exclusive end and handler PC each become block boundaries, so every protected range
     * begins and ends exactly on blocks.
     */
    private void evaluateExceptionOffsets(Vector excTable, TreeSet offsets) {
	for(int i = excTable.size() - 1; i >= 0; --i) {
	    CodeAttr.ExceptionTableEntry entry =
		    (CodeAttr.ExceptionTableEntry) excTable.get(i);
	    offsets.add(ConstCollection.getInt(entry.getStartPC()));
	    offsets.add(ConstCollection.getInt(entry.getEndPC()));
	    offsets.add(ConstCollection.getInt(entry.getHandlerPC()));
	}
    }
    

    /**
     * Decodes the code in one pass: offset always holds the end of the current block, and the
     * inner loop fills the current node until pc reaches it.
     */
    private void formCodeMIR(byte[] code, TreeSet offsets, Hashtable offset2node, ConstantPool cp, ClassFileCollection cfc) {
	Iterator iter = offsets.iterator();
	// The first offset is 0, so this is the entry block, linked from BEGIN by a TAKEN edge.
	CFCodeNode node = (CFCodeNode) offset2node.get(iter.next());
	CFCodeNode next = null;
	connect(begin, node, CFEdge.TAKEN);
	Integer o = (Integer) iter.next();
	int offset = o.intValue();
	// prevPC and opcode survive the inner loop as the last instruction of the block, whose
	// operands are reread below to form its out-edges.
	int pc = 0;
	int prevPC = 0;
	int opcode = 0;
	while(pc < code.length) {
	  // Reset for each block. It stays SEQUENCE when the block ends by falling through or with goto, a
	  // return or athrow.
	  node.controlMode = CFCodeNode.SEQUENCE;
	  while(pc < offset) {
	    opcode = code[pc] & 0xff;
	    // control transfers become the node's control mode instead of instructions
	    switch(opcode) {
		// These add nothing to the node; a fall-through or goto is expressed by edges alone, and
		// returns and athrow by an edge to END.
		case nop:
		case goto_:
		case ireturn:
		case lreturn:
		case freturn:
		case dreturn:
		case areturn:
		case return_:
		case athrow:
		case goto_w:
		    break;
		case ifeq:
		    node.controlMode = CFCodeNode.EQ;
		    break;
		case ifne:
		    node.controlMode = CFCodeNode.NE;
		    break;
		case iflt:
		    node.controlMode = CFCodeNode.LT;
		    break;
		case ifge:
		    node.controlMode = CFCodeNode.GE;
		    break;
		case ifgt:
		    node.controlMode = CFCodeNode.GT;
		    break;
		case ifle:
		    node.controlMode = CFCodeNode.LE;
		    break;
		case if_icmpeq:
		    node.controlMode = CFCodeNode.ICMPEQ;
		    break;
		case if_icmpne:
		    node.controlMode = CFCodeNode.ICMPNE;
		    break;
		case if_icmplt:
		    node.controlMode = CFCodeNode.ICMPLT;
		    break;
		case if_icmpge:
		    node.controlMode = CFCodeNode.ICMPGE;
		    break;
		case if_icmpgt:
		    node.controlMode = CFCodeNode.ICMPGT;
		    break;
		case if_icmple:
		    node.controlMode = CFCodeNode.ICMPLE;
		    break;
		case if_acmpeq:
		    node.controlMode = CFCodeNode.ACMPEQ;
		    break;
		case if_acmpne:
		    node.controlMode = CFCodeNode.ACMPNE;
		    break;
		case tableswitch:
		case lookupswitch:
		    node.controlMode = CFCodeNode.SWITCH;
		    break;
		case ifnull:
		    node.controlMode = CFCodeNode.NULL;
		    break;
		case ifnonnull:
		    node.controlMode = CFCodeNode.NONNULL;
		    break;
		// Every other opcode becomes an MIR instruction appended to the node, with constant-pool
		// references read through cp and cfc.
		default:
		    node.add(InstrBase.readMIRInstr(code, pc, cp, cfc));
	    }
	    prevPC = pc;
	    pc += OpcodeInfo.getSize(code, pc);
	  }
	  // At the last block, offset equals the code length and has no node, so next and offset are
	  // left unchanged and the outer loop ends because pc has reached the end.
	  if(offset < code.length) {
	    next = (CFCodeNode) offset2node.get(ConstCollection.getInt(offset));
	    o = (Integer) iter.next();
	    offset = o.intValue();
	  }
	  // Out-edges depend only on the block's last instruction.
	  switch(opcode) {
	    case ifeq:
	    case ifne:
	    case iflt:
	    case ifge:
	    case ifgt:
	    case ifle:
	    case if_icmpeq:
	    case if_icmpne:
	    case if_icmplt:
	    case if_icmpge:
	    case if_icmpgt:
	    case if_icmple:
	    case if_acmpeq:
	    case if_acmpne:
	    case ifnull:
	    case ifnonnull:
		// edge to the following node, then falls through to add the branch target
		connect(node, next, CFEdge.NON_TAKEN);
	    case goto_:
		connect(node, (CFNode)offset2node.get(ConstCollection.getInt(prevPC +
	      						    ArrayUtils.getShort(code, prevPC + 1))),
		    	CFEdge.TAKEN);
		break;
	    case tableswitch:
	    case lookupswitch:
	    {
		// The switch is reread at prevPC; the default target gets the TAKEN edge and each case
		// target a switch edge carrying its key.
		SwitchInstr switchInstr = SwitchInstr.readLIR(code, prevPC);
		connect(node, (CFNode) offset2node.get(ConstCollection.getInt(prevPC + switchInstr.getDefOffset())),
			CFEdge.TAKEN);
		int[] offsets1 = switchInstr.getOffsets();
		if(opcode == tableswitch) {
		    // tableswitch keys are consecutive from low, so low 5 with three offsets gives keys 5,
		    // 6 and 7.
		    int low = ((TableSwitchInstr) switchInstr).getLow();
		    for(int i = 0; i < offsets1.length; ++i) {
			connectSwitch(node,
				(CFNode) offset2node.get(ConstCollection.getInt(prevPC + offsets1[i])),
				low + i);
		    }
		}
		else {
		    // lookupswitch keys pair with offsets by index.
		    int[] values = ((LookupSwitchInstr) switchInstr).getValues();
		    for(int i = 0; i < offsets1.length; ++i) {
			connectSwitch(node,
				(CFNode) offset2node.get(ConstCollection.getInt(prevPC + offsets1[i])),
				values[i]);
		    }
		}
		break;
	    }
	    case ireturn:
	    case lreturn:
	    case freturn:
	    case dreturn:
	    case areturn:
	    case return_:
		// Returns reach END with TAKEN. athrow below uses EXCEPTION, the same format as handler
		// edges.
		connect(node, end, CFEdge.TAKEN);
		break;
	    case athrow:
		connect(node, end, CFEdge.EXCEPTION);
		break;
	    case goto_w:
		connect(node, (CFNode)offset2node.get(ConstCollection.getInt(prevPC +
	      						    ArrayUtils.getInt(code, prevPC + 1))),
		    	CFEdge.TAKEN);
		break;
	    default:
		// Any other last instruction means the block ended only because the next offset is a
		// boundary, so control falls through with a TAKEN edge.
		connect(node, next, CFEdge.TAKEN);
	  }
	  node = next;
	}
    }


    /**
     * Makes one handler node per exception-table entry, in table order, and adds them to the
     * handler sequence in that same order.
     */
    private void formExceptionMIR(Vector excTable, TreeSet offsets, Hashtable offset2node) {
	int excTableLength = excTable.size();
	for(int i = 0; i < excTableLength; ++i) {
	    CodeAttr.ExceptionTableEntry entry =
		     (CodeAttr.ExceptionTableEntry) excTable.get(i);
	    CFHandlerNode handler = newHandlerNode(entry.getCatchType());
	    // The handler node points by an EXCEPTION edge to the block at the handler PC.
	    CFNode target = (CFCodeNode) offset2node.get(ConstCollection.getInt(entry.getHandlerPC()));
	    connect(handler, target, CFEdge.EXCEPTION);
	    // subSet is half-open, matching the exclusive endPC; with start 4, end 20 and boundaries
	    // {0,4,9,20}, the blocks at 4 and 9 are linked to the handler.
	    SortedSet reachable = offsets.subSet(ConstCollection.getInt(entry.getStartPC()),
		    ConstCollection.getInt(entry.getEndPC()));
	    Iterator iter = reachable.iterator();
	    while(iter.hasNext()) {
		connect((CFNode) offset2node.get(iter.next()), handler, CFEdge.EXCEPTION);
	    }
	    addHandler(handler);
	}
    }


    /**
     * Makes each invoke end its block: the instructions up to and including the invoke move into a
     * new node placed just before the original, which keeps the rest.
     */
    public final void splitInvokes() {
	for(CFCodeNode codeNode = begin.getCodeSequence(); codeNode != null; codeNode = codeNode.getNext()) {
	    InstrBase curInstr = codeNode.getFirstInstr();
	    while(curInstr != null) {
		InstrBase nextInstr = curInstr.getNext();
		// An invoke is left in place when it is already last in a fall-through block with no edge
		// to END.
		if(!curInstr.isInvoke() || (nextInstr == null &&
			codeNode.controlMode == CFCodeNode.SEQUENCE && findEdge(codeNode, end) == null)) {
		    curInstr = nextInstr;
		    continue;
		}
		CFCodeNode newNode = newCodeNode();
		newNode.controlMode = CFCodeNode.SEQUENCE;
		// Everything that entered codeNode now enters the new node, which falls through to
		// codeNode.
		reconnectInEdges(codeNode, newNode);
		connect(newNode, codeNode, CFEdge.TAKEN);
		// The moved instructions lie in the same protected ranges, so the new node gets the same
		// handler edges.
		for(CFEdge outEdge = codeNode.outBegin(); outEdge != null; outEdge = outEdge.outNext()) {
		    // EXCEPTION edges to END come from athrow, which stays with codeNode.
		    if(outEdge.hasFormat(CFEdge.EXCEPTION) &&
			outEdge.getTo() != end) {
			connect(newNode, outEdge.getTo(), CFEdge.EXCEPTION);
		    }
		}
		// Placing the new node after codeNode.prev puts it just before codeNode; when prev is
		// null, it becomes the head.
		insertCode(newNode, codeNode.prev);
		curInstr.splitAfter();
		// The new node takes the chain from the old first instruction through the invoke, and
		// codeNode keeps the part after it.
		newNode.firstInstr = codeNode.firstInstr;
		newNode.lastInstr = curInstr;
		codeNode.firstInstr = nextInstr;
		// With nothing left, codeNode becomes an empty block.
		if(nextInstr == null) {
		    codeNode.lastInstr = null;
		}					
		// Scanning goes on in codeNode, so a block with several invokes becomes a chain; new nodes
		// sit earlier in the sequence and are not visited again.
		curInstr = nextInstr;
	    }
	}
    }

	
    public final CFPseudoNode getBegin() {
	return begin;
    }


    public final CFPseudoNode getEnd() {
	return end;
    }


    public final CFCodeNode getFirstBasicBlock() {
	// The entry block is the TAKEN target of BEGIN.
	return begin.getOutEdge(CFEdge.TAKEN).getCodeTo();
    }


    /**
     * Appends at the tail; the first node added becomes both head and tail.
     */
    public final void addCode(CFCodeNode code) {
	if(begin.code == null) {
	    begin.code = end.code = code;
	}
	else {
	    end.code.insertAfter(code);
	    end.code = code;
	}
    }


    public final void addHandler(CFHandlerNode handler) {
	if(begin.handlers == null) {
	    begin.handlers = end.handlers = handler;
	}
	else {
	    end.handlers.insertAfter(handler);
	    end.handlers = handler;
	}
    }


    /**
     * Inserts newNode after where, or at the head when where is null; an empty sequence or
     * insertion after the tail goes through addCode so end.code stays the tail.
     */
    public final void insertCode(CFCodeNode newNode, CFCodeNode where) {
	if(end.code == null || end.code == where) {
	    addCode(newNode);
	    return;
	}
	if(where == null) {
	    begin.code.insertBefore(newNode);
	    begin.code = newNode;
	}
	else {
	    where.insertAfter(newNode);
	}
    }


    /**
     * Same placement rules as insertCode, for the handler sequence.
     */
    public final void insertHandler(CFHandlerNode newNode, CFHandlerNode where) {
	if(end.handlers == null || end.handlers == where) {
	    addHandler(newNode);
	    return;
	}
	if(where == null) {
	    begin.handlers.insertBefore(newNode);
	    begin.handlers = newNode;
	}    
	else {
	    where.insertAfter(newNode);
	}
    }

    
    /**
     * Removes the node from the graph and unlinks it, moving the head or tail pointer when it was
     * at either end.
     */
    public final void deleteCode(CFCodeNode code) {
	deleteNode(code);
	if(code == begin.code) {
	    begin.code = code.next;
	}
	else {
	    code.prev.next = code.next;
	}
	if(code == end.code) {
	    end.code = code.prev;
	}
	else {
	    code.next.prev = code.prev;
	}
    }


    public final void deleteHandler(CFHandlerNode handler) {
	deleteNode(handler);
	if(handler == begin.handlers) {
	    begin.handlers = handler.next;
	}
	else {
	    handler.prev.next = handler.next;
	}
	if(handler == end.handlers) {
	    end.handlers = handler.prev;
	}
	else {
	    handler.next.prev = handler.prev;
	}
    }


    /** Removes parts of the CFG that have no effect on the MIR semantics.
     *  More specifically, following changes are performed:
     *		- empty fall-through code nodes (after the first one) that have no edge
     *		  to the end node and do not jump to themselves are deleted, their in-edges
     *		  are moved to the successor,
     *		- handler nodes without in-edges are deleted.
     */
    public final void optimize() {
	CFCodeNode nextNode;
	// Starts at the second code node, so the entry block is never removed.
	for(CFCodeNode curNode = begin.getCodeSequence().next;
			curNode != null;
			curNode = nextNode) {
	    nextNode = curNode.next;
	    // Only empty fall-through blocks qualify; a block with an edge to END or a self-loop keeps
	    // its node.
	    if(curNode.controlMode == CFCodeNode.SEQUENCE &&
		    findEdge(curNode, end) == null &&
		    curNode.firstInstr == null &&
		    curNode.getOutEdge(CFEdge.TAKEN).getTo() != curNode) {
		// The TAKEN out-edge is the fall-through successor.
		reconnectInEdges(curNode, curNode.getOutEdge(CFEdge.TAKEN).getTo());
		// Its in-edges have already been redirected, so deletion loses no control path.
		deleteCode(curNode);
	    }
	}

	CFHandlerNode nextHandler;
	for(CFHandlerNode curHandler = begin.getHandlerSequence();
			curHandler != null;
			curHandler = nextHandler) {
	    // next is read first because deleteHandler unlinks the current node.
	    nextHandler = curHandler.next;
	    // With no EXCEPTION in-edge, no block is covered by this handler.
	    if(curHandler.getInEdge(CFEdge.EXCEPTION) == null) {
		deleteHandler(curHandler);
	    }
	}
    }


    /** Clears the code node sequence, setting datamembers
     *  <tt>prev</tt> and <tt>next</tt> of each code node to <tt>null</tt>.
     */
    public final void clearSequence() {
	CFCodeNode nextCode;
	for(CFCodeNode curCode = begin.code; curCode != null; curCode = nextCode) {
	    // The successor is read before the links are cleared.
	    nextCode = curCode.getNext();
	    curCode.next = curCode.prev = null;
	}
	begin.code = end.code = null;
    }


    /** Resolves constant pool references of all code nodes and the catch types of
     *  all handler nodes.
     */
    public final void resolveCP(ConstantPoolFormer cpf) {
	// Walks every graph node rather than the sequences, so nodes outside the sequences are
	// resolved as well; handlers with a null catch type add no class entry.
	for(int i = nodes.size() - 1; i >= 0; --i) {
	    Object node = nodes.get(i);
	    if(node instanceof CFCodeNode) {
		((CFCodeNode) node).resolveCP(cpf);
	    } else if(node instanceof CFHandlerNode && ((CFHandlerNode) node).getCatchType() != null) {
		cpf.addClass(((CFHandlerNode) node).getCatchType());
	    }
	}
    }



    /** Returns the number of local variable slots used by the instructions.
     */
    public final int getMaxLocals() {
	// The result is the highest slot used plus one, or 0 when no instruction names a local.
	int maxLocals = 0;
	for(int i = nodes.size() - 1; i >= 0; --i) {
	    Object node = nodes.get(i);
	    if(node instanceof CFCodeNode) {
		Instr curInstr = (Instr) ((CFCodeNode) node).getFirstInstr();
		while(curInstr != null) {
		    switch(curInstr.getOpcode()) {
		      // single-slot locals with an explicit index
		      case iload:
		      case fload:
		      case aload:
		      case istore:
		      case fstore:
		      case astore:
		      case iinc:
		      case ret:
		      {
			// A single-slot local at index n needs n + 1 slots.
			int n = ((Instr1) curInstr).getOperand();
			if(maxLocals <= n) {
			    maxLocals = n + 1;
			}
			break;
		      }
		      // two-slot locals with an explicit index
		      case lload:
		      case dload:
		      case lstore:
		      case dstore:
		      {
			// long and double occupy n and n + 1, so lstore 3 gives 5.
			int n = ((Instr1) curInstr).getOperand() + 1;
			if(maxLocals <= n) {
			    maxLocals = n + 1;
			}
			break;
		      }
		      // Short forms imply their index: a single-slot _k needs k + 1 slots and a two-slot
		      // _k needs k + 2, so lload_1 is grouped with iload_2 at 3.
		      case iload_0:
		      case fload_0:
		      case aload_0:
		      case istore_0:
		      case fstore_0:
		      case astore_0:
			if(maxLocals < 1) {
			    maxLocals = 1;
			}
			break;
		      case iload_1:
		      case lload_0:
		      case fload_1:
		      case dload_0:
		      case aload_1:
		      case istore_1:
		      case lstore_0:
		      case fstore_1:
		      case dstore_0:
		      case astore_1:
			if(maxLocals < 2) {
			    maxLocals = 2;
			}
			break;
		      case iload_2:
		      case lload_1:
		      case fload_2:
		      case dload_1:
		      case aload_2:
		      case istore_2:
		      case lstore_1:
		      case fstore_2:
		      case dstore_1:
		      case astore_2:
			if(maxLocals < 3) {
			    maxLocals = 3;
			}
			break;
		      case iload_3:
		      case lload_2:
		      case fload_3:
		      case dload_2:
		      case aload_3:
		      case istore_3:
		      case lstore_2:
		      case fstore_3:
		      case dstore_2:
		      case astore_3:
			if(maxLocals < 4) {
			    maxLocals = 4;
			}
			break;
		      case lload_3:
		      case dload_3:
		      case lstore_3:
		      case dstore_3:
			if(maxLocals < 5) {
			    maxLocals = 5;
			}
			break;
		    }
		    curInstr = (Instr) curInstr.getNext();
		}
	    }
	}

	return maxLocals;
    }


    private CFPseudoNode newPseudoNode(String abbr) {
	CFPseudoNode node = new CFPseudoNode(abbr);
	newNodeBase(node);
	return node;
    }


    /**
     * Nodes not taken from bytecode get offset 0.
     */
    public final CFCodeNode newCodeNode() {
	return newCodeNode(0);
    }


    private CFCodeNode newCodeNode(int offset) {
	CFCodeNode node = new CFCodeNode(offset);
	newNodeBase(node);
	return node;
    }


    public final CFHandlerNode newHandlerNode(ClassFileBase ct) {
	CFHandlerNode node = new CFHandlerNode(ct);
	newNodeBase(node);
	return node;
    }


    /**
     * The format, such as TAKEN, NON_TAKEN or EXCEPTION, is the kind of control transfer the edge
     * stands for.
     */
    public final CFEdge connect(CFNode from, CFNode to, int format) {
	CFEdge edge = new CFEdge(format);
	connectBase(from, to, edge);
	return edge;
    }

    /**
     * value is the switch key that selects this target.
     */
    public final CFSwitchEdge connectSwitch(CFNode from, CFNode to, int value) {
	CFSwitchEdge edge = new CFSwitchEdge(value);
	connectBase(from, to, edge);
	return edge;
    }

    public final CFNode join(CFNode last, CFNode curr) {
	return (CFNode) joinBase(last, curr);
    }


    public final CFNode join(Enumeration nodes) {
	return (CFNode) joinBase(nodes);
    }


    public final CFNode getPrevNode(CFNode node, int format) {
	return (CFNode) getPrevNodeBase(node, format);
    }


    public final CFNode getPrevNode(CFNode node) {
	return (CFNode) getPrevNodeBase(node);
    }


    public final CFNode getNextNode(CFNode node, int format) {
	return (CFNode) getNextNodeBase(node, format);
    }


    public final CFNode getNextNode(CFNode node) {
	return (CFNode) getNextNodeBase(node);
    }


    public final CFEdge findEdge(CFNode from, CFNode to, int format) {
	return (CFEdge) findEdgeBase(from, to, format);
    }


    public final CFEdge findEdge(CFNode from, CFNode to) {
	return (CFEdge) findEdgeBase(from, to);
    }

    
    /**
     * Visits code nodes in reverse order of the graph's node vector, not in code-sequence order.
     */
    public final void forEachCodeNode(ActionBase action) {
	for(int i = nodes.size() - 1; i >= 0; --i) {
	    Object node = nodes.get(i);
	    if(node instanceof CFCodeNode) {
		action.perform(node);
	    }
	}
    }

    
    /**
     * Stops at the first code node whose test returns true.
     */
    public final boolean testCodeNodes(ActionBase action) {
	for(int i = nodes.size() - 1; i >= 0; --i) {
	    Object node = nodes.get(i);
	    if(node instanceof CFCodeNode) {
		if(action.test(node)) {
		    return true;
		}
	    }
	}
	return false;
    }


    /**
     * Nodes are returned in reverse order of the graph's node vector.
     */
    public final Vector getAllCodeNodes() {
	Vector result = new Vector();
	for(int i = nodes.size() - 1; i >= 0; --i) {
	    Object node = nodes.get(i);
	    if(node instanceof CFCodeNode) {
		result.add(node);
	    }
	}
	return result;
    }



    // ------ xVCG support ------

    /** Forms a list edge in VCG file.
     *  @param out the stream to write to
     *  @param from the list starts here
     *  @param to the list points to this node
     *  @param exc whether the edge belongs to the handler sequence
     */
    private void saveListEdge(OutputStream out, CFNode from, CFNode to, boolean exc) throws IOException {
	// A null successor is drawn as an edge to END, so each list visibly ends there.
	if(to == null) {
	    to = end;
	}
	Edge.openVCG(out, from, to);
	out.write("    class: ".getBytes());
	// Handler-list edges are class 2 and red, and code-list edges class 1, so the two sequences
	// can be told apart.
	if(exc) {
	    out.write("2\n".getBytes());
	    out.write("    color: red\n".getBytes());
	}
	else {
	    out.write("1\n".getBytes());
	}
	out.write("    linestyle: dotted\n".getBytes());
	Edge.closeVCG(out);
    }


    /**
     * Draws each sequence as dotted list edges from BEGIN through every member to END; an empty
     * sequence gives a single BEGIN to END edge.
     */
    protected final void saveVCGDetails(OutputStream out) throws IOException {
	out.write("  display_edge_labels: yes\n".getBytes());
	CFCodeNode curCodeNode = begin.getCodeSequence();
	saveListEdge(out, begin, curCodeNode, false);
	while(curCodeNode != null) {
	    saveListEdge(out, curCodeNode, curCodeNode.next, false);
	    curCodeNode = curCodeNode.next;
	}
	CFHandlerNode curHandlerNode = begin.getHandlerSequence();
	saveListEdge(out, begin, curHandlerNode, true);
	while(curHandlerNode != null) {
	    saveListEdge(out, curHandlerNode, curHandlerNode.next, true);
	    curHandlerNode = curHandlerNode.next;
	}
   }
}
