package com.sun.javawand.util.graph;

/**
 * Every link sits in two circular doubly linked rings, the in-ring and the out-ring. A Node heads
 * its rings, and its edges are the other members.
 */
abstract class DuplexLink implements Cloneable {
    DuplexLink inNext,  outNext;
    private DuplexLink inPrev, outPrev;

    DuplexLink() {
        inNext = inPrev = outNext = outPrev = this;
    }

    /**
     * A plain copy would share the original's ring pointers, so the clone is reset to a lone link.
     */
    protected Object clone() {
        DuplexLink ret;
        try {
            ret = (DuplexLink) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since this class implements Cloneable.
            ret = null;
        }
        ret.inNext = ret.inPrev = ret.outNext = ret.outPrev = ret;
        return ret;
    }

    final void spliceIn(DuplexLink link) {
        // merges the in-ring of link into this ring, with link placed right after this
        link.inPrev.inNext = inNext;
        inNext.inPrev = link.inPrev;
        link.inPrev = this;
        inNext = link;
    }

    final void spliceOut(DuplexLink link) {
        // merges the out-ring of link into this ring, with link placed right after this
        link.outPrev.outNext = outNext;
        outNext.outPrev = link.outPrev;
        link.outPrev = this;
        outNext = link;
    }

    /**
     * Leaves this as a ring of its own, so calling it twice does no harm.
     */
    final void removeIn() {
        inPrev.inNext = inNext;
        inNext.inPrev = inPrev;
        inNext = inPrev = this;
    }
    final void removeOut() {
        outPrev.outNext = outNext;
        outNext.outPrev = outPrev;
        outNext = outPrev = this;
    }
    final void remove() {
        removeIn();
        removeOut();
    }
}
