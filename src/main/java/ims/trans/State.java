package ims.trans;

import ims.data.Buffer;
import ims.data.Stack;
import ims.oracle.Configuration;
import ims.oracle.IConfiguration;
import ims.trans.transitions.ITransition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Persistent parser state of the arc-standard system with swap. A State is
 * also the node of its stack: s0 is the top item, tail the stack below it (null when s0 is the
 * only item), and s0L/s0L2 (s0R/s0R2) the leftmost and second leftmost (rightmost and second
 * rightmost) dependents of s0 by position, -1 when missing. Of a tail node only these fields are
 * meaningful; everything else is read on the current state. Arrays are shared between states and
 * copied before a change, so a state never changes once built.
 */
public class State implements IConfiguration
{
    private static final short[] NO_LABELS = new short[0];
    private static final int[] NO_KIDS = { -1, -1, -1, -1 };

    public final int s0;
    public final State tail;
    public final int s0L, s0R, s0L2, s0R2;

    public final Buffer buf;
    /** Predicted head per token, -1 for none (always so at the root). */
    public final int[] heads;
    /** Label id of the arc that made the token a dependent, 0 for none. */
    public final short[] labels;
    private final short[] leftCount, rightCount;
    /** Labels of each token's left (right) dependents in the order of attachment. */
    public final short[][] leftLabels, rightLabels;

    /** Gold heads and the gold dependents still unattached per head; null without gold heads. */
    private final int[] goldHeads;
    private final short[] remainingLeft, remainingRight;

    public final ITransition lastAction;
    public final State previous;
    /** Sum of the transition scores handed to apply along the path to this state. */
    public final double totalScore;
    public final int totalTransitions;

    private State(State previous, ITransition lastAction, double score, int s0, State tail, int[] kids, Buffer buf,
                  int[] heads, short[] labels, short[] leftCount, short[] rightCount, short[][] leftLabels,
                  short[][] rightLabels, int[] goldHeads, short[] remainingLeft, short[] remainingRight)
    {
        this.previous = previous;
        this.lastAction = lastAction;
        this.totalScore = previous == null ? 0 : previous.totalScore + score;
        this.totalTransitions = previous == null ? 0 : previous.totalTransitions + 1;
        this.s0 = s0;
        this.tail = tail;
        this.s0L = kids[0];
        this.s0R = kids[1];
        this.s0L2 = kids[2];
        this.s0R2 = kids[3];
        this.buf = buf;
        this.heads = heads;
        this.labels = labels;
        this.leftCount = leftCount;
        this.rightCount = rightCount;
        this.leftLabels = leftLabels;
        this.rightLabels = rightLabels;
        this.goldHeads = goldHeads;
        this.remainingLeft = remainingLeft;
        this.remainingRight = remainingRight;
    }

    /**
     * The state with only the root on the stack and tokens 1..length-1 in the buffer. goldHeads
     * (may be null) enables the remaining-dependent questions.
     */
    public static State getInitialState(int length, boolean labeled, int[] goldHeads)
    {
        int[] heads = new int[length];
        Arrays.fill(heads, -1);
        short[][] ll = new short[length][];
        Arrays.fill(ll, NO_LABELS);
        short[][] rl = ll.clone();
        short[] remL = null;
        short[] remR = null;
        if(goldHeads != null)
        {
            remL = new short[length];
            remR = new short[length];
            for(int d = 1; d < length; d++)
            {
                if(d < goldHeads[d])
                    remL[goldHeads[d]]++;
                else
                    remR[goldHeads[d]]++;
            }
        }
        return new State(null, null, 0, 0, null, NO_KIDS, new Buffer(length - 1), heads, new short[length],
                new short[length], new short[length], ll, rl, goldHeads, remL, remR);
    }

    public State doShift(ITransition t, double score)
    {
        Buffer b = buf.copy();
        int tok = b.removeFront();
        int[] kids = NO_KIDS;
        // A token that comes back after a swap may already have dependents.
        if(leftCount[tok] + rightCount[tok] > 0)
        {
            kids = NO_KIDS.clone();
            for(int d = 1; d < heads.length; d++)
                if(heads[d] == tok)
                    addKid(kids, tok, d);
        }
        return new State(this, t, score, tok, this, kids, b, heads, labels, leftCount, rightCount, leftLabels,
                rightLabels, goldHeads, remainingLeft, remainingRight);
    }

    public State doLeftArc(ITransition t, int lbl, double score)
    {
        return arc(t, score, s0, tail.s0, lbl, this);
    }

    public State doRightArc(ITransition t, int lbl, double score)
    {
        return arc(t, score, tail.s0, s0, lbl, tail);
    }

    public State doSwap(ITransition t, double score)
    {
        Buffer b = buf.copy();
        b.pushBack(tail.s0);
        return new State(this, t, score, s0, tail.tail, kids(this), b, heads, labels, leftCount, rightCount,
                leftLabels, rightLabels, goldHeads, remainingLeft, remainingRight);
    }

    /**
     * Attaches d to h; node is the stack node of h, which is replaced by a new node on top of
     * tail.tail.
     */
    private State arc(ITransition t, double score, int h, int d, int lbl, State node)
    {
        int[] kids = kids(node);
        addKid(kids, h, d);
        int[] hs = heads.clone();
        hs[d] = h;
        short[] ls = labels.clone();
        ls[d] = (short) lbl;
        short[] lc = leftCount;
        short[] rc = rightCount;
        short[][] ll = leftLabels;
        short[][] rl = rightLabels;
        if(d < h)
        {
            lc = increment(lc, h, 1);
            ll = append(ll, h, lbl);
        }
        else
        {
            rc = increment(rc, h, 1);
            rl = append(rl, h, lbl);
        }
        short[] remL = remainingLeft;
        short[] remR = remainingRight;
        if(goldHeads != null)
        {
            // The count belongs to d's gold head, whichever head d gets here.
            int g = goldHeads[d];
            if(d < g)
                remL = increment(remL, g, -1);
            else
                remR = increment(remR, g, -1);
        }
        return new State(this, t, score, h, tail.tail, kids, buf, hs, ls, lc, rc, ll, rl, goldHeads, remL, remR);
    }

    private static int[] kids(State n)
    {
        return new int[] { n.s0L, n.s0R, n.s0L2, n.s0R2 };
    }

    private static void addKid(int[] kids, int h, int d)
    {
        if(d < h)
        {
            if(kids[0] <= 0 || d < kids[0])
            {
                kids[2] = kids[0];
                kids[0] = d;
            }
            else if(kids[2] <= 0 || d < kids[2])
                kids[2] = d;
        }
        else
        {
            if(kids[1] <= 0 || d > kids[1])
            {
                kids[3] = kids[1];
                kids[1] = d;
            }
            else if(kids[3] <= 0 || d > kids[3])
                kids[3] = d;
        }
    }

    private static short[] increment(short[] a, int i, int by)
    {
        short[] r = a.clone();
        r[i] += by;
        return r;
    }

    private static short[][] append(short[][] a, int h, int lbl)
    {
        short[][] r = a.clone();
        r[h] = Arrays.copyOf(a[h], a[h].length + 1);
        r[h][a[h].length] = (short) lbl;
        return r;
    }

    /**
     * Only the root is left on the stack and the buffer is empty.
     */
    public boolean isTerminal()
    {
        return tail == null && buf.size() == 0;
    }

    public int getLabel(int tok)
    {
        return labels[tok];
    }

    /** Number of dependents to the left of tok. */
    public int getLeftDeps(int tok)
    {
        return leftCount[tok];
    }

    public int getRightDeps(int tok)
    {
        return rightCount[tok];
    }

    /**
     * Walks the whole stack; the top counts.
     */
    public int expensiveStackSize()
    {
        int r = 0;
        for(State c = this; c != null; c = c.tail)
            r++;
        return r;
    }

    /**
     * Full labels of the transitions from the initial state to this one, in order.
     */
    public List<String> recoverTRSeqStringList()
    {
        List<String> r = new ArrayList<>();
        for(State c = this; c.previous != null; c = c.previous)
            r.add(c.lastAction.getFullTransitionLabel());
        Collections.reverse(r);
        return r;
    }

    /**
     * Buffer (with its length in front), predicted heads and stack, one char per token. It uses
     * only what Configuration and MinimalConfiguration answer as well.
     */
    public static String getULBLSig(IConfiguration c)
    {
        StringBuilder sb = new StringBuilder();
        int bs = c.bufferSize();
        sb.append((char) bs);
        for(int i = 0; i < bs; i++)
            sb.append((char) c.peekBuffer(i));
        sb.append(STATE_SIG_SEPARATOR);
        for(int i = 1; i < c.sentenceSize(); i++)
            sb.append((char) c.getHead(i));
        sb.append(STATE_SIG_SEPARATOR);
        return c.appendStackSig(sb).toString();
    }

    @Override
    public String getULBLStateSig()
    {
        return getULBLSig(this);
    }

    @Override
    public String getLBLStateSig()
    {
        StringBuilder sb = new StringBuilder(getULBLSig(this)).append(STATE_SIG_SEPARATOR);
        for(int i = 1; i < labels.length; i++)
            sb.append((char) labels[i]);
        return sb.toString();
    }

    // A State never applies SB (no job selects document mode), so no boundary is permitted or blocks.
    @Override
    public boolean sbPermissible()
    {
        return false;
    }

    @Override
    public boolean isBlockedForShift()
    {
        return false;
    }

    @Override
    public int sentenceSize()
    {
        return heads.length;
    }

    @Override
    public int bufferSize()
    {
        return buf.size();
    }

    @Override
    public int stackSize()
    {
        return expensiveStackSize();
    }

    @Override
    public boolean hasMinTwoStackElements()
    {
        return tail != null;
    }

    @Override
    public int peekBuffer(int relIndex)
    {
        return buf.get(relIndex);
    }

    /**
     * -1 when the stack is not that deep.
     */
    @Override
    public int peekStack(int relIndex)
    {
        State c = this;
        for(int i = 0; i < relIndex && c != null; i++)
            c = c.tail;
        return c == null ? -1 : c.s0;
    }

    @Override
    public int getHead(int k)
    {
        return heads[k];
    }

    @Override
    public int getLbl(int k)
    {
        return labels[k];
    }

    @Override
    public boolean hasHead(int k)
    {
        return heads[k] >= 0;
    }

    @Override
    public boolean hasAllDeps(int k)
    {
        return getRemainingDeps(k) == 0;
    }

    @Override
    public boolean hasAllLeftDeps(int k)
    {
        return remainingLeft[k] == 0;
    }

    @Override
    public boolean hasAllRightDeps(int k)
    {
        return remainingRight[k] == 0;
    }

    /**
     * Gold dependents of k that have no head yet; needs gold heads.
     */
    @Override
    public int getRemainingDeps(int k)
    {
        return remainingLeft[k] + remainingRight[k];
    }

    /**
     * A token leaves the stack exactly when it gets a head.
     */
    @Override
    public TokenState getTokenState(int k)
    {
        if(hasHead(k))
            return TokenState.Gone;
        for(State c = this; c != null; c = c.tail)
            if(c.s0 == k)
                return TokenState.OnStack;
        return TokenState.OnBuffer;
    }

    @Override
    public int getBufferNoPushedBack()
    {
        return buf.getBufferNoPushedBack();
    }

    /**
     * "0" followed by the char of every transition so far, as Configuration builds it.
     */
    @Override
    public String getTransitionSeqSignature()
    {
        StringBuilder sb = new StringBuilder();
        for(State c = this; c.previous != null; c = c.previous)
            sb.append(c.lastAction.getTR().k);
        return sb.append('0').reverse().toString();
    }

    @Override
    public StringBuilder appendStackSig(StringBuilder sb)
    {
        return Configuration.appendStackSigLinear(sb, this);
    }

    @Override
    public Stack getStackCopy()
    {
        int[] items = new int[expensiveStackSize()];
        int i = items.length;
        for(State c = this; c != null; c = c.tail)
            items[--i] = c.s0;
        return new Stack(items);
    }

    @Override
    public int getTotalTransitions()
    {
        return totalTransitions;
    }

    @Override
    public Configuration.TR getPrevTR()
    {
        return lastAction == null ? null : lastAction.getTR();
    }
}
