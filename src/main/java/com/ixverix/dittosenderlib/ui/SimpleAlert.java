/*
 * Alert dialog that records every instance in a static locked list, so clear can dismiss them all
 * at once. Dialogs stay in the list after a dismiss until clear empties it.
 */
package com.ixverix.dittosenderlib.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.ixverix.dittosenderlib.LockableList;

public class SimpleAlert extends AlertDialog implements View.OnClickListener {
    private static LockableList<SimpleAlert> instances;

    static {
        instances = new LockableList<SimpleAlert>();
    }

    public SimpleAlert(Context context) {
        super(context);
        // The lock guards the shared list against construction and clear running at the same time.
        instances.lock();
        try {
            instances.add(this);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            instances.unlock();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static void clear() {
        instances.lock();
        try {
            // Dismisses in order under the lock, then drops all references.
            for (int i = 0; i != instances.size(); i++) {
                instances.get(i).dismiss();
            }
            instances.clear();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            instances.unlock();
        }
    }

    /**
     * Lets the dialog act as a click listener that closes it.
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }
}
