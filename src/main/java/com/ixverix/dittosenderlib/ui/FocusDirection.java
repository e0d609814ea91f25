/*
 * Gives each focus direction its own getDirection returning the matching View focus constant, so
 * code can pass a typed direction and read back the int View expects.
 */
package com.ixverix.dittosenderlib.ui;

import android.view.View;

public enum FocusDirection {
  UP {public int getDirection () {return (View.FOCUS_UP);}},
  DOWN {public int getDirection () {return (View.FOCUS_DOWN);}},
  LEFT {public int getDirection () {return (View.FOCUS_LEFT);}},
  RIGHT {public int getDirection () {return (View.FOCUS_RIGHT);}},
  FORWARD {public int getDirection () {return (View.FOCUS_FORWARD);}},
  BACKWARD {public int getDirection () {return (View.FOCUS_BACKWARD);}};

  public abstract int getDirection ();
}
