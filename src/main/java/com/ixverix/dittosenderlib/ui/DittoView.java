/*
 * Contract for views that set themselves up from a context and attribute set.
 */
package com.ixverix.dittosenderlib.ui;

import android.content.Context;
import android.util.AttributeSet;

public interface DittoView {
   public void initialize (Context context, AttributeSet attributes);
}
