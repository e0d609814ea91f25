package com.ixverix.javautilities.keyboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A generic grid keyboard. No functionality specific to basic keyboards is implemented here. The
 * structure of the keys and layouts are handled by this class though.
 */
public abstract class GenericKeyboard extends Fragment
        implements View.OnClickListener, View.OnFocusChangeListener {
    private static final String TAG = "GenericKeyboard";

    /**
     * Represents a key on the keyboard
     */
    public class Key extends  AppCompatTextView {
        // The position of the key in the grid
        private int positionX;
        /**
         * Grid column and row, with (0,0) at the top left, set once in onViewCreated.
         */
        private int positionY;

        /**
         * See Java Documentation
         */
        public Key(Context context) {
            super(context);
            this.initialize();
        }

        /**
         * See Java Documentation
         */
        public Key(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            this.initialize();
        }

        /**
         * See Java Documentation
         */
        public Key(Context context,
                   @Nullable AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            this.initialize();
        }

        /**
         * Until setPosition is called, a key reports the top-left cell.
         */
        private void initialize() {
            this.positionX = 0;
            this.positionY = 0;
        }

        /**
         * @param x - The X position of the key
         * @param y - The Y position of the key
         */
        public void setPosition(int x, int y) {
            this.positionX = x;
            this.positionY = y;
        }

        /**
         * @return - The X position of the key
         */
        public int getPositionX() {
            return this.positionX;
        }

        /**
         * @return - The Y position of the key
         */
        public int getPositionY() {
            return this.positionY;
        }
    }

    // Store the keys for movement
    private ArrayList<Key> keys = null;
    /**
     * The inflated root view. It is null until onViewCreated and again after start() or stop().
     */
    private ViewGroup group = null;

    /**
     * @param layoutInflater - The inflater object that can be used to create the fragment
     * @param container - If non null, the parent view that the fragment's UI should be attached to
     * @param savedInstanceState - If non null, this fragment is being re-constructed from a
     *                           previous saved state
     * @return - The View for the fragment's UI, or null if none is provided
     */
    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater layoutInflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment attaches the view itself. The root of this
        // layout must be a ViewGroup, since onViewCreated casts it.
        return layoutInflater.inflate(this.getInflationLayout(), container, false);
    }

    /**
     * Called immediately after onCreateView(LayoutInflater, ViewGroup, Bundle) has returned, but
     * before any saved state has been restored in to the view
     * @param view - The View returned by onCreateView(LayoutInflater, ViewGroup, Bundle)
     * @param savedInstanceState - If non null, this fragment is being re-constructed from a
     *                           previous saved state
     */
    @Override
    public final void onViewCreated(@NonNull View view,
                                    @Nullable Bundle savedInstanceState) {
        // Figure out which layout inflation will produce
        Context context = view.getContext();
        // The resource IDs come from the subclass. Each key gets its own copy of the drawable, so
        // each keeps its own pressed and focused state.
        Drawable drawable = ContextCompat.getDrawable(context, this.getKeyBackground());
        int color = ContextCompat.getColor(context, this.getKeyColor());
        int keyTotal = this.getKeyTotal();

        // A view made again starts a new grid
        this.keys.clear();

        // First produce horizontal bars
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Place down keys
        for (int i = 0; i != this.getKeysPerColumn(); i++) {
            // Create a horizontal layout
            LinearLayout row = new LinearLayout(context);
            // Height 0 with weight 1 makes all rows share the height equally, matching the weight
            // sum set on the outer layout.
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0,
                    1.f);
            rowParams.gravity = Gravity.CENTER_HORIZONTAL;
            row.setOrientation(LinearLayout.HORIZONTAL);

            float totalWeight = 0.f;

            // Place across keys
            for (int j = 0; j != this.getKeysPerRow(); j++) {
                // Keys are created row by row, left to right, so the order of the keys list equals
                // getKeyIndex order. The focus wiring below depends on that.
                Key key = new Key(context);
                LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        1.f);
                keyParams.gravity = Gravity.CENTER_VERTICAL;
                // This replaces the weight of 1 passed above. The row's weight sum is set to the
                // total, so the keys fill the row in proportion.
                keyParams.weight = this.getKeyWeight(j, i);
                totalWeight += keyParams.weight;
                // getKeyLabel is called once per cell here, in index order. Subclasses may record
                // per-cell state in it, as BasicKeyboard does. A null label shows as empty text.
                String label = this.getKeyLabel(j, i);
                if (label == null) {
                    key.setText("");
                } else {
                    key.setText(label);
                }
                Log.d(TAG, "(" + j + "," + i + ") -> \"" +
                        key.getText().toString() +"\"");
                // Focus neighbours are linked by ID, so every key needs its own generated ID.
                key.setId(View.generateViewId());
                key.setClickable(true);
                key.setFocusable(true);
                key.setOnFocusChangeListener(this);
                key.setOnClickListener(this);
                key.setPosition(j, i);
                key.setBackground(drawable.getConstantState().newDrawable());
                key.setTextColor(color);
                key.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                row.addView(key, keyParams);
                // The keys list must already exist, created in onCreate, or this throws
                // NullPointerException.
                this.keys.add(key);
            }

            // Update the weight
            row.setWeightSum(totalWeight);

            // Add the row to the layout
            layout.addView(row, rowParams);
        }

        // Adjust the weight
        layout.setWeightSum(this.getKeysPerColumn());

        // Add to group and set sizes
        this.group = (ViewGroup)view;
        // The root gets a generated ID so that keys on the edge can name it as their focus target.
        this.group.setId(View.generateViewId());
        this.group.addView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Set directional flows automatically
        for (int i = 0; i != this.getKeysPerColumn(); i++) {
            for (int j = 0; j != this.getKeysPerRow(); j++) {
                // For example, with 10 keys per row, (3,2) maps to index 23.
                int index = this.getKeyIndex(j, i);
                Key key = this.keys.get(index);

                // Set the 'next' key for each direction
                // - Left key
                if (j > 0) {
                    Key next = this.keys.get(this.getKeyIndex(j - 1, i));
                    key.setNextFocusLeftId(next.getId());
                } else {
                    // Moving off any edge of the grid sends focus to the container instead of
                    // wrapping around.
                    key.setNextFocusLeftId(this.group.getId());
                }
                // - Up key
                if (i > 0) {
                    Key next = this.keys.get(this.getKeyIndex(j, i - 1));
                    key.setNextFocusUpId(next.getId());
                } else {
                    key.setNextFocusUpId(this.group.getId());
                }
                // - Right key
                if (j < this.getKeysPerRow() - 1) {
                    Key next = this.keys.get(this.getKeyIndex(j + 1, i));
                    key.setNextFocusRightId(next.getId());
                } else {
                    key.setNextFocusRightId(this.group.getId());
                }
                // - Down key
                if (i < this.getKeysPerColumn() - 1) {
                    Key next = this.keys.get(this.getKeyIndex(j, i + 1));
                    key.setNextFocusDownId(next.getId());
                } else {
                    key.setNextFocusDownId(this.group.getId());
                }
                // - 'Forward' button
                if (index < keyTotal - 1) {
                    Key next = this.keys.get(index + 1);
                    key.setNextFocusForwardId(next.getId());
                } else {
                    key.setNextFocusForwardId(this.group.getId());
                }
            }
        }

        // Request for re-layout
        view.requestLayout();
    }

    /**
     * Do generic 'onCreate' work and call 'start()'
     * @param savedInstanceState - See Java Documentation
     */
    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        // Call super and initialize
        super.onCreate(savedInstanceState);

        // Establish the key grid
        if (!this.start()) {
            return;
        }
    }

    /**
     * Clear the key grid and call 'stop()'
     */
    @Override
    public final void onDestroy() {
        // Clear the key grid before destroying this instance
        this.stop();

        // Super destroy
        super.onDestroy();
    }

    /**
     * Handle an 'click' event to a key
     * @param view - The view that was clicked on
     */
    @Override
    public final void onClick(View view) {
        // Clicks are reported by grid position and label, not by index.
        if (view instanceof Key) {
            // Pass on the raw position of the key without translation
            Key key = (Key)view;
            this.onKey(key.getPositionX(), key.getPositionY(), key.getText().toString());
        } else {
            Log.w(TAG, "Invalid click...");
        }
    }

    /**
     * Handle an 'focus change' event the keyboard
     * @param view - The view that was focus changed on
     * @param hasFocus - If the view now has focus
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // This fires both when a key gains focus and when it loses it. hasFocus is not passed on,
        // so a move between keys reports both keys.
        if (view instanceof Key) {
            // Pass on the raw position of the key without translation
            Key key = (Key)view;
            this.onKeyFocus(key.getPositionX(), key.getPositionY(), key.getText().toString());
        } else {
            Log.w(TAG, "Invalid focus change...");
        }
    }

    /**
     * @return - The group containing the fragment
     */
    public final ViewGroup getGroup() {
        return this.group;
    }

    /**
     * @param x - The x position of the key
     * @param y - The y position of the key
     * @return - The key at the specified key grid coordinates
     */
    public final Key getKey(int x, int y) {
        // Check to ensure that keys were initialized for the grid
        if (this.keys == null) {
            // keys is null before onCreate and after onDestroy.
            return null;
        }

        // Check to see if the position is within the key grid
        if (x < 0 || x >= this.getKeysPerRow()) {
            // Out-of-range coordinates return null instead of mapping onto a neighbouring row.
            return null;
        }
        if (y < 0 || y >= this.getKeysPerColumn()) {
            return null;
        }

        // Grab the key
        return this.keys.get(this.getKeyIndex(x, y));
    }

    /**
     * @param index - The index of the key (in increasing x/y order) to retrieve
     * @return - The key at the specified array index
     */
    public final Key getKey(int index) {
        // Check to ensure that keys were initialized for the grid
        if (this.keys == null) {
            return null;
        }

        // Check if the index is within the key list
        if (index < 0 || index >= this.keys.size()) {
            // The index is checked against the keys created so far, which may be fewer than
            // getKeyTotal().
            return null;
        }

        // Grab the key
        return this.keys.get(index);
    }

    /**
     * @return The number of keys in the grid thus far, or 0 if not started
     */
    public final int getKeyCount() {
        // Before onCreate and after onDestroy this reports 0.
        if (this.keys == null) { return 0; }
        return this.keys.size();
    }

    /**
     * @return - The total number number of keys that can fit in the grid
     */
    public final int getKeyTotal() { return this.getKeysPerColumn() * this.getKeysPerRow(); }

    /**
     * Start the key grid
     * @return - False if the grid could not be set up
     */
    private final boolean start() {
        // Clear the key grid view group
        this.group = null;

        // Check to make sure the grid isn't already established
        if (this.keys != null) {
            // A second start without a stop keeps the existing list. group has already been
            // cleared above either way.
            return false;
        }

        // Initialize
        this.keys = new ArrayList<>();

        return true;
    }

    /**
     * Stop the key grid
     * @return - False if the grid could not be shut down
     */
    private final boolean stop() {
        // Clear the key grid view group
        this.group = null;

        // Check to make sure the grid isn't already destroyed
        if (this.keys == null) {
            return false;
        }

        // Destroy the keys
        this.keys.clear();
        // Setting keys to null makes start() succeed again and makes getKey return null.
        this.keys = null;

        return true;
    }

    /**
     * @param x - The x position of the key
     * @param y - The y position of the key
     * @return - The index of the key at the specified key grid position
     */
    protected final int getKeyIndex(int x, int y) { return (y * this.getKeysPerRow()) + x; }

    /**
     * @return  The ID of inflation layout to use, such as R.layout.something
     */
    @LayoutRes
    protected abstract int getInflationLayout();

    /**
     * @return The ID of the drawable background to use, like R.drawable.something
     */
    @DrawableRes
    protected abstract int getKeyBackground();

    /**
     * @return The color for the key font, like R.color.colorName
     */
    @ColorRes
    protected abstract int getKeyColor();

    /**
     * @return - The number of keys per row
     */
    protected abstract int getKeysPerRow();

    /**
     * @return - The number of keys per column
     */
    protected abstract int getKeysPerColumn();

    /**
     * @param x - The x position of the key to create a label for
     * @param y - The y position of the key to create a label for
     * @return - The label to use, or null if no label will be used
     */
    protected abstract String getKeyLabel(int x, int y);

    /**
     * @param x - The x position of the key to create a label for
     * @param y - The y position of the key to create a label for
     * @return - The width weight of the key, or 1 for proportional spacing with other keys
     */
    protected abstract float getKeyWeight(int x, int y);

    /**
     * Handle a 'focus change' event to a key
     * @param x - The x position of the key
     * @param y - The y position of the key
     * @param text - The labeled text of the key on the grid
     */
    protected abstract void onKeyFocus(int x, int y, @NonNull String text);

    /**
     * Handle an 'click' event to a key
     * @param x - The x position of the key
     * @param y - The y position of the key
     * @param text - The labeled text of the key on the grid
     */
    protected abstract void onKey(int x, int y, @NonNull String text);
}
