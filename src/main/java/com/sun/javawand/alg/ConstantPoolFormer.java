/*
 * Builds a class file's constant pool in two phases: first the entries to store are collected into
 * sets, then each is given a pool index and turned into a CPItem. The static get drives this: it
 * hands the former to the class file's resolveCP, then generateAuxiliaryInfo adds the classes,
 * name-and-types and Utf8 strings that the collected entries refer to, and then it sizes and fills
 * the item array. Literal constants take the lowest indexes, ordered by how often ldc loads them.
 * Utf8 strings, classes, name-and-types and member refs follow, each generated after the kinds it
 * points to are indexed. The index maps filled during generation answer getIndex and getConstIndex
 * afterwards.
 */
package com.sun.javawand.alg;

import com.sun.javawand.classfile.CPClass;
import com.sun.javawand.classfile.CPDouble;
import com.sun.javawand.classfile.CPFieldref;
import com.sun.javawand.classfile.CPFloat;
import com.sun.javawand.classfile.CPInteger;
import com.sun.javawand.classfile.CPInterfaceMethodref;
import com.sun.javawand.classfile.CPItem;
import com.sun.javawand.classfile.CPLong;
import com.sun.javawand.classfile.CPMethodref;
import com.sun.javawand.classfile.CPNameAndType;
import com.sun.javawand.classfile.CPRef;
import com.sun.javawand.classfile.CPString;
import com.sun.javawand.classfile.CPUtf8;
import com.sun.javawand.classfile.ClassFile;
import com.sun.javawand.classfile.ClassFileBase;
import com.sun.javawand.classfile.Member;
import com.sun.javawand.ir.Constant;
import com.sun.javawand.ir.MemberInstr;
import com.sun.javawand.opcode.Opcodes;
import com.sun.javawand.util.ConstCollection;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 *  A class which makes all the constant pool modifications necessary to store the
 *  input program constants into the constant pool.  It also keeps the data
 *  structures to correlate internal representation (IR) constant references
 *  with the new constant pool indexes.
 */
public final class ConstantPoolFormer implements Opcodes {

    /**
     * classes become Class entries, and strings holds every text that becomes a Utf8 entry.
     */
    private final HashSet classes = new HashSet(), strings = new HashSet();

    /**
     * Refs that refComparator treats as equal collapse into one set member, so they share a single
     * pool entry.
     */
    private final TreeSet fieldRefs = new TreeSet(MemberInstr.refComparator),
            methodRefs = new TreeSet(MemberInstr.refComparator),
            interfaceMethodRefs = new TreeSet(MemberInstr.refComparator);

    /**
     * Maps each literal constant to the number of its extra ldc uses, which is also the bucket in
     * consts that holds it.
     */
    private final Hashtable constFreqs  = new Hashtable();
    private final Vector    consts  = new Vector();    //of HashSets of constant values, indexed by frequency

    private final HashSet nameAndTypes  = new HashSet();
    private final Hashtable indexes = new Hashtable();    //of Objects to their CP indexes


    /**
     * Keyed by refComparator, so getIndex finds the entry for any ref equal to the one that was
     * generated.
     */
    private final TreeMap memberRefIndexes  = new TreeMap(MemberInstr.refComparator);      //Fieldrefs, Methodrefs, etc mapping
    private final Hashtable constIndexes = new Hashtable();   //written during CP formation, read later

    public final void addClass(ClassFileBase cls) {
        classes.add(cls);
    }

    public final void addFieldref(MemberInstr ref) {
        fieldRefs.add(ref);
    }

    public final void addMethodref(MemberInstr ref) {
        methodRefs.add(ref);
    }

    public final void addInterfaceMethodref(MemberInstr ref) {
        interfaceMethodRefs.add(ref);
    }

    /**
     * Callers only ever pass a frequency up to consts.size(), because counts grow one at a time,
     * so a bucket is created only when it is the next one.
     */
    private void addConst(Object obj, int freq) {
        HashSet set;
        if (freq == consts.size()) {
            set = new HashSet();
            consts.add(set);
        } else {
            set = (HashSet) consts.get(freq);
        }
        set.add(obj);
    }

    public final void addConst(Object obj) {
        // A value already counted keeps its frequency, so re-adding never resets or duplicates it.
        if (constFreqs.containsKey(obj)) return;
        constFreqs.put(obj, ConstCollection.i0);
        addConst(obj, 0);
    }

    public final void addCodeConst(Constant c) {
        // Opcodes other than ldc and ldc2_w are ignored.
        switch (c.getOpcode()) {
            case ldc : // count how often the constant is used
            {
                Object val = c.getValue();
                Integer value = (Integer) constFreqs.get(val);
                // Example: a value seen by ldc for the third time has frequency 1, so it is
                // removed from bucket 1 and put in bucket 2.
                if (value == null) addConst(val);
                else {
                    int freq = value.intValue();
                    constFreqs.put(val, ConstCollection.getInt(freq + 1));
                    HashSet set = (HashSet) (consts.get(freq));
                    set.remove(val);
                    addConst(val, freq + 1);
                }
                break;
            }
            // ldc2_w constants are only registered, not counted, so they stay in bucket 0 and get
            // the highest constant indexes.
            case ldc2_w :
                addConst(c.getValue());
                break;
        }
    }

    public final void addNameAndType(Member nAT) {
        nameAndTypes.add(nAT);
    }

    public final void addString(String str) {
        strings.add(str);
    }

    /**
     * Unboxing fails with a NullPointerException if the object has no index yet, so this must not
     * be called before generateItems has indexed it.
     */
    public final int getIndex(Object obj) {
        //the resulting integer value cannot be 0.
        return ((obj instanceof MemberInstr) ? ((Integer) memberRefIndexes.get(obj)) : ((Integer) indexes.get(obj))).intValue();
    }

    public final int getConstIndex(Object c) {
        return ((Integer) constIndexes.get(c)).intValue();
    }


    /**
     * Each member ref needs a Class entry for its owner and a NameAndType entry for its member.
     */
    private void generateAuxiliaryInfo(TreeSet refs) {
        Iterator iter = refs.iterator();
        while (iter.hasNext()) {
            MemberInstr ref = (MemberInstr) iter.next();
            ClassFileBase cls = ref.getClassFile();
            Member nAT = ref.getMember();
            addClass(cls);
            addNameAndType(nAT);
        }

    }

    private void generateAuxiliaryInfo() {

        // The refs are expanded first so that their classes and name-and-types also get their Utf8
        // strings below.
        generateAuxiliaryInfo(fieldRefs);
        generateAuxiliaryInfo(methodRefs);
        generateAuxiliaryInfo(interfaceMethodRefs);

        Iterator iter = classes.iterator();
        while (iter.hasNext()) addString(((ClassFileBase) iter.next()).getName());

        iter = nameAndTypes.iterator();
        while (iter.hasNext()) {
            Member nAT = (Member) iter.next();
            addString(nAT.getName());
            addString(nAT.getDescriptor());
        }

        // A String constant's CPString entry points at a Utf8 entry holding its text, so every
        // String constant is added to strings.
        for (Enumeration keys = constFreqs.keys(); keys.hasMoreElements();) {
            Object elem = keys.nextElement();
            if (elem instanceof String) addString((String) elem);
        }
    }

    private void generateConsts(CPItem[] items) {
        int curIdx = 1;
        // Buckets are walked from the highest frequency down, so the constants ldc uses most get
        // the smallest indexes, and ldc can only encode an index up to 255.
        for (int freq = consts.size() - 1; freq >= 0; --freq) {
            HashSet set = (HashSet) consts.get(freq);
            for (Iterator iter = set.iterator(); iter.hasNext();) {
                Object obj = iter.next();
                CPItem item;
                // This reads the Utf8 index of the string, so the strings must already be indexed.
                if (obj instanceof String) item = new CPString(getIndex(obj));
                else {
                    Number num = (Number) obj;
                    if (num instanceof Integer) item = new CPInteger(num.intValue());
                    else if (num instanceof Float) item = new CPFloat(num.floatValue());
                    else if (num instanceof Long) item = new CPLong(num.longValue());
                    else item = new CPDouble(num.doubleValue());
                }
                items[curIdx] = item;
                constIndexes.put(obj, ConstCollection.getInt(curIdx));
                // Long and Double occupy two pool slots, and the slot after them stays empty.
                curIdx += item.takesTwoEntries() ? 2 : 1;
            }
        }
    }

    /**
     * Returns the next free index. The entry kind is chosen by which of the three sets was passed,
     * compared by identity.
     */
    private int generateMemberRefs(CPItem[] items, TreeSet refs, int curIdx) {
        Iterator iter = refs.iterator();
        while (iter.hasNext()) {
            MemberInstr ref = (MemberInstr) iter.next();
            int classIndex = getIndex(ref.getClassFile());
            int nameAndTypeIndex = getIndex(ref.getMember());
            CPRef cpRef;

            if (refs == fieldRefs) cpRef = new CPFieldref(classIndex, nameAndTypeIndex);
            else if (refs == methodRefs) cpRef = new CPMethodref(classIndex, nameAndTypeIndex);
            else cpRef = new CPInterfaceMethodref(classIndex, nameAndTypeIndex);

            items[curIdx] = cpRef;
            memberRefIndexes.put(ref, ConstCollection.getInt(curIdx));
            ++curIdx;
        }

        return curIdx;
    }

    /**
     * curIdx starts just after the slots reserved for constants. Each group refers only to groups
     * generated before it: classes to names, name-and-types to names and descriptors, member refs
     * to classes and name-and-types.
     */
    private void generateItems(CPItem[] items, int curIdx) {
        Iterator iter;

        // Strings
        iter = strings.iterator();
        while (iter.hasNext()) {
            String str = (String) iter.next();
            items[curIdx] = new CPUtf8(str);
            indexes.put(str, ConstCollection.getInt(curIdx));
            ++curIdx;
        }

        // Classes
        iter = classes.iterator();
        while (iter.hasNext()) {
            ClassFileBase cls = (ClassFileBase) iter.next();
            items[curIdx] = new CPClass(getIndex(cls.getName()));
            indexes.put(cls, ConstCollection.getInt(curIdx));
            ++curIdx;
        }

        // NameAndType
        iter = nameAndTypes.iterator();

        while (iter.hasNext()) {
            Member nAT = (Member) iter.next();
            items[curIdx] = new CPNameAndType(getIndex(nAT.getName()), getIndex(nAT.getDescriptor()));


            indexes.put(nAT, ConstCollection.getInt(curIdx));
            ++curIdx;
        }

        curIdx = generateMemberRefs(items, fieldRefs, curIdx);
        curIdx = generateMemberRefs(items, methodRefs, curIdx);
        curIdx = generateMemberRefs(items, interfaceMethodRefs, curIdx);

        generateConsts(items);
    }

    /**
     *  Returns a fully formed ConstantPoolFormer instance, storing the
     *  generated items in the ClassFile's constant pool.
     */
    static ConstantPoolFormer get(ClassFile cls) {
        ConstantPoolFormer cpf = new ConstantPoolFormer();

        // resolveCP must run before generateAuxiliaryInfo, which expands whatever has been
        // collected by then.
        cls.resolveCP(cpf);

        cpf.generateAuxiliaryInfo();

        //Generate constant pool
        int cnt = 1;    //The constant pool index starts from 1, not 0!
        // Example: constants Integer 5, Long 7 and "a" give cnt = 1 + 1 + 2 + 1 = 5, so they fill
        // slots 1 to 4 and the other entries start at 5.
        for (Enumeration keys = cpf.constFreqs.keys(); keys.hasMoreElements();) {
            Object elem = keys.nextElement();
            cnt += ((elem instanceof Long)
                    || (elem instanceof Double)) ? 2 : 1;
        }

        // Slot 0 is never filled, and the length adds one slot per collected entry after the
        // constant slots.
        CPItem[] tmp = new CPItem[cnt  +
                                  cpf.classes.size() +
                                  cpf.fieldRefs.size() +
                                  cpf.methodRefs.size() +
                                  cpf.interfaceMethodRefs.size() +
                                  cpf.nameAndTypes.size() +
                                  cpf.strings.size()];

        cpf.generateItems(tmp, cnt);
        cpf.generateConsts(tmp);
        cls.getConstantPool().setItems(tmp, cpf.indexes);

        return cpf;
    }
}
