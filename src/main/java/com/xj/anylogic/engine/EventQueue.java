/*
 * Holds an engine's pending events ordered by time in a red-black tree whose nodes are the
 * EventNode objects themselves, with every event that shares a tree node's time hung off that node
 * in a doubly linked chain. add descends the tree and either joins an existing chain or inserts a
 * new tree node and rebalances with fixInsert and the rotations. remove unlinks a chain member,
 * promotes a chain member into its tree node's place, or deletes the tree node and rebalances with
 * fixRemove. poll takes an event of the earliest time, choosing among ties in order or at random,
 * and counts it. cachedFirst remembers the earliest tree node and is recomputed lazily by first,
 * peekTime and poll after remove or clear has reset it.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.support.EngineInputStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Data structure for the future event list.
 * This class implements a Red-Black Tree, keeping the events sorted in time.
 * Events with equal times are chained in a list hanging from a single tree node.
 */
class EventQueue implements Serializable {
    /**
     * Node fields are reused: prev is the tree parent, next the child with earlier times, left the
     * child with later times, and black the color (BLACK is true). right and parent link the
     * chain of equal-time events hanging from a tree node, and parent is null on every tree node.
     */
    private static final long serialVersionUID = 3976793930562184006L;

    /**
     * Holds the tree of distinct event times; isEmpty tests this alone, so a null root means no
     * events.
     */
    private transient EventNode root; // root of the tree
    /**
     * When not null this is always a tree node, never a chain member, and holds the earliest time
     * in the queue; null only means it must be recomputed with minNode.
     */
    private transient EventNode cachedFirst; // cached pointer to the first event node in the list
    /**
     * Counts every event, chain members included; being transient, it is rebuilt by readObject
     * through add and its own chain appends.
     */
    private transient long size = 0;

    /**
     * When false, poll picks at random among the events that share the earliest time.
     */
    boolean ordered = true;

    /**
     * The number of events taken by poll, i.e. executed. Kept in snapshots.
     */
    private long eventCount = 0;

    private transient Engine engine; // this is here for the sake of random return of an event

    public EventQueue(Engine engine) {
        this.engine = engine;
    }

    /**
     * Overwrites all of en's link and color fields, so en must not already be linked into this or
     * another queue.
     */
    final void add(EventNode en) {
        size++;

        // The cache is lowered only for a strictly earlier time; an equal time joins the cached
        // node's chain, and a null cache stays null until a reader recomputes it.
        if ( cachedFirst != null && en.time < cachedFirst.time )
            cachedFirst = en;

        EventNode t;
        // An empty tree takes en as its black root with no children and no chain.
        if ((t = root) == null) {
            root = en;
            en.prev = null;
            en.next = null;
            en.left = null;
            en.right = null;
            en.parent = null;
            en.black = BLACK;
            return;
        }

        // Descends with next as the earlier-time child and left as the later-time child until an
        // empty slot is found or a node with exactly the same time is met.
        for (;;) {
            if (en.time < t.time) {
                if (t.next != null)
                    t = t.next;
                else {
                    // insert to the next child node and fix the tree
                    t.next = en;
                    en.prev = t;
                    en.next = null;
                    en.left = null;
                    en.right = null;
                    en.parent = null;
                    // The new leaf is black only as a placeholder; fixInsert recolors it red
                    // before rebalancing.
                    en.black = BLACK;
                    break;
                }
            }
            else if (en.time > t.time) {
                if (t.left != null)
                    t = t.left;
                else {
                    // insert to the left child node and fix the tree
                    t.left = en;
                    en.prev = t;
                    en.next = null;
                    en.left = null;
                    en.right = null;
                    en.parent = null;
                    en.black = BLACK;
                    break;
                }
            }
            else {
                // insert to the right subtree of the events with the same time
                en.prev = null;
                en.next = null;
                en.left = null;
                en.parent = t;
                en.black = BLACK;
                // en is spliced directly after the tree node t, so the chain after t runs from the
                // most recently added event of that time to the oldest, and the tree shape and
                // colors stay unchanged.
                en.right = t.right;
                t.right = en;
                if (en.right != null)
                    en.right.parent = en;
                // no need for fix
                return;
            }
        }

        // Only new tree nodes reach this point, so only they can break the red-black rules.
        fixInsert(en);
    }

    /**
     * Unlinks p, which must currently be in this queue, handling three cases by where p sits: in a
     * chain, as a tree node with a chain, or as a tree node alone.
     */
    final void remove(EventNode p) {
        size--;

        // cachedFirst is always a tree node, so it is cleared only when that node itself leaves;
        // the next reader finds the new minimum.
        if ( p == cachedFirst )
            cachedFirst = null;

        // A non-null parent marks a chain member, which is cut out of the doubly linked chain
        // without touching the tree.
        if (p.parent != null) {
            p.parent.right = p.right;
            if (p.right != null)
                p.right.parent = p.parent;

            return;
        }

        // A tree node with a chain hands its tree position to the first chain member, which takes
        // over p's parent, both children and color, so the tree stays balanced and needs no fix.
        if (p.right != null) {
            if (p.prev != null) {
                if (p.prev.next == p)
                    p.prev.next = p.right;
                else
                    p.prev.left = p.right;

                p.right.prev = p.prev;
            }
            else
                root = p.right;

            // The promoted node becomes a tree node, which is marked by a null parent.
            p.right.parent = null;

            if (p.next != null) {
                p.next.prev = p.right;
                p.right.next = p.next;
            }

            if (p.left != null) {
                p.left.prev = p.right;
                p.right.left = p.left;
            }

            p.right.black = p.black;

            return;
        }

        // With two children, p swaps places with its in-order successor, which has no earlier-time
        // child, so p is left with at most one child. Nodes are relinked rather than having their
        // times copied, because poll returns the node objects themselves.
        if (p.next != null && p.left != null) {
            EventNode s = successor(p);

            // swap s and p

            EventNode tmp_prev = p.prev;
            p.prev = s.prev;
            s.prev = tmp_prev;
            if (p.prev.next == s)
                p.prev.next = p;
            else
                p.prev.left = p;

            if (s.prev != null) {
                if (s.prev.next == p)
                    s.prev.next = s;
                else
                    s.prev.left = s;
            }

            s.next = p.next;
            s.next.prev = s;
            p.next = null;

            EventNode tmp_left = p.left;
            p.left = s.left;
            s.left = tmp_left;

            if (p.left != null)
                p.left.prev = p;
            s.left.prev = s;

            boolean tmp_black = p.black;
            p.black = s.black;
            s.black = tmp_black;

            if (root == p)
                root = s;
        }

        // After the optional swap p has at most one child; that child, if any, moves up into p's
        // place.
        EventNode replacement = (p.next != null ? p.next : p.left);

        if (replacement != null) {
            replacement.prev = p.prev;

            if (p.prev == null)
                root = replacement;
            else if (p == p.prev.next)
                p.prev.next = replacement;
            else
                p.prev.left = replacement;

            // Removing a red node leaves all black heights intact; removing a black one needs
            // fixRemove starting from the child that moved up.
            if (p.black)
                fixRemove(replacement);
        }
        else if (p.prev == null) {
            // p was the only tree node, so the tree becomes empty.
            root = null;
        }
        else {
            // A childless black node is rebalanced while still linked, so fixRemove can reach its
            // parent and sibling through it, and only then is it detached from its parent.
            if (p.black)
                fixRemove(p);

            if (p.prev != null) {
                if (p == p.prev.next)
                    p.prev.next = null;
                else if (p == p.prev.left)
                    p.prev.left = null;
            }
        }
    }

    /**
     * Returns the tree node of the earliest time, or null when empty; in ordered mode this is not
     * the event poll returns if that time has a chain.
     */
    final EventNode first() {
        if ( cachedFirst == null && !isEmpty() )
            cachedFirst = minNode();

        return cachedFirst;
    }

    /**
     * Returns negative infinity for an empty queue, otherwise the earliest time, filling the cache
     * if needed.
     */
    final double peekTime() {
        if ( cachedFirst == null && isEmpty() )
            return Double.NEGATIVE_INFINITY;

        if ( cachedFirst == null )
            cachedFirst = minNode();

        return cachedFirst.time;
    }

    /**
     * Removes and returns one event with the earliest time, or null when empty, and adds one to
     * eventCount.
     */
    final EventNode poll() {
        if ( cachedFirst == null && isEmpty() )
            return null;

        if ( cachedFirst == null )
            cachedFirst = minNode();

        EventNode en = cachedFirst;

        // Ties exist only when the earliest tree node has a chain.
        if (en.right != null) {
            if (!ordered) {
                // n counts the chain members after the tree node, so the tie holds n + 1 events;
                // tmp ends at the chain's last member.
                int n = 1;
                EventNode tmp = en.right;
                while (tmp.right != null) {
                    tmp = tmp.right;
                    n++;
                }
                // The drawn index is read as a position in the tie: 0 is the tree node, k the k-th
                // chain member and n the last one.
                int rndIdx = Utilities.uniform_discr(0, n, engine.getDefaultRandomGenerator());
                // The walk starts from the nearer end of the chain: with n = 4 and index 3, 3 > 2,
                // so it starts at the last member, index 4, and one parent step reaches index 3.
                if (rndIdx <= n / 2) {
                    for (; rndIdx > 0; rndIdx--)
                        en = en.right;
                }
                else {
                    en = tmp;
                    for (; rndIdx < n; rndIdx++)
                        en = en.parent;
                }
            }
            else {
                // Ordered mode takes the first chain member, which is the most recently added
                // event of that time; the tree node itself is taken only once its chain is empty.
                en = en.right;
            }
        }

        // remove covers both outcomes: a chain member is simply unlinked, and a tree node with a
        // chain is replaced by its first member.
        remove(en);
        eventCount++;

        return en;
    }

    /**
     * Tests the root rather than size.
     */
    final boolean isEmpty() {
        return (root == null);
    }

    /**
     * Drops all events at once without touching the nodes' links; eventCount is kept.
     */
    final void clear() {
        root = null;
        cachedFirst = null;
        size = 0;
    }

    final long size() {
        return size;
    }

    final long getEventCount() {
        return eventCount;
    }

    /**
     * Walks every event. The result matches size() as long as add and remove calls are
     * paired.
     */
    final long count() {
        long cnt = 0;

        EventNode en = minNode();
        while ( en != null ) {
            cnt++;

            // Chain members are counted by following right from each tree node.
            EventNode tmp = en.right;
            while ( tmp != null ) {
                cnt++;
                tmp = tmp.right;
            }

            en = successor( en );
        }

        return cnt;
    }

    /**
     * Reports whether event is in the queue by the same full in-order walk as count, comparing by
     * identity, so it takes time linear in the number of events.
     */
    private boolean contains( EventNode event ) {

        EventNode en = minNode();
        while ( en != null ) {
            if ( en == event )
                return true;

            EventNode tmp = en.right;
            while ( tmp != null ) {
                if ( tmp == event )
                    return true;

                tmp = tmp.right;
            }

            en = successor( en );
        }

        return false;
    }

    /**
     * Returns the black height of the subtree at en and, with assertions enabled, checks that the
     * root is black, that a red node has only black children and that both subtrees of every node
     * have the same black height.
     */
    private int checkBlackCount( EventNode en ) {
        if ( en == null )
            return 0;

        if ( en == root )
            assert en.black == BLACK;

        if ( en.black == RED ) {
            if ( en.next != null )
                assert en.next.black == BLACK;

            if ( en.left != null )
                assert en.left.black == BLACK;
        }

        int rn = checkBlackCount(en.next);
        int rl = checkBlackCount(en.left);

        assert rn == rl;

        return en.black == BLACK ? ( rn + 1 ) : rn;
    }

    final void setRandomSelection(boolean value) {
        // true makes poll choose at random among events sharing the earliest time.
        ordered = !value;
    }

    /**
     * Follows earlier-time children from the root, giving the earliest tree node, or null for an
     * empty tree.
     */
    private EventNode minNode() {
        EventNode t = root;
        if (t != null)
            while (t.next != null)
                t = t.next;
        return t;
    }

    // From CLR
    private static final boolean RED   = false;
    private static final boolean BLACK = true;

    /**
     * Balancing operations.
     *
     * Implementations of rebalancings during insertion and deletion are
     * slightly different than the CLR version.  Rather than using dummy
     * nilnodes, we use a set of accessors that deal properly with null.  They
     * are used to avoid messiness surrounding nullness checks in the main
     * algorithms.
     */

    private static boolean isBlack(EventNode node) {
        // A missing child counts as black, as the null leaves of a red-black tree do.
        return (node == null ? BLACK : node.black);
    }

    private static EventNode parentOf(EventNode node) {
        return (node == null ? null: node.prev);
    }

    private static void setBlack(EventNode node, boolean color) {
        if (node != null)
            node.black = color;
    }

    /**
     * The CLR left and right children map to next, the earlier-time child, and left, the
     * later-time child, while parentOf maps to prev.
     */
    private static EventNode leftOf(EventNode node) {
        return (node == null) ? null: node.next;
    }

    private static EventNode rightOf(EventNode node) {
        return (node == null) ? null: node.left;
    }

    /**
     * Returns the tree node with the next later time after tree node t, or null after the latest;
     * chain members are never visited, and a chain member passed in yields null because its tree
     * links are null.
     */
    static EventNode successor(EventNode t) {
        if (t == null)
            return null;

        // With a later-time subtree, the answer is that subtree's earliest node.
        if (t.left != null) {
            EventNode p = t.left;
            while (p.next != null)
                p = p.next;
            return p;
        }
        else {
            EventNode p = t.prev;
            EventNode ch = t;

            // Otherwise climb while coming up from a later-time child; the first ancestor reached
            // from its earlier side comes next.
            while (p != null && ch == p.left) {
                ch = p;
                p = p.prev;
            }
            return p;
        }
    }

    private void fixInsert(EventNode en) {
        en.black = RED;

        // CLR insert fixup: while en and its parent are both red, either recolor parent, uncle and
        // grandparent and move up two levels, or rotate once or twice and stop.
        while (en != null && en != root && en.prev.black == RED) {
            if (parentOf(en) == leftOf(parentOf(parentOf(en)))) {
                EventNode y = rightOf(parentOf(parentOf(en)));
                if (!isBlack(y)) {
                    setBlack(parentOf(en), BLACK);
                    setBlack(y, BLACK);
                    setBlack(parentOf(parentOf(en)), RED);
                    en = parentOf(parentOf(en));
                }
                else {
                    if (en == rightOf(parentOf(en))) {
                        en = parentOf(en);
                        rotateLeft(en);
                    }
                    setBlack(parentOf(en), BLACK);
                    setBlack(parentOf(parentOf(en)), RED);
                    if (parentOf(parentOf(en)) != null)
                        rotateRight(parentOf(parentOf(en)));
                }
            }
            else {
                EventNode y = leftOf(parentOf(parentOf(en)));
                if (!isBlack(y)) {
                    setBlack(parentOf(en), BLACK);
                    setBlack(y, BLACK);
                    setBlack(parentOf(parentOf(en)), RED);
                    en = parentOf(parentOf(en));
                }
                else {
                    if (en == leftOf(parentOf(en))) {
                        en = parentOf(en);
                        rotateRight(en);
                    }
                    setBlack(parentOf(en), BLACK);
                    setBlack(parentOf(parentOf(en)), RED);
                    if (parentOf(parentOf(en)) != null)
                        rotateLeft(parentOf(parentOf(en)));
                }
            }
        }

        // Recoloring up the tree can leave the root red, so it is reset to black.
        root.black = BLACK;
    }

    private void fixRemove(EventNode en) {

        // CLR delete fixup: en carries an extra black that is either pushed up the tree or
        // absorbed by recoloring and rotations around its sibling; setting en to root ends the
        // loop.
        while (en != root && isBlack(en)) {
            if (en == leftOf(parentOf(en))) {
                EventNode sib = rightOf(parentOf(en));

                if (!isBlack(sib)) {
                    setBlack(sib, BLACK);
                    setBlack(parentOf(en), RED);
                    rotateLeft(parentOf(en));
                    sib = rightOf(parentOf(en));
                }

                if (isBlack(leftOf(sib)) && isBlack(rightOf(sib))) {
                    setBlack(sib, RED);
                    en = parentOf(en);
                }
                else {
                    if (isBlack(rightOf(sib))) {
                        setBlack(leftOf(sib), BLACK);
                        setBlack(sib, RED);
                        rotateRight(sib);
                        sib = rightOf(parentOf(en));
                    }
                    // The sibling takes the parent's color, and the parent and the sibling's far
                    // child turn black, so one rotation absorbs the extra black.
                    setBlack(sib, isBlack(parentOf(en)));
                    setBlack(parentOf(en), BLACK);
                    setBlack(rightOf(sib), BLACK);
                    rotateLeft(parentOf(en));
                    en = root;
                }
            }
            else { // symmetric
                EventNode sib = leftOf(parentOf(en));

                if (!isBlack(sib)) {
                    setBlack(sib, BLACK);
                    setBlack(parentOf(en), RED);
                    rotateRight(parentOf(en));
                    sib = leftOf(parentOf(en));
                }

                if (isBlack(rightOf(sib)) && isBlack(leftOf(sib))) {
                    setBlack(sib, RED);
                    en = parentOf(en);
                }
                else {
                    if (isBlack(leftOf(sib))) {
                        setBlack(rightOf(sib), BLACK);
                        setBlack(sib, RED);
                        rotateLeft(sib);
                        sib = leftOf(parentOf(en));
                    }
                    setBlack(sib, isBlack(parentOf(en)));
                    setBlack(parentOf(en), BLACK);
                    setBlack(leftOf(sib), BLACK);
                    rotateRight(parentOf(en));
                    en = root;
                }
            }
        }

        // A red node reached while moving up turns black to absorb the extra black.
        setBlack(en, BLACK);
    }

    /**
     * From CLR
     */
    private void rotateLeft(EventNode p) {
        // Lifts p's later-time child r into p's place; p becomes r's earlier-time child and r's
        // former earlier-time child moves under p, so in-order time order is kept and chain links
        // are not touched.
        EventNode r = p.left;
        p.left = r.next;

        if (r.next != null)
            r.next.prev = p;

        r.prev = p.prev;

        if (p.prev == null)
            root = r;
        else if (p.prev.next == p)
            p.prev.next = r;
        else
            p.prev.left = r;

        r.next = p;
        p.prev = r;
    }

    /**
     * From CLR
     */
    private void rotateRight(EventNode p) {
        // Mirror of rotateLeft: lifts p's earlier-time child l into p's place and makes p its
        // later-time child.
        EventNode l = p.next;
        p.next = l.left;

        if (l.left != null)
            l.left.prev = p;

        l.prev = p.prev;

        if (p.prev == null)
            root = l;
        else if (p.prev.left == p)
            p.prev.left = l;
        else
            p.prev.next = l;

        l.left = p;
        p.prev = l;
    }

    /**
     * Draws from the engine's default random generator with the same bounds poll uses for ties.
     */
    private int randomIndex(int n) {
        return Utilities.uniform_discr(0, n, engine.getDefaultRandomGenerator());
    }

    /**
     * defaultWriteObject stores ordered and eventCount, the only non-transient instance fields;
     * then every event is written in time order, each tree node followed by its chain in chain
     * order, and a null marks the end.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        s.defaultWriteObject();

        EventNode en = first();
        while ( en != null ) {
            EventNode tmp = en;
            do {
                s.writeObject( tmp );

                tmp = tmp.right;
            } while ( tmp != null );

            en = successor( en );
        }

        s.writeObject( null );
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();

        // engine is transient but poll needs its random generator, so it is taken from the
        // stream.
        engine = EngineInputStream.engineOf(s);

        // last is the previously read event; written times ascend, so events with equal times
        // arrive together and each one extends the chain being rebuilt.
        EventNode last = null;
        while (true) {
            EventNode en = (EventNode) s.readObject();

            if ( en != null ) {
                if ( last != null && en.time == last.time ) {
                    // Chain members were written in chain order, so each one is appended after the
                    // previously read event to keep that order.
                    size++;
                    en.prev = null;
                    en.next = null;
                    en.left = null;
                    en.right = null;
                    en.parent = last;
                    en.black = BLACK;
                    last.right = en;
                }
                else {
                    // A new time starts a new tree node through add, which also counts it and
                    // rebalances; cachedFirst stays null until the first reader recomputes it.
                    add(en);
                }
                last = en;
            }
            else {
                break;
            }
        }
    }
}
