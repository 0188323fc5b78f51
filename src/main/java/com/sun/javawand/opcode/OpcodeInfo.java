/*
 * Answers static questions about JVM opcodes using two tables indexed by opcode value, size and
 * mnemonic, which a static initializer fills once when the class loads. getSize reads the
 * instruction at a pc and falls back to the size table, except for the two switch forms, whose
 * length comes from parsing them, and wide, whose length depends on the opcode it modifies. The
 * other methods pick the typed load, store or return opcode for a field descriptor, map control
 * modes and conditional branches to the matching or negated branch opcode, and flag the four
 * invoke opcodes. The mapping methods throw JWException for inputs they do not cover.
 */
package com.sun.javawand.opcode;

import com.sun.javawand.JWException;
import com.sun.javawand.classfile.ClassFileConstants;
import com.sun.javawand.ir.SwitchInstr;
import com.sun.javawand.ir.cfg.CFCodeNode;

/**
 * Implements the two constant interfaces so opcode names and descriptor characters can be used
 * unqualified; the class holds no instance state and every member is static.
 */
public final class OpcodeInfo
implements Opcodes, ClassFileConstants
{
    /**
     * Returns the byte length of the whole instruction starting at code[pc], opcode included; pc
     * must point at an opcode byte, not at an operand.
     */
    public static final int getSize(byte[] code, int pc) {
        // Masking turns the signed byte into 0..255 so high opcodes index the tables correctly,
        // e.g. invokevirtual stored as byte -74 becomes 182.
        int opcode = code[pc] & 0xFF;
        switch (opcode) {
        case tableswitch:
        case lookupswitch:
            // Switch length depends on alignment padding and the number of cases, so no fixed
            // table entry can hold it; the instruction is parsed and its length taken.
            return (SwitchInstr.readLIR(code, pc).getLength());

        case wide:
            // The byte after wide is the opcode it widens. wide iinc is opcode, iinc, a 2-byte
            // index and a 2-byte constant, giving 6; every other widened load, store or ret is
            // opcode, opcode and a 2-byte index, giving 4.
            if ((code[pc + 1] & 0xFF) == iinc) {
               return (6);
            } else {
               return (4);
            }

        default:
            // An opcode with no entry in the static block yields 0 here.
            return (size[opcode]);
        }
    }

    /**
     * Returns null for an opcode with no entry; the opcode must be below size.length or the array
     * lookup throws.
     */
    public static final String getMnemonic(int opcode) {
        return (mnemonic[opcode]);
    }

    /**
     * True only for these four invoke opcodes; every other value, including unknown ones, gives
     * false.
     */
    public static final boolean isInvoke(int opcode) {
        switch (opcode) {
        case invokevirtual:
        case invokespecial:
        case invokestatic:
        case invokeinterface:
            return true;

        default:
            return false;
        }
    }

    /**
     * Chooses the local-variable load opcode for a field descriptor; an empty string fails on
     * charAt(0) before any JWException.
     */
    public static final int getLoadOpcode(String typeDesc) {
        // Any descriptor longer than one character is a reference, e.g. "Ljava/lang/String;" or
        // "[I", so it loads with aload without further checks.
        if (typeDesc.length() > 1) {
            return (aload);
        }

        // boolean, byte, char and short all live as int on the JVM operand stack, so they share
        // iload with int.
        switch (typeDesc.charAt(0)) {
        case BYTE_TYPE:
        case INT_TYPE:
        case BOOLEAN_TYPE:
        case SHORT_TYPE:
        case CHAR_TYPE:
            return (iload);

        case FLOAT_TYPE:
            return (fload);

        case DOUBLE_TYPE:
            return (dload);

        case LONG_TYPE:
            return (lload);

        // A one-character void descriptor, or a bare object or array marker, has no load opcode
        // and is rejected together with any unknown character.
        case VOID_TYPE:
        case INSTANCE_TYPE:
        case ARRAY_TYPE:
        default:
            throw new JWException("unknown type descriptor: " + typeDesc);
        }
    }

    /**
     * Same descriptor rules as getLoadOpcode, giving the matching store opcode; multi-character
     * descriptors store with astore.
     */
    public static final int getStoreOpcode(String typeDesc) {
        if (typeDesc.length() > 1) {
            return (astore);
        }

        switch (typeDesc.charAt(0)) {
        case BYTE_TYPE:
        case INT_TYPE:
        case BOOLEAN_TYPE:
        case SHORT_TYPE:
        case CHAR_TYPE:
            return (istore);

        case FLOAT_TYPE:
            return (fstore);

        case DOUBLE_TYPE:
            return (dstore);

        case LONG_TYPE:
            return (lstore);

        // Void and bare reference markers cannot be stored, so they throw like unknown characters.
        case VOID_TYPE:
        case INSTANCE_TYPE:
        case ARRAY_TYPE:
        default:
            throw new JWException("unknown type descriptor: " + typeDesc);
        }
    }

    /**
     * Unlike the load and store mappings, the return mapping accepts void, which maps to return_;
     * multi-character descriptors return with areturn.
     */
    public static final int getReturnOpcode(String typeDesc) {
        if (typeDesc.length() > 1) {
            return (areturn);
        }

        switch (typeDesc.charAt(0)) {
        case BYTE_TYPE:
        case INT_TYPE:
        case BOOLEAN_TYPE:
        case SHORT_TYPE:
        case CHAR_TYPE:
            return (ireturn);

        case FLOAT_TYPE:
            return (freturn);

        case DOUBLE_TYPE:
            return (dreturn);

        case LONG_TYPE:
            return (lreturn);

        case VOID_TYPE:
            return (return_);

        // A lone object or array marker is not a complete return type, so it throws.
        case INSTANCE_TYPE:
        case ARRAY_TYPE:
        default:
            throw new JWException("unknown return descriptor: " + typeDesc);
        }
    }

    // Maps a conditional control mode (EQ..NONNULL) onto its conditional branch opcode
    public static final int getIfOpcode(int type) {
        switch (type) {
        // Each even mode and the odd mode after it are negations of each other. So
        // reverseCondition(getIfOpcode(m)) equals getIfOpcode(m ^ 1). For example, LT gives iflt,
        // and reversing it gives ifge, which is GE.
        case CFCodeNode.EQ:
            return (ifeq);

        case CFCodeNode.NE:
            return (ifne);

        case CFCodeNode.LT:
            return (iflt);

        case CFCodeNode.GE:
            return (ifge);

        case CFCodeNode.GT:
            return (ifgt);

        case CFCodeNode.LE:
            return (ifle);

        case CFCodeNode.ICMPEQ:
            return (if_icmpeq);

        case CFCodeNode.ICMPNE:
            return (if_icmpne);

        case CFCodeNode.ICMPLT:
            return (if_icmplt);

        case CFCodeNode.ICMPGE:
            return (if_icmpge);

        case CFCodeNode.ICMPGT:
            return (if_icmpgt);

        case CFCodeNode.ICMPLE:
            return (if_icmple);

        case CFCodeNode.ACMPEQ:
            return (if_acmpeq);

        case CFCodeNode.ACMPNE:
            return (if_acmpne);

        case CFCodeNode.NULL:
            return (ifnull);

        case CFCodeNode.NONNULL:
            return (ifnonnull);

        // Any value outside the sixteen modes, for example one that is not a conditional mode at
        // all, is rejected.
        default:
            throw new JWException("unknown control mode: " + type);
        }
    }

    /**
     * Maps each conditional branch opcode to the one that tests the negated condition, so a branch
     * can keep its meaning when its taken and fall-through targets swap. The mapping pairs each
     * opcode with its partner, so applying it twice returns the input, e.g. if_icmplt goes to
     * if_icmpge and back.
     */
    public static final int reverseCondition(int opcode) {
        switch (opcode) {
        case ifeq:
            return (ifne);

        case ifne:
            return (ifeq);

        case iflt:
            return (ifge);

        case ifge:
            return (iflt);

        case ifgt:
            return (ifle);

        case ifle:
            return (ifgt);

        case if_icmpeq:
            return (if_icmpne);

        case if_icmpne:
            return (if_icmpeq);

        case if_icmplt:
            return (if_icmpge);

        case if_icmpge:
            return (if_icmplt);

        case if_icmpgt:
            return (if_icmple);

        case if_icmple:
            return (if_icmpgt);

        case if_acmpeq:
            return (if_acmpne);

        case if_acmpne:
            return (if_acmpeq);

        case ifnull:
            return (ifnonnull);

        case ifnonnull:
            return (ifnull);

        // Unconditional jumps such as goto, and any non-branch opcode, have no negation and throw.
        default:
            throw new JWException(
            "unknown conditional branch opcode: " + opcode);
        }
    }

    /**
     * One slot per opcode value 0 through 201, the highest being jsr_w; getSize and getMnemonic
     * throw ArrayIndexOutOfBoundsException for larger values.
     */
    private final static byte[] size = new byte[202];

    /**
     * Sized from size so both tables cover exactly the same opcode range.
     */
    private final static String[] mnemonic = new String[size.length];

    static {
        // All size[] array elements were set to zero on creation
        // All mnemonic[] array elements were set to null on creation

        size[nop] = 1;
        // Each size counts the opcode byte plus its operand bytes; one-byte entries take no
        // operands.
        size[aconst_null] = 1;
        size[iconst_m1] = 1;
        size[iconst_0] = 1;
        size[iconst_1] = 1;
        size[iconst_2] = 1;
        size[iconst_3] = 1;
        size[iconst_4] = 1;
        size[iconst_5] = 1;
        size[lconst_0] = 1;
        size[lconst_1] = 1;
        size[fconst_0] = 1;
        size[fconst_1] = 1;
        size[fconst_2] = 1;
        size[dconst_0] = 1;
        size[dconst_1] = 1;
        // bipush is opcode plus one signed byte, and sipush is opcode plus a 2-byte value.
        size[bipush] = 2;
        size[sipush] = 3;
        // ldc takes a 1-byte constant pool index; ldc_w and ldc2_w take 2-byte indexes.
        size[ldc] = 2;
        size[ldc_w] = 3;
        size[ldc2_w] = 3;
        // Typed loads and stores with an explicit slot carry a 1-byte local index; the wide prefix
        // that stretches it to 2 bytes is handled in getSize.
        size[iload] = 2;
        size[lload] = 2;
        size[fload] = 2;
        size[dload] = 2;
        size[aload] = 2;
        size[iload_0] = 1;
        size[iload_1] = 1;
        size[iload_2] = 1;
        size[iload_3] = 1;
        size[lload_0] = 1;
        size[lload_1] = 1;
        size[lload_2] = 1;
        size[lload_3] = 1;
        size[fload_0] = 1;
        size[fload_1] = 1;
        size[fload_2] = 1;
        size[fload_3] = 1;
        size[dload_0] = 1;
        size[dload_1] = 1;
        size[dload_2] = 1;
        size[dload_3] = 1;
        size[aload_0] = 1;
        size[aload_1] = 1;
        size[aload_2] = 1;
        size[aload_3] = 1;
        size[iaload] = 1;
        size[laload] = 1;
        size[faload] = 1;
        size[daload] = 1;
        size[aaload] = 1;
        size[baload] = 1;
        size[caload] = 1;
        size[saload] = 1;
        size[istore] = 2;
        size[lstore] = 2;
        size[fstore] = 2;
        size[dstore] = 2;
        size[astore] = 2;
        size[istore_0] = 1;
        size[istore_1] = 1;
        size[istore_2] = 1;
        size[istore_3] = 1;
        size[lstore_0] = 1;
        size[lstore_1] = 1;
        size[lstore_2] = 1;
        size[lstore_3] = 1;
        size[fstore_0] = 1;
        size[fstore_1] = 1;
        size[fstore_2] = 1;
        size[fstore_3] = 1;
        size[dstore_0] = 1;
        size[dstore_1] = 1;
        size[dstore_2] = 1;
        size[dstore_3] = 1;
        size[astore_0] = 1;
        size[astore_1] = 1;
        size[astore_2] = 1;
        size[astore_3] = 1;
        size[iastore] = 1;
        size[lastore] = 1;
        size[fastore] = 1;
        size[dastore] = 1;
        size[aastore] = 1;
        size[bastore] = 1;
        size[castore] = 1;
        size[sastore] = 1;
        size[pop] = 1;
        size[pop2] = 1;
        size[dup] = 1;
        size[dup_x1] = 1;
        size[dup_x2] = 1;
        size[dup2] = 1;
        size[dup2_x1] = 1;
        size[dup2_x2] = 1;
        size[swap] = 1;
        size[iadd] = 1;
        size[ladd] = 1;
        size[fadd] = 1;
        size[dadd] = 1;
        size[isub] = 1;
        size[lsub] = 1;
        size[fsub] = 1;
        size[dsub] = 1;
        size[imul] = 1;
        size[lmul] = 1;
        size[fmul] = 1;
        size[dmul] = 1;
        size[idiv] = 1;
        size[ldiv] = 1;
        size[fdiv] = 1;
        size[ddiv] = 1;
        size[irem] = 1;
        size[lrem] = 1;
        size[frem] = 1;
        size[drem] = 1;
        size[ineg] = 1;
        size[lneg] = 1;
        size[fneg] = 1;
        size[dneg] = 1;
        size[ishl] = 1;
        size[lshl] = 1;
        size[ishr] = 1;
        size[lshr] = 1;
        size[iushr] = 1;
        size[lushr] = 1;
        size[iand] = 1;
        size[land] = 1;
        size[ior] = 1;
        size[lor] = 1;
        size[ixor] = 1;
        size[lxor] = 1;
        // iinc is opcode, a 1-byte local index and a 1-byte signed increment.
        size[iinc] = 3;
        size[i2l] = 1;
        size[i2f] = 1;
        size[i2d] = 1;
        size[l2i] = 1;
        size[l2f] = 1;
        size[l2d] = 1;
        size[f2i] = 1;
        size[f2l] = 1;
        size[f2d] = 1;
        size[d2i] = 1;
        size[d2l] = 1;
        size[d2f] = 1;
        size[i2b] = 1;
        size[i2c] = 1;
        size[i2s] = 1;
        size[lcmp] = 1;
        size[fcmpl] = 1;
        size[fcmpg] = 1;
        size[dcmpl] = 1;
        size[dcmpg] = 1;
        // Conditional branches, goto_ and jsr carry a 2-byte signed offset relative to the branch
        // opcode.
        size[ifeq] = 3;
        size[ifne] = 3;
        size[iflt] = 3;
        size[ifge] = 3;
        size[ifgt] = 3;
        size[ifle] = 3;
        size[if_icmpeq] = 3;
        size[if_icmpne] = 3;
        size[if_icmplt] = 3;
        size[if_icmpge] = 3;
        size[if_icmpgt] = 3;
        size[if_icmple] = 3;
        size[if_acmpeq] = 3;
        size[if_acmpne] = 3;
        size[goto_] = 3;
        size[jsr] = 3;
        // ret carries only a 1-byte local index.
        size[ret] = 2;
        // size[tableswitch] handled in getSize()
        // size[lookupswitch] handled in getSize()
        size[ireturn] = 1;
        size[lreturn] = 1;
        size[freturn] = 1;
        size[dreturn] = 1;
        size[areturn] = 1;
        size[return_] = 1;
        // Field access, invokes other than invokeinterface, new_, anewarray, checkcast and
        // instanceof_ carry a 2-byte constant pool index.
        size[getstatic] = 3;
        size[putstatic] = 3;
        size[getfield] = 3;
        size[putfield] = 3;
        size[invokevirtual] = 3;
        size[invokespecial] = 3;
        size[invokestatic] = 3;
        // invokeinterface is opcode, a 2-byte index, a count byte and a trailing zero byte, giving
        // 5.
        size[invokeinterface] = 5;
        size[new_] = 3;
        // newarray carries a single type code byte.
        size[newarray] = 2;
        size[anewarray] = 3;
        size[arraylength] = 1;
        size[athrow] = 1;
        size[checkcast] = 3;
        size[instanceof_] = 3;
        size[monitorenter] = 1;
        size[monitorexit] = 1;
        // size[wide] handled in getSize()
        size[multianewarray] = 4;
        size[ifnull] = 3;
        size[ifnonnull] = 3;
        // The wide jumps carry a 4-byte offset, giving 5.
        size[goto_w] = 5;
        size[jsr_w] = 5;

        // Unlike the size table, the mnemonic table also covers tableswitch, lookupswitch and
        // wide, so every opcode that getSize accepts has a name.
        mnemonic[nop] = "nop";
        mnemonic[aconst_null] = "aconst_null";
        mnemonic[iconst_m1] = "iconst_m1";
        mnemonic[iconst_0] = "iconst_0";
        mnemonic[iconst_1] = "iconst_1";
        mnemonic[iconst_2] = "iconst_2";
        mnemonic[iconst_3] = "iconst_3";
        mnemonic[iconst_4] = "iconst_4";
        mnemonic[iconst_5] = "iconst_5";
        mnemonic[lconst_0] = "lconst_0";
        mnemonic[lconst_1] = "lconst_1";
        mnemonic[fconst_0] = "fconst_0";
        mnemonic[fconst_1] = "fconst_1";
        mnemonic[fconst_2] = "fconst_2";
        mnemonic[dconst_0] = "dconst_0";
        mnemonic[dconst_1] = "dconst_1";
        mnemonic[bipush] = "bipush";
        mnemonic[sipush] = "sipush";
        mnemonic[ldc] = "ldc";
        mnemonic[ldc_w] = "ldc_w";
        mnemonic[ldc2_w] = "ldc2_w";
        mnemonic[iload] = "iload";
        mnemonic[lload] = "lload";
        mnemonic[fload] = "fload";
        mnemonic[dload] = "dload";
        mnemonic[aload] = "aload";
        mnemonic[iload_0] = "iload_0";
        mnemonic[iload_1] = "iload_1";
        mnemonic[iload_2] = "iload_2";
        mnemonic[iload_3] = "iload_3";
        mnemonic[lload_0] = "lload_0";
        mnemonic[lload_1] = "lload_1";
        mnemonic[lload_2] = "lload_2";
        mnemonic[lload_3] = "lload_3";
        mnemonic[fload_0] = "fload_0";
        mnemonic[fload_1] = "fload_1";
        mnemonic[fload_2] = "fload_2";
        mnemonic[fload_3] = "fload_3";
        mnemonic[dload_0] = "dload_0";
        mnemonic[dload_1] = "dload_1";
        mnemonic[dload_2] = "dload_2";
        mnemonic[dload_3] = "dload_3";
        mnemonic[aload_0] = "aload_0";
        mnemonic[aload_1] = "aload_1";
        mnemonic[aload_2] = "aload_2";
        mnemonic[aload_3] = "aload_3";
        mnemonic[iaload] = "iaload";
        mnemonic[laload] = "laload";
        mnemonic[faload] = "faload";
        mnemonic[daload] = "daload";
        mnemonic[aaload] = "aaload";
        mnemonic[baload] = "baload";
        mnemonic[caload] = "caload";
        mnemonic[saload] = "saload";
        mnemonic[istore] = "istore";
        mnemonic[lstore] = "lstore";
        mnemonic[fstore] = "fstore";
        mnemonic[dstore] = "dstore";
        mnemonic[astore] = "astore";
        mnemonic[istore_0] = "istore_0";
        mnemonic[istore_1] = "istore_1";
        mnemonic[istore_2] = "istore_2";
        mnemonic[istore_3] = "istore_3";
        mnemonic[lstore_0] = "lstore_0";
        mnemonic[lstore_1] = "lstore_1";
        mnemonic[lstore_2] = "lstore_2";
        mnemonic[lstore_3] = "lstore_3";
        mnemonic[fstore_0] = "fstore_0";
        mnemonic[fstore_1] = "fstore_1";
        mnemonic[fstore_2] = "fstore_2";
        mnemonic[fstore_3] = "fstore_3";
        mnemonic[dstore_0] = "dstore_0";
        mnemonic[dstore_1] = "dstore_1";
        mnemonic[dstore_2] = "dstore_2";
        mnemonic[dstore_3] = "dstore_3";
        mnemonic[astore_0] = "astore_0";
        mnemonic[astore_1] = "astore_1";
        mnemonic[astore_2] = "astore_2";
        mnemonic[astore_3] = "astore_3";
        mnemonic[iastore] = "iastore";
        mnemonic[lastore] = "lastore";
        mnemonic[fastore] = "fastore";
        mnemonic[dastore] = "dastore";
        mnemonic[aastore] = "aastore";
        mnemonic[bastore] = "bastore";
        mnemonic[castore] = "castore";
        mnemonic[sastore] = "sastore";
        mnemonic[pop] = "pop";
        mnemonic[pop2] = "pop2";
        mnemonic[dup] = "dup";
        mnemonic[dup_x1] = "dup_x1";
        mnemonic[dup_x2] = "dup_x2";
        mnemonic[dup2] = "dup2";
        mnemonic[dup2_x1] = "dup2_x1";
        mnemonic[dup2_x2] = "dup2_x2";
        mnemonic[swap] = "swap";
        mnemonic[iadd] = "iadd";
        mnemonic[ladd] = "ladd";
        mnemonic[fadd] = "fadd";
        mnemonic[dadd] = "dadd";
        mnemonic[isub] = "isub";
        mnemonic[lsub] = "lsub";
        mnemonic[fsub] = "fsub";
        mnemonic[dsub] = "dsub";
        mnemonic[imul] = "imul";
        mnemonic[lmul] = "lmul";
        mnemonic[fmul] = "fmul";
        mnemonic[dmul] = "dmul";
        mnemonic[idiv] = "idiv";
        mnemonic[ldiv] = "ldiv";
        mnemonic[fdiv] = "fdiv";
        mnemonic[ddiv] = "ddiv";
        mnemonic[irem] = "irem";
        mnemonic[lrem] = "lrem";
        mnemonic[frem] = "frem";
        mnemonic[drem] = "drem";
        mnemonic[ineg] = "ineg";
        mnemonic[lneg] = "lneg";
        mnemonic[fneg] = "fneg";
        mnemonic[dneg] = "dneg";
        mnemonic[ishl] = "ishl";
        mnemonic[lshl] = "lshl";
        mnemonic[ishr] = "ishr";
        mnemonic[lshr] = "lshr";
        mnemonic[iushr] = "iushr";
        mnemonic[lushr] = "lushr";
        mnemonic[iand] = "iand";
        mnemonic[land] = "land";
        mnemonic[ior] = "ior";
        mnemonic[lor] = "lor";
        mnemonic[ixor] = "ixor";
        mnemonic[lxor] = "lxor";
        mnemonic[iinc] = "iinc";
        mnemonic[i2l] = "i2l";
        mnemonic[i2f] = "i2f";
        mnemonic[i2d] = "i2d";
        mnemonic[l2i] = "l2i";
        mnemonic[l2f] = "l2f";
        mnemonic[l2d] = "l2d";
        mnemonic[f2i] = "f2i";
        mnemonic[f2l] = "f2l";
        mnemonic[f2d] = "f2d";
        mnemonic[d2i] = "d2i";
        mnemonic[d2l] = "d2l";
        mnemonic[d2f] = "d2f";
        mnemonic[i2b] = "i2b";
        mnemonic[i2c] = "i2c";
        mnemonic[i2s] = "i2s";
        mnemonic[lcmp] = "lcmp";
        mnemonic[fcmpl] = "fcmpl";
        mnemonic[fcmpg] = "fcmpg";
        mnemonic[dcmpl] = "dcmpl";
        mnemonic[dcmpg] = "dcmpg";
        mnemonic[ifeq] = "ifeq";
        mnemonic[ifne] = "ifne";
        mnemonic[iflt] = "iflt";
        mnemonic[ifge] = "ifge";
        mnemonic[ifgt] = "ifgt";
        mnemonic[ifle] = "ifle";
        mnemonic[if_icmpeq] = "if_icmpeq";
        mnemonic[if_icmpne] = "if_icmpne";
        mnemonic[if_icmplt] = "if_icmplt";
        mnemonic[if_icmpge] = "if_icmpge";
        mnemonic[if_icmpgt] = "if_icmpgt";
        mnemonic[if_icmple] = "if_icmple";
        mnemonic[if_acmpeq] = "if_acmpeq";
        mnemonic[if_acmpne] = "if_acmpne";
        // Constants that would clash with Java keywords end in an underscore, but the printed
        // mnemonic uses the plain instruction name.
        mnemonic[goto_] = "goto";
        mnemonic[jsr] = "jsr";
        mnemonic[ret] = "ret";
        mnemonic[tableswitch] = "tableswitch";
        mnemonic[lookupswitch] = "lookupswitch";
        mnemonic[ireturn] = "ireturn";
        mnemonic[lreturn] = "lreturn";
        mnemonic[freturn] = "freturn";
        mnemonic[dreturn] = "dreturn";
        mnemonic[areturn] = "areturn";
        mnemonic[return_] = "return";
        mnemonic[getstatic] = "getstatic";
        mnemonic[putstatic] = "putstatic";
        mnemonic[getfield] = "getfield";
        mnemonic[putfield] = "putfield";
        mnemonic[invokevirtual] = "invokevirtual";
        mnemonic[invokespecial] = "invokespecial";
        mnemonic[invokestatic] = "invokestatic";
        mnemonic[invokeinterface] = "invokeinterface";
        mnemonic[new_] = "new";
        mnemonic[newarray] = "newarray";
        mnemonic[anewarray] = "anewarray";
        mnemonic[arraylength] = "arraylength";
        mnemonic[athrow] = "athrow";
        mnemonic[checkcast] = "checkcast";
        mnemonic[instanceof_] = "instanceof";
        mnemonic[monitorenter] = "monitorenter";
        mnemonic[monitorexit] = "monitorexit";
        mnemonic[wide] = "wide";
        mnemonic[multianewarray] = "multianewarray";
        mnemonic[ifnull] = "ifnull";
        mnemonic[ifnonnull] = "ifnonnull";
        mnemonic[goto_w] = "goto_w";
        // Opcode values in range that are not assigned here keep size 0 and a null mnemonic.
        mnemonic[jsr_w] = "jsr_w";
    }
}
