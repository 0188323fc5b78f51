/*
 * Marks classes and methods final when nothing below them in the class hierarchy can override
 * them. finalizeClass handles each class only after all its subclasses and stores a set per class
 * in classes: the subclasses' methods still accessible from it, plus its own methods that no
 * member of that set corresponds to. Only those own methods may become final. When exe is false,
 * only package-private and private methods and non-public leaf classes are changed. Constructors
 * are never changed.
 */
package com.sun.javawand.alg.opt;

import com.sun.javawand.classfile.ClassFile;
import com.sun.javawand.classfile.ClassFileBase;
import com.sun.javawand.classfile.ClassFileCollection;
import com.sun.javawand.classfile.Method;
import com.sun.javawand.tools.opt.OptimizerOptions;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

public final class Finalizer
{
    private boolean exe;
    /**
     * Maps each processed class to its method set; a key also marks the class as done, so a class
     * reached by several paths is handled once.
     */
    private Hashtable classes = new Hashtable();
    /**
     * Scratch list shared by leaveVisible and finalizeMethods; each clears it before use.
     */
    private Vector tmp = new Vector();

    private Finalizer(OptimizerOptions options) { exe = options.isExe(); }

    private void leaveVisible(ClassFileBase cf, HashSet methods)
    {
        tmp.clear();
        Iterator it = methods.iterator();
        while (it.hasNext())
        {
            Method method = (Method)it.next();
            if(method.accessibleFrom(cf))
                tmp.add(method);
        }
        // Removal goes through retainAll after the loop, since removing from the set while
        // iterating it would throw ConcurrentModificationException.
        methods.retainAll(tmp);
    }

    private void finalizeMethods(ClassFileBase cf, HashSet methods)
    {
        tmp.clear();
        Enumeration ee = cf.getMethods();
        while (ee.hasMoreElements())
        {
            Method method = (Method)ee.nextElement();
            if (method.isInit() ||
                (!exe && !method.isPackage() && !method.isPrivate()))
            {
                continue;
            }

            boolean canBeFinal = true;
            Iterator mi = methods.iterator();
            while (mi.hasNext())
            {
                if (method.corresponds((Method)mi.next()))
                {
                    canBeFinal = false;
                    break;
                }
            }

            if (canBeFinal)
            {
                // Abstract methods, and methods of classes that are not ClassFile, are still
                // recorded for the parent's check but are not flagged final.
                if (cf instanceof ClassFile && !method.isAbstract())
                    method.setFinal(true);
                tmp.add(method);
            }
        }
        methods.addAll(tmp);
    }

    private void finalizeClass(ClassFileBase cf)
    {
        if (cf.isInterface() || classes.containsKey(cf))
            return;

        Iterator subs = cf.getSubClasses();
        while (subs.hasNext())
            finalizeClass((ClassFileBase)subs.next());

        HashSet methods = new HashSet();
        subs = cf.getSubClasses();
        boolean hasSubclasses = subs.hasNext();
        if (hasSubclasses)
        {
            while (subs.hasNext())
            {
                ClassFileBase sub = (ClassFileBase)(subs.next());
                // Interfaces never get an entry in classes, so they are skipped when merging.
                if (!sub.isInterface())
                    methods.addAll((HashSet)classes.get(sub));
            }
            leaveVisible(cf, methods);
        }
        else if (cf instanceof ClassFile && !cf.isAbstract() &&
            (exe || !cf.isPublic()))
        {
            ((ClassFile)cf).setFinal(true);
        }

        finalizeMethods(cf, methods);
        classes.put(cf, methods);
    }

    public static void process(ClassFileCollection clf, OptimizerOptions options)
    {
        if (!options.isFinalize())
            return;

        if (!options.isCrossClass())
        {
            Logger.global.warning(
                "Can not perform finalizing " +
                "(cross class processing is disabled)"
            );
            return;
        }

        Finalizer finalizer = new Finalizer(options);

        Enumeration elements = clf.elements();
        while(elements.hasMoreElements())
            finalizer.finalizeClass((ClassFile)elements.nextElement());
    }
}
