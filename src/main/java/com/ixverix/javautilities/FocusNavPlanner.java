package com.ixverix.javautilities;

import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Minimalist tree to store focus nav system
 */

public class FocusNavPlanner {

    private static final String TAG = "SQ-FocusNavPlan";
    /**
     * After construction, each node's context equals its position in this list.
     */
    private ArrayList<FocusNode> nodes;

    /**
     * FocusNavPlanner Constructor
     * @param nodes Nodes to plan; each gets its list index as context
     */
    public FocusNavPlanner(List<FocusNode> nodes) {
        // Contexts are overwritten with list positions, so a node shared by two planners keeps the
        // index from the later one. Owners are not set here, so getNeighbor() returns null until
        // setOwner() is called.
        this.nodes = new ArrayList<>();

        if (nodes != null) {
            for (int i = 0; i != nodes.size(); ++i) {
                nodes.get(i).setContext(i);
                this.nodes.add(nodes.get(i));
            }
        }
    }

    /**
     * Returns null on any failure, including an empty list, because prepare(0) fails.
     */
    public static FocusNavPlanner getPlan(List<FocusNode> nodes, int planType) {
        FocusNavPlanner planner = new FocusNavPlanner(nodes);
        if (!planner.doPlan(planType)) { Log.e(TAG, "Failed to do plan!"); return null; }
        return planner;
    }

    /**
     * Returns an ArrayList of focus nodes
     * @return ArrayList of focus nodes.
     */
    public List<FocusNode> getNodes() {
        // Returns the live list, not a copy.
        return nodes;
    }

    /**
     * Do plan.
     * @param planType Type of plan to acquire
     * @return True/false
     */
    public boolean doPlan(int planType) {
        // Abort if we have no nodes
        if (nodes == null) {
            return false;
        }

        // Get the node count
        int nodeCount = nodes.size();

        // Create native arrays
        FocusNodeArray aryIn = new FocusNodeArray();
        FocusNodeArray aryOut = new FocusNodeArray();
        // prepare() rejects a count of 0, so an empty node list fails here.
        if (!aryIn.prepare(nodeCount)) { Log.e(TAG, "Failed to prepare input node array!"); return false; }
        if (!aryOut.prepare(nodeCount)) { Log.e(TAG, "Failed to prepare output node array!"); return false; }

        FocusNode currentNode = null;

        // Stuff all the currently known nodes into the arrays
        for (int i = 0; i != nodeCount; ++i) {
            // Get the current node
            currentNode = nodes.get(i);

            int context = currentNode.getContext();
            // If the context is invalid, abort
            if (context <= FocusNode.INVALID_CONTEXT) {
                // Abort if we have made a critical error!
                Log.e(TAG, "Node "+i+" had invalid context!");
                return false;
            }

            // Add the node to the arrays
            aryIn.setAt(i, currentNode);
            // Both arrays get the same data. aryIn supplies the rects to the native call, and the
            // native code writes neighbor contexts into aryOut's neighbor arrays in place.
            aryOut.setAt(i, currentNode);

        }

        // Do the actual plan
        return doPlan(aryIn, aryOut, planType);
    }

    /**
     * Private implementation of doPlan that sets the native nodes (based on arrays)
     * @param aryIn FocusNodeArray of specified parameters. (Input)
     * @param aryOut FocusNodeArray of specified parameters. (Output)
     * @param planType The type of plan to build with
     * @return True/false
     */
    private boolean doPlan(FocusNodeArray aryIn, FocusNodeArray aryOut, int planType) {
        // Only aryIn's rect arrays and aryOut's neighbor arrays are passed. The context arrays
        // never reach the native code.
        int nodeCount = doPlan(
                aryIn.getCount(),
                aryIn.getRect().getLeft(),
                aryIn.getRect().getTop(),
                aryIn.getRect().getRight(),
                aryIn.getRect().getBottom(),
                aryOut.getNorth(),
                aryOut.getSouth(),
                aryOut.getEast(),
                aryOut.getWest(),
                planType
        );
        if (nodeCount < 0) {
            return false;
        }
        for (int i = 0; i != nodeCount; ++i) {
            // Each node takes its neighbor contexts from aryOut, and keeps its own context and
            // owner.
            nodes.get(i).setNeighborContexts(aryOut.getAt(i).getNeighborContexts());
        }

        return true;
    }

    /**
     * Native implementation of doPlan
     * @param nodeCount Number of nodes in arrays
     * @param rectLeft Left edges of all nodes
     * @param rectTop Top edges of all nodes
     * @param rectRight Right edges of all nodes
     * @param rectBottom Bottom edges of all nodes
     * @param north North neighbors of all nodes
     * @param south South neighbors of all nodes
     * @param east East neighbors of all nodes
     * @param west West neighbors of all nodes
     * @param planType Type of plan to build
     * @return Number of nodes in arrays, negative on failure
     */
    private native int doPlan(int nodeCount, float[] rectLeft, float[] rectTop, float[] rectRight, float[] rectBottom, int[] north, int[] south, int[] east, int[] west, int planType);

    /**
     * FocusNode
     */
    public static class FocusNode {
        // FocusNode Contexts
        public static final int INVALID_CONTEXT = -1;

        /**
         * The ordinal order (NORTH 0, SOUTH 1, EAST 2, WEST 3) is the index order used by the
         * array-based neighbor methods.
         */
        public enum Neighbor {
            NORTH,
            SOUTH,
            EAST,
            WEST
        }

        private FocusNavPlanner owner;
        /**
         * Position of this node in its planner's list. Neighbors are stored as contexts, not as
         * references.
         */
        private int context;

        private final FocusRect rect;
        private int north;
        private int south;
        private int east;
        private int west;

        /**
         * FocusNode Constructor
         * @param nodeRect FocusNode specific FocusRect
         */
        public FocusNode(FocusRect nodeRect) {
            // Owner is not set
            owner = null;
            // Set invalid context
            context = INVALID_CONTEXT;
            // Set the rect
            rect = nodeRect;
            // Set all neighbors to invalid context just in case
            north = INVALID_CONTEXT;
            // INVALID_CONTEXT (-1) marks a direction with no neighbor.
            south = INVALID_CONTEXT;
            east = INVALID_CONTEXT;
            west = INVALID_CONTEXT;
        }

        public void setOwner(FocusNavPlanner owner) {
            this.owner = owner;
        }

        public FocusNavPlanner getOwner() {
            return owner;
        }

        /**
         * Sets the FocusNode's context.
         * @param context New context.
         */
        public void setContext(int context) {
            this.context = context;
        }

        /**
         * Gets the FocusNode's context.
         * @return Current context.
         */
        public int getContext() {
            return context;
        }

        /**
         * FocusRect accessor
         * @return Local FocusRect
         */
        public FocusRect getRect() {
            return rect;
        }

        /**
         * Get north neighbor of this node.
         * @return Neighbor NORTH
         */
        public int getNorth() { return north; }

        /**
         * Get south neighbor of this node.
         * @return Neighbor SOUTH
         */
        public int getSouth() {
            return south;
        }

        /**
         * Get east neighbor of this node.
         * @return Neighbor EAST
         */
        public int getEast() {
            return east;
        }

        /**
         * Get west neighbor of this node.
         * @return Neighbor WEST
         */
        public int getWest() {
            return west;
        }

        /**
         * Sets the context of specified neighbor.
         * @param neighbor Neighbor to set context.
         * @param context Value to set context to.
         */
        public void setNeighborContext(Neighbor neighbor, int context) {
            // Set the context of the specified neighbor
            switch (neighbor) {
                case NORTH: { north = context; } break;
                case SOUTH: { south = context; } break;
                case EAST: { east = context; } break;
                case WEST: { west = context; } break;
            }
        }

        /**
         * Sets the neighbor of a specified neighbor.
         * @param neighbor Neighbor to set.
         * @param node Node to set.
         */
        public void setNeighbor(Neighbor neighbor, FocusNode node) {
            // A null node leaves the current neighbor unchanged rather than clearing it.
            if (node == null) {
                return;
            }

            // Get the node's context
            int context = node.getContext();
            // Set the context of the specified neighbor
            switch (neighbor) {
                case NORTH: { north = context; } break;
                case SOUTH: { south = context; } break;
                case EAST: { east = context; } break;
                case WEST: { west = context; } break;
            }
        }

        /**
         * Returns a neighbor's context
         * @param neighbor The neighbor to get.
         * @return The neighbor's context
         */
        public int getNeighborContext(Neighbor neighbor) {
            switch (neighbor) {
                case NORTH: { return getNorth(); }
                case SOUTH: { return getSouth(); }
                case EAST: { return getEast(); }
                case WEST: { return getWest(); }
            }
            // Reached only if a Neighbor constant has no case above. A null argument throws at the
            // switch instead.
            return -1;
        }

        /**
         * Returns a neighbor
         * @param neighbor The neighbor to get
         * @return The neighbor
         */
        public FocusNode getNeighbor(Neighbor neighbor) {
            // INVALID_CONTEXT marks a direction with no neighbor.
            if (owner == null || getNeighborContext(neighbor) <= INVALID_CONTEXT) {
                return null;
            }
            // The neighbor context is used as a list index.
            return owner.getNodes().get(getNeighborContext(neighbor));
        }

        /**
         * Sets all neighbors' contexts based on an integer array
         * @param contexts Contexts of neighbors per index within the Neighbor enumeration
         */
        public void setNeighborContexts(int[] contexts) {
            if (contexts == null) {
                return;
            }
            Neighbor[] neighbors = Neighbor.values();
            // Arrays of the wrong length are ignored as a whole, with no partial update.
            if (neighbors.length != contexts.length) {
                return;
            }
            for (int i = 0; i != contexts.length; ++i) {
                setNeighborContext(neighbors[i], contexts[i]);
            }
        }

        /**
         * Sets all neighbors based on a FocusNode array
         * @param neighbors Neighbor nodes per index within the Neighbor enumeration
         */
        public void setNeighbors(FocusNode[] neighbors) {
            if (neighbors == null) {
                return;
            }
            Neighbor[] neighborTypes = Neighbor.values();
            if (neighborTypes.length != neighbors.length) {
                return;
            }
            // Null entries leave that direction unchanged, as in setNeighbor().
            for (int i = 0; i != neighbors.length; ++i) {
                setNeighbor(neighborTypes[i], neighbors[i]);
            }
        }

        /**
         * Returns all neighbors' contexts in order of Neighbor enumeration ordinals.
         * @return Neighbor contexts
         */
        public int[] getNeighborContexts() {
            Neighbor[] neighbors = Neighbor.values();
            int[] contexts = new int[neighbors.length];
            for (int i = 0; i != neighbors.length; ++i) {
                // For example, a node with only an east neighbor at context 3 gives {-1, -1, 3,
                // -1}.
                contexts[i] = getNeighborContext(neighbors[i]);
            }
            return contexts;
        }

        /**
         * Returns all neighbors' in order of Neighbor enumeration ordinals.
         * @return Neighbor nodes
         */
        public FocusNode[] getNeighbors() {
            Neighbor[] neighbors = Neighbor.values();
            FocusNode[] nodes = new FocusNode[neighbors.length];
            for (int i = 0; i != neighbors.length; ++i) {
                nodes[i] = getNeighbor(neighbors[i]);
            }
            return nodes;
        }

        @Override
        public String toString() {
            String nodeString = "\nNode:\n";

            nodeString += "\nRect:\n";
            if (rect != null) {
                nodeString += '\n';
                nodeString += rect.toString();
                nodeString += '\n';
            } else {
                nodeString += "\nNULL\n";
            }

            nodeString += "\nNorth:\n";
            nodeString += north;
            nodeString += "\nSouth:\n";
            nodeString += south;
            nodeString += "\nEast:\n";
            nodeString += east;
            nodeString += "\nWest:\n";
            nodeString += west;

            nodeString += '\n';

            return nodeString;
        }

    }

    /**
     * A Rect (left, top, right, bottom).
     */
    public static class FocusRect {
        private float left;
        private float top;
        private float right;
        private float bottom;
        public FocusRect() {
            this.left = 0;
            this.top = 0;
            this.right = 0;
            this.bottom = 0;
        }
        /**
         * Integer Rect coordinates are widened to float.
         */
        public FocusRect(Rect rect) {
            this.left = rect.left;
            this.top = rect.top;
            this.right = rect.right;
            this.bottom = rect.bottom;
        }
        public FocusRect(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        /**
         * Left Accessor
         * @return Left
         */
        public float getLeft() { return left; }

        /**
         * Left Mutator
         * @param left Set left.
         */
        public void setLeft(float left) { this.left = left; }

        /**
         * Top Accessor
         * @return Top
         */
        public float getTop() {
            return top;
        }

        /**
         * Top Mutator
         * @param top Set top.
         */
        public void setTop(float top) {
            this.top = top;
        }

        /**
         * Right Accessor
         * @return Right
         */
        public float getRight() {
            return right;
        }

        /**
         * Right Mutator
         * @param right Set right
         */
        public void setRight(float right) {
            this.right = right;
        }

        /**
         * Bottom Accessor
         * @return Bottom
         */
        public float getBottom() { return bottom; }

        /**
         * Bottom Mutator
         * @param bottom Set bottom.
         */
        public void setBottom(float bottom) { this.bottom = bottom; }

        /**
         * Width of rectangle.
         * @return Width
         */
        public float getWidth() { return right - left; }
        /**
         * Height of rectangle.
         * @return Height
         */
        public float getHeight() { return bottom - top; }

        /**
         * Get rectangle bounds.
         * @return Rect
         */
        public Rect getBounds() {
            // The casts truncate toward zero, so 10.7 becomes 10 and -0.5 becomes 0.
            return new Rect((int) left, (int) top, (int) right, (int) bottom);
        }


        @Override
        public String toString() {
            String rectString = "\nRect:\n";

            rectString += "\nLeft:\n";
            rectString += left;
            rectString += "\nTop:\n";
            rectString += top;
            rectString += "\nRight:\n";
            rectString += right;
            rectString += "\nBottom\n";
            rectString += bottom;
            rectString += '\n';

            return rectString;
        }
    }

    /**
     * Abstract FocusArray class (for utility)
     * @param <T> Generic type
     */
    public static abstract class FocusArray<T> {
        public abstract int getCount();
        public abstract T getAt(int index);
        public abstract void setAt(int index, T item);
        /**
         * Implementations return false for a count of 0 or less and keep their previous storage.
         */
        public abstract boolean prepare(int initialCount);
        @Override
        public String toString() {
            String arrayString = "\nArray:\n";
            int count = getCount();
            // An unprepared or empty array prints NULL.
            if (count == 0) {
                arrayString += "\nNULL\n";
            } else {
                for (int i = 0; i != count; ++i) {
                    T item = getAt(i);
                    arrayString += '\n'; arrayString += i; arrayString += ":\n";
                    if (item != null) {
                        arrayString += '\n';
                        arrayString += item.toString();
                        arrayString += '\n';
                    } else {
                        arrayString += "\nNULL\n";
                    }
                }
            }
            return arrayString;
        }
    }
    /**
     * Rect array for native use.
     */
    public static class FocusRectArray extends FocusArray<FocusRect> {
        /**
         * Parallel arrays, one slot per node, in the form the native call takes. Slot i of each
         * array describes the same rect.
         */
        private float[] left = null;
        private float[] top = null;
        private float[] right = null;
        private float[] bottom = null;
        private int count = 0;
        @Override
        public boolean prepare(int initialCount) {
            if (initialCount <= 0) {
                return false;
            }
            left = new float[initialCount];
            top = new float[initialCount];
            right = new float[initialCount];
            bottom = new float[initialCount];
            count = initialCount;
            return true;
        }

        /**
         * Left accessor
         * @return Left array
         */
        public float[] getLeft() { return left; }

        /**
         * Top accessor
         * @return Top array
         */
        public float[] getTop() { return top; }

        /**
         * Right accessor
         * @return Right array
         */
        public float[] getRight() { return right; }

        /**
         * Bottom accessor
         * @return Bottom array
         */
        public float[] getBottom() { return bottom; }

        @Override
        public int getCount() {
            return count;
        }
        @Override
        public FocusRect getAt(int index) {
            // Builds a new object on every call, so changing it does not write back to the arrays.
            return new FocusRect(left[index], top[index], right[index], bottom[index]);
        }
        @Override
        public void setAt(int index, FocusRect rect) {
            // A null rect leaves the slot at whatever it held, which is 0 right after prepare().
            if (rect == null) {
                return;
            }
            left[index] = rect.getLeft();
            top[index] = rect.getTop();
            right[index] = rect.getRight();
            bottom[index] = rect.getBottom();
        }
    }

    /**
     * FocusNode array for native use
     */
    public static class FocusNodeArray extends FocusArray<FocusNode> {
        /**
         * All arrays are indexed the same way. Slot i of each describes the same node.
         */
        private FocusRectArray rect;
        private int[] context;
        private int[] north;
        private int[] south;
        private int[] east;
        private int[] west;
        private int count;
        @Override
        public boolean prepare(int initialCount) {
            if (initialCount <= 0) {
                return false;
            }
            rect = new FocusRectArray();
            // The rect arrays are allocated first, and failure there leaves the other arrays as
            // they were.
            if (!rect.prepare(initialCount)) {
                return false;
            }
            context = new int[initialCount];
            north = new int[initialCount];
            south = new int[initialCount];
            east = new int[initialCount];
            west = new int[initialCount];
            count = initialCount;
            return true;
        }

        /**
         * Rect accessor
         * @return FocusRectArray
         */
        public FocusRectArray getRect() {
            return rect;
        }

        /**
         * Context accessor
         * @return Context array
         */
        public int[] getContext() {
            return context;
        }

        /**
         * North accessor
         * @return North array
         */
        public int[] getNorth() { return north; }

        /**
         * South accessor
         * @return South array
         */
        public int[] getSouth() { return south; }

        /**
         * East accessor
         * @return East array
         */
        public int[] getEast() { return east; }

        /**
         * West accessor
         * @return West array
         */
        public int[] getWest() { return west; }

        /**
         * Neighbor context accessor
         * @param index Index to acquire neighbor context array
         * @return Int array of neighbor contexts within the Neighbor enum index
         */
        public int[] getNeighborContexts(int index) {
            FocusNode.Neighbor[] neighbors = FocusNode.Neighbor.values();
            int[] contexts = new int[neighbors.length];
            for (int i = 0; i != neighbors.length; ++i) {
                contexts[i] = getNeighborContext(index, neighbors[i]);
            }
            return contexts;
        }

        /**
         * Neighbor context accessor
         * @param index Index to acquire neighbor context
         * @param neighbor Neighbor to acquire (Neighbor enum)
         * @return Neighbor context
         */
        public int getNeighborContext(int index, FocusNode.Neighbor neighbor) {
            switch (neighbor) {
                case NORTH: { return getNorth()[index]; }
                case SOUTH: { return getSouth()[index]; }
                case EAST: { return getEast()[index]; }
                case WEST: { return getWest()[index]; }
            }
            // Reached only if a Neighbor constant has no case above.
            return -1;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public FocusNode getAt(int index) {
            // The context array is not copied into the returned node, so its context stays
            // INVALID_CONTEXT.
            FocusNode node = new FocusNode(rect.getAt(index));
            node.setNeighborContexts(getNeighborContexts(index));
            return node;
        }
        @Override
        public void setAt(int index, FocusNode node) {
            // A skipped slot keeps 0 in every int array, which reads as context 0 rather than
            // INVALID_CONTEXT.
            if (node == null) {
                return;
            }
            context[index] = node.getContext();
            rect.setAt(index, node.getRect());
            north[index] = node.getNeighborContext(FocusNode.Neighbor.NORTH);
            south[index] = node.getNeighborContext(FocusNode.Neighbor.SOUTH);
            east[index] = node.getNeighborContext(FocusNode.Neighbor.EAST);
            west[index] = node.getNeighborContext(FocusNode.Neighbor.WEST);
        }
    }

}
