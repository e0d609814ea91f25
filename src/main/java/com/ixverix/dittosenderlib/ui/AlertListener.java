package com.ixverix.dittosenderlib.ui;

import android.support.annotation.NonNull;

public interface AlertListener {
   /**
    * Return true to let the alert close, false to keep it open.
    */
   public boolean onConfirm (@NonNull Alert host);
   public boolean onDeny (@NonNull Alert host);

   // Return true if the back press was handled
   public boolean onBack (@NonNull Alert host);

   public void onShow (@NonNull Alert host);
}
