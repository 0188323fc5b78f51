/*
 * Works out which classes may receive a copy of a method's body without breaking access rules. The
 * allowed set is held in access together with afPackage and afRoot. It can be everywhere, the
 * classes of afPackage, the subclasses of afRoot, the union or the intersection of those two, or
 * only the declaring class. computeAccessFeature starts from everywhere and narrows the set for
 * the method itself and for each class and member its instructions reference. canInlineTo then
 * tests a candidate class against the result.
 */
package com.sun.javawand.alg.opt;

import com.sun.javawand.JWException;
import com.sun.javawand.alg.StackManipulator;
import com.sun.javawand.classfile.ClassFileBase;
import com.sun.javawand.classfile.Member;
import com.sun.javawand.classfile.Method;
import com.sun.javawand.ir.ClassInstr;
import com.sun.javawand.ir.InstrBase;
import com.sun.javawand.ir.MemberInstr;
import com.sun.javawand.ir.cfg.CFCodeNode;
import com.sun.javawand.ir.cfg.CFG;
import com.sun.javawand.opcode.Opcodes;

import java.io.IOException;
import java.io.OutputStream;

final class InlineeInfo implements Opcodes
{
    /**
     * Each value selects the test canInlineTo applies and which of afPackage and afRoot it reads.
     */
    private static final int PRIVATE                = 1;
    private static final int PACKAGE_AND_PROTECTED  = 2;
    private static final int PROTECTED              = 3;
    private static final int PACKAGE                = 4;
    private static final int PACKAGE_OR_PROTECTED   = 5;
    private static final int PUBLIC                 = 6;
    private Method inlinee;
    /**
     * Package-visible because Inliner replaces it with the graph that is later spliced into
     * callers.
     */
    CFG cfg;
    private int access;
    private ClassFileBase afRoot; //access feature information
    private String afPackage;    //access feature information

    /**
     * cfg must be set before computeAccessFeature, which walks its code nodes.
     */
    InlineeInfo(Method inlinee)
    {
        this.inlinee = inlinee;
        StackManipulator.fixStack(inlinee);
        cfg = inlinee.getCodeAttr().getCFG();
        cfg.splitInvokes();
        computeAccessFeature();
    }

    /**
     * Returns whichever of cf and afRoot is a subclass of the other, since classes below both are
     * then the ones below it. Returns null when neither is a subclass of the other.
     */
    private ClassFileBase getCommonSubClass(ClassFileBase cf)
    {
        if (cf.isSubClassOf(afRoot))
            return cf;
        else if (afRoot.isSubClassOf(cf))
            return afRoot;
        else
            return null;
    }

    /**
     * Intersects the current set with classes that are both in packageName and subclasses of
     * origin; a PUBLIC set becomes exactly that pair.
     */
    private void packageAndProtectedAccess(
        String packageName, ClassFileBase origin)
    {
        switch (access)
        {
        case PACKAGE_AND_PROTECTED:
            ClassFileBase common = getCommonSubClass(origin);
            // Both the package and the subclass part must agree; otherwise only the declaring
            // class is left.
            if (afPackage.equals(packageName) && common != null)
                afRoot = common;
            else
                access = PRIVATE;
            return;
        case PROTECTED:
        case PACKAGE_OR_PROTECTED:
            common = getCommonSubClass(origin);
            if (common != null)
            {
                access = PACKAGE_AND_PROTECTED;
                afRoot = common;
            }
            else
            {
                access = PRIVATE;
            }
            return;
        case PACKAGE:
            if (afPackage.equals(packageName))
            {
                access = PACKAGE_AND_PROTECTED;
                afRoot = origin;
            }
            else
            {
                access = PRIVATE;
            }
            return;
        case PUBLIC:
            access = PACKAGE_AND_PROTECTED;
            afPackage = packageName;
            afRoot = origin;
            return;
        default:
            throw new JWException(JWException.FATAL_ERROR);
        }
    }

    /**
     * Intersects the current set with subclasses of origin. For PACKAGE_OR_PROTECTED a narrower
     * form is kept: with a common subclass only the subclass part remains, and otherwise only the
     * package part restricted to origin's subclasses.
     */
    private void protectedAccess(ClassFileBase origin)
    {
        switch (access)
        {
        case PACKAGE_AND_PROTECTED:
        case PROTECTED:
            ClassFileBase common = getCommonSubClass(origin);
            if (common != null)
            {
                afRoot = common;
            }
            else
            {
                access = PRIVATE;
            }
            return;
        case PACKAGE:
            access = PACKAGE_AND_PROTECTED;
            afRoot = origin;
            return;
        case PACKAGE_OR_PROTECTED:
            common = getCommonSubClass(origin);
            if (common != null)
            {
                access = PROTECTED;
                afRoot = common;
            }
            else
            {
                access = PACKAGE_AND_PROTECTED;
                afRoot = origin;
            }
            return;
        case PUBLIC:
            access = PROTECTED;
            afRoot = origin;
            return;
        default:
            throw new JWException(JWException.FATAL_ERROR);
        }
    }

    /**
     * Intersects the current set with the classes of packageName, as needed for a non-public class
     * or a package-private member. Example: PACKAGE_OR_PROTECTED on package a meeting package b
     * becomes PACKAGE_AND_PROTECTED on b with afRoot kept, while meeting a again reduces it to
     * PACKAGE.
     */
    private void packageAccess(String packageName)
    {
        switch (access)
        {
        case PACKAGE_AND_PROTECTED:
        case PACKAGE:
            if (!afPackage.equals(packageName))
                access = PRIVATE;
            return;
        case PROTECTED:
            access = PACKAGE_AND_PROTECTED;
            afPackage = packageName;
            return;
        case PACKAGE_OR_PROTECTED:
            if (afPackage.equals(packageName))
            {
                access = PACKAGE;
                return;
            }
            access = PACKAGE_AND_PROTECTED;
            afPackage = packageName;
            return;
        case PUBLIC:
            access = PACKAGE;
            afPackage = packageName;
            return;
        default:
            throw new JWException(JWException.FATAL_ERROR);
        }
    }

    /**
     * Intersects the current set with classes of packageName or subclasses of origin, the reach of
     * a protected member. Where the exact result fits none of the six forms, a narrower one is
     * kept.
     */
    private void packageOrProtectedAccess(
        String packageName, ClassFileBase origin)
    {
        switch (access)
        {
        case PACKAGE_AND_PROTECTED:
        case PROTECTED:
            ClassFileBase common = getCommonSubClass(origin);
            if (common != null)
            {
                afRoot = common;
            }
            else
            {
                access = PRIVATE;
            }
            return;
        case PACKAGE:
            // A matching package leaves PACKAGE unchanged, since that package lies inside the
            // member's reach; otherwise only origin's subclasses within afPackage remain.
            if (!afPackage.equals(packageName))
            {
                access = PACKAGE_AND_PROTECTED;
                afRoot = origin;
            }
            return;
        case PACKAGE_OR_PROTECTED:
            common = getCommonSubClass(origin);
            if (afPackage.equals(packageName))
            {
                if (common != null)
                {
                    afRoot = common;
                }
                else
                {
                    access = PACKAGE;
                    afPackage = packageName;
                }
            }
            else if (common != null)
            {
                access = PROTECTED;
                afRoot = common;
            }
            else
            {
                access = PRIVATE;
            }
            return;
        case PUBLIC:
            access = PACKAGE_OR_PROTECTED;
            afPackage = packageName;
            afRoot = origin;
            return;
        default:
            throw new JWException(JWException.FATAL_ERROR);
        }
    }

    private void accessClass(ClassFileBase dst)
    {
        if (!dst.isPublic())
            packageAccess(dst.getPackageName());
    }

    /**
     * A public member adds no restriction; a private one leaves only the declaring class.
     */
    private void accessMember(ClassFileBase origin, Member dst)
    {
        if (dst.isPrivate())
        {
            access = PRIVATE;
        }
        else if (dst.isPackage())
        {
            packageAccess(origin.getPackageName());
        }
        else if (dst.isProtected())
        {
            packageOrProtectedAccess(origin.getPackageName(), origin);
        }
    }

    /**
     * Resets to PUBLIC and recomputes from scratch, so it can run again after more code has been
     * inlined into the method.
     */
    final void computeAccessFeature()
    {
        access = PUBLIC;
        ClassFileBase declaringClass = inlinee.getDeclaringClass();
        accessClass(declaringClass);
        accessMember(declaringClass, inlinee);
        // The helpers have no PRIVATE case and throw on it, so each step that may yield PRIVATE is
        // followed by this return check; PRIVATE cannot narrow further anyway.
        if (access == PRIVATE)
            return;
        for(CFCodeNode c = cfg.getBegin().getCodeSequence();
            c != null;
            c = c.getNext())
        {
            for(InstrBase instr = c.getFirstInstr();
                instr != null;
                instr = instr.getNext())
            {
                if (instr instanceof ClassInstr)
                {
                    ClassFileBase cf = ((ClassInstr)instr).getClassFile();
                    // A referenced class for which isReflected is false leaves only the declaring
                    // class as a target.
                    if (!cf.isReflected())
                    {
                        access = PRIVATE;
                        return;
                    }
                    accessClass(cf);
                    if (access == PRIVATE)
                        return;
                    if (instr instanceof MemberInstr)
                    {
                        MemberInstr minstr = (MemberInstr)instr;
                        accessMember(cf, minstr.getMember());
                        switch (minstr.getOpcode())
                        {
                        // invokespecial selects its target relative to the class executing it, so
                        // a copy that calls another class's method this way stays in the declaring
                        // class.
                        case invokespecial:
                            if (cf != declaringClass)
                            {
                                access = PRIVATE;
                            }
                            break;
                        }
                        if (access == PRIVATE)
                            return;
                    }
                }
            }
        }
    }

    /**
     * Example: a package-private method of a public class in package p leaves access at PACKAGE
     * with afPackage p, so a class qualifies only if fromPackage(p) holds for it.
     */
    final boolean canInlineTo(ClassFileBase cf)
    {
        switch (access)
        {
        case PUBLIC:
            return true;
        case PACKAGE:
            return cf.fromPackage(afPackage);
        case PROTECTED:
            return cf.isSubClassOf(afRoot);
        case PACKAGE_OR_PROTECTED:
            return cf.fromPackage(afPackage) || cf.isSubClassOf(afRoot);
        case PACKAGE_AND_PROTECTED:
            return cf.fromPackage(afPackage) && cf.isSubClassOf(afRoot);
        case PRIVATE:
            return cf == inlinee.getDeclaringClass();
        default:
            throw new JWException(JWException.FATAL_ERROR);
        }
    }

    final void dump(OutputStream os) throws IOException
    {
        // Writes one indented line of class name and full method name; getBytes uses the platform
        // default charset.
        os.write("  ".getBytes());
        os.write(inlinee.getDeclaringClass().getName().getBytes());
        os.write('.');
        os.write(inlinee.getFullName().getBytes());
        os.write('\n');
    }
}
