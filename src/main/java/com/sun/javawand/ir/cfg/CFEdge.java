/*
 * Represents a control-flow edge between two CFNode objects, whose format marks it as the taken or
 * non-taken side of a conditional branch, a switch case or an exception path. The accessors cast
 * the base Edge's endpoints and neighbour links to the control-flow types. setFormat lets
 * CFCodeNode.improveCondition swap the taken and non-taken roles. saveVCGDetails maps each single
 * format to a colour and class number.
 */
package com.sun.javawand.ir.cfg;

import com.sun.javawand.JWException;
import com.sun.javawand.util.graph.Edge;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A CFEdge edge represents an edge between two basic blocks
 * (two CFNode objects). 
 */
public class CFEdge extends Edge
{
    //possible edge formats
    public static final int TAKEN = 1;
    /**
     * Formats are distinct bits 1, 2, 4 and 8.
     */
    public static final int NON_TAKEN = 2;
    public static final int SWITCH = 4;
    public static final int EXCEPTION = 8;
    /**
     * Equals 1|2|4, the OR of the three formats other than EXCEPTION; it is not itself a format
     * that saveVCGDetails accepts.
     */
    public static final int REGULAR = 7;

    /*----------------------------------------------------------------*/

    CFEdge (int format)
    { super(format); }

    /*----------------------------------------------------------------*/

    public final CFNode getFrom ()
    { return (CFNode)from; }

    public final CFNode getTo ()
    { return (CFNode)to; }

    /**
     * These casts throw ClassCastException when the endpoint is a CFNode that is not a CFCodeNode.
     */
    public final CFCodeNode getCodeFrom ()
    { return (CFCodeNode)from; }

    public final CFCodeNode getCodeTo ()
    { return (CFCodeNode)to; }

    public final CFEdge inNext ()
    { return (CFEdge) inNextBase(); }

    public final CFEdge outNext ()
    { return (CFEdge) outNextBase(); }

    /*----------------------------------------------------------------*/
    final void setFormat (int val)
    { format = val; }

    /*----------------------------------------------------------------*/

    /** 
     * Output the details associated with this entry.
     */
    protected void saveVCGDetails (OutputStream os)
        throws IOException
    {
        String color;
        int vcgClass;
        // Only the four single formats map to a colour and class 3 to 6; REGULAR or any combined
        // value throws.
        switch (format) {
            case (TAKEN) : {
                color = "black";
                vcgClass = 3;
            }
            break;

            case (NON_TAKEN) : {
                color = "darkgreen";
                vcgClass = 4;
            }
            break;

            case (SWITCH) : {
                color = "blue";
                vcgClass = 5;
            }
            break;

            case (EXCEPTION) : {
                color = "red";
                vcgClass = 6;
            }
            break;

            default : throw new JWException(
                "Unknown control flow edge format: " + format);
        }

        os.write(("    color: ").getBytes());
            os.write(color.getBytes());
            os.write('\n');
        os.write(("    class: ").getBytes());
            os.write(Integer.toString(vcgClass).getBytes());
            os.write('\n');	
    }

    /*----------------------------------------------------------------*/

}
