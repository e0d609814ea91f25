package com.ixverix.javautilities;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Linear Layout
 */

public class AdjustableLinearLayout extends LinearLayout {

    /**
     * Snapshot of the child views, keyed by view id. It stays null until load() runs, and load()
     * builds it only once, so later child changes are not seen until initialize() clears it.
     */
    private HashMap<Integer, Child> children;
    /**
     * Sum of all child weights. It is -1 until load() or adjust() computes it.
     */
    private int weight;

    /**
     * Holds a child's original position, its size across the layout axis, and a weight read from
     * its layout params when it was created. Ordering is by original index only.
     */
    private class Child implements Comparable<Child> {
        private final View view;
        private final int index;
        private final int oppositeDimension;
        private int weight;
        private LayoutParams parameters;

        /**
         * Only the view and index are carried over. Weight and opposite dimension are read again
         * from the view's current layout params, so a weight set through setChildWeight is not
         * kept.
         */
        private Child(@NonNull AdjustableLinearLayout owner, @NonNull Child other) {
            this(owner, other.getView(), other.getIndex());
        }

        public Child(@NonNull AdjustableLinearLayout owner, @NonNull View view, int index) {
            // Store
            this.view = view;
            this.index = index;

            // Based on owner's orientation...
            switch(owner.getOrientation()) {
                case HORIZONTAL: {
                    // Get the height
                    oppositeDimension = view.getLayoutParams().height;
                    // Get the actual weight (could be non-existent or a percent)
                    weight = view.getLayoutParams().width;
                    // A width of 0 falls back to the measured width in pixels. Negative widths
                    // such as MATCH_PARENT (-1) or WRAP_CONTENT (-2) stay negative and become 1
                    // below.
                    if (weight == 0) {
                        weight = view.getWidth();
                    } else if (weight > 0 && owner.getWidth() > 0) { // Calculate width as percent if positive
                        // A fixed width becomes a percent of the owner's width, truncated. For
                        // example, 300 in an owner 1200 wide gives 25. If the owner has not been
                        // laid out yet (width 0), the width in pixels stays the weight.
                        weight = (int)(((float)weight / owner.getWidth()) * 100);
                    }
                } break;
                case VERTICAL: {
                    // Get the width
                    oppositeDimension = view.getLayoutParams().width;
                    // Get the actual weight (could be non-existent or a percent)
                    weight = view.getLayoutParams().height;
                    if (weight == 0) {
                        weight = view.getHeight();
                    } else if (weight > 0 && owner.getHeight() > 0) {
                        weight = (int)(((float)weight / owner.getHeight()) * 100);
                    }
                } break;
                // Other orientations leave weight at its field default of 0.
                default: {
                    oppositeDimension = -1;
                } break;
            }

            // If we don't have a weight at this point, assign it 1
            if (weight < 0) {
                // Only negative values are replaced. A measured size of 0 stays as weight 0.
                weight = 1;
            }

            // Parameters are not yet initialized
            parameters = null;
        }

        public View getView() {

            return view;
        }

        public int getIndex() {
            return index;
        }

        public int getOppositeDimension() {
            return oppositeDimension;
        }

        public int getWeight() {
            return weight;
        }

        public void setWeight(int weight) {
            this.weight = weight;
        }

        public LayoutParams getParameters() {
            return parameters;
        }

        public void setParameters(LayoutParams parameters) {
            this.parameters = parameters;
        }

        /**
         * Ordering follows the position the view had when load() ran, not its id.
         */
        @Override
        public int compareTo(@NonNull Child other) {
            return Integer.compare(index, other.getIndex());
        }
    }



    private class ChildComparator implements Comparator<Child> {
        @Override
        public int compare(Child a, Child b) {
            return a.compareTo(b);
        }
    }

    public AdjustableLinearLayout(Context context) {
        super(context);
        initialize(context);
    }

    public AdjustableLinearLayout(Context context,
                                     @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public AdjustableLinearLayout(Context context,
                                     @Nullable AttributeSet attrs,
                                     int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }


    public int getWeight() { return weight; }

    /**
     * The argument is matched against view ids, which are the map keys, not child positions.
     * Returns -1 when no child has that id.
     */
    public int getChildWeight(int index) {
        load();
        Child child = getChild(index);
        if (child == null) {
            return -1;
        }

        return child.getWeight();
    }
    /**
     * Negative weights are rejected. The new weight affects the layout only on the next adjust(),
     * and the total in getWeight() is not updated here.
     */
    public boolean setChildWeight(int index, int weight) {
        if (weight < 0) {
            return false;
        }
        // Force a load at the beginning just in case
        load();
        Child child = getChild(index);
        if (child == null) {
            return false;
        }

        child.setWeight(weight);

        return true;
    }

    /**
     * Adjusts Linear Layout by Weight
     */
    public void adjust() {
        // Force a load at the beginning just in case
        load();
        // Calculate total weight
        setWeight();
        // Set total weight
        setWeightSum(weight);

        // Remove the loaded views to re-add them in order; views added since the load stay
        for (Child child : children.values()) {
            removeView(child.getView());
        }

        // Iterate over the children and set their layout params
        Iterator<Map.Entry<Integer, Child>> i = children.entrySet().iterator();
        // The HashMap iterates in no fixed order, so children are collected here and sorted by
        // index before being added back.
        ArrayList<Child> list = new ArrayList<>();
        LayoutParams lp = null;
        while(i.hasNext()) {
            Child child = i.next().getValue();

            // Calculate layout parameters
            switch (getOrientation()) {
                case HORIZONTAL: {
                    // The size along the orientation is 0, so the weight alone decides each
                    // child's share. For example, weight 25 with a weight sum of 100 gives a
                    // quarter of the width.
                    lp = new LayoutParams(
                            0,
                            child.getOppositeDimension());
                } break;
                case VERTICAL: {
                    lp = new LayoutParams(
                            child.getOppositeDimension(),
                            0);
                } break;
                default: {
                } break;
            }
            // The int weight becomes the float layout weight. Together with setWeightSum(weight),
            // the shares add up to the whole layout.
            lp.weight = child.getWeight();
            child.setParameters(lp);

            // Add this child to the list
            list.add(child);
        }

        // Sort the list of children based on their defined sort order
        Collections.sort(list, new ChildComparator());

        // Add children in their expected order
        for (int i2 = 0; i2 != list.size(); ++i2) {
            Child child = list.get(i2);
            // Children go back at their original indices in ascending order, which restores the
            // order load() saw.
            addView(child.getView(), child.getIndex(), child.getParameters());
        }

        // Request view relayout
        requestLayout();
    }

    /**
     * Dropping the map makes the next call re-read the current children and their layout params.
     */
    public void initialize(Context context) {
        // Setup children
        children = null;
        // Setup Weight
        weight = -1;
    }

    /**
     * Returns true only when this call built the map. Later calls do nothing while the map exists.
     */
    private boolean load() {
        if (children != null) {
            // children should already be loaded
            return false; // was not empty
        }

        // Initialize the children
        children = new HashMap<>();
        // Update children with current children
        for (int i = 0; i != getChildCount(); ++i) {
            View v = getChildAt(i);

            if (v == null) {
                continue;
            }

            // Get the view id
            int id = v.getId();
            // If this child already exists, this means we have to update its view id
            if (children.containsKey(id)) {
                // Views without an id all share View.NO_ID, so they collide here. Both the earlier
                // child and this view get freshly generated ids. This changes ids visible to code
                // that looks views up by id. The earlier child is rebuilt from its view, so its
                // weight is read again.
                Child child = children.remove(id);
                // Re-assign child
                int newId = View.generateViewId();
                child.getView().setId(newId);
                children.put(newId, new Child(this, child));
                // Re-assign our id
                id = View.generateViewId();
                v.setId(id);
            }
            // Add this child
            children.put(id, new Child(this, v, i));
        }

        // Set weight
        setWeight();

        return true; // was empty, now loaded
    }

    private Child getChild(int id) {
        // Force a load at the beginning just in case
        load();
        // If we do not contain a child with this view id, abort
        if (!children.containsKey(id)) {
            return null;
        }

        return children.get(id);
    }

    /**
     * When called from load(), the map is already non-null, so this load() returns at once and
     * does not recurse.
     */
    private void setWeight() {
        // Force a load at the beginning just in case
        load();

        // Get the total layout weight
        Iterator<Map.Entry<Integer, Child>> i = children.entrySet().iterator();
        // For example, children weighted 25, 25 and 50 give a total of 100.
        weight = 0;
        while (i.hasNext()) {
            Map.Entry<Integer, Child> entry = i.next();
            weight += entry.getValue().getWeight();
        }
    }

}
