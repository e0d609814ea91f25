/*
 * Builds a color filter from the color matrix that getColorMatrix derives from one color, and
 * keeps both the color and the matrix for later reads. An int color goes through
 * getColorMatrix(int); a null Integer gives the identity matrix, which leaves pixels unchanged,
 * and stores color 0.
 */
package com.ixverix.dittosenderlib.ui;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import com.ixverix.dittosenderlib.Constants;
import com.ixverix.dittosenderlib.Logger;
import com.ixverix.dittosenderlib.Utilities;

public class DittoColorFilter extends ColorMatrixColorFilter {
  private static final String TAG = "DT-ColorFilter";
  private int color = 0;
  private ColorMatrix colorMatrix = null;

  /**
   * Null maps to color 0, matching the identity matrix the public Integer constructor builds for
   * it.
   */
  private DittoColorFilter (ColorMatrix matrix, Integer color) {
    super (matrix);

    if (color == null)
      this.color = 0;
    else
      this.color = color;
    this.colorMatrix = matrix;
    return;
  }

  private DittoColorFilter (ColorMatrix matrix, int color) {
    super (matrix);
    this.color = color;
    this.colorMatrix = matrix;
    return;
  }

  public DittoColorFilter (int color) {
    this (getColorMatrix (color), color);
    return;
  }

  /**
   * Java picks the Integer overloads here, so null is never unboxed.
   */
  public DittoColorFilter (Integer color) {
    this (getColorMatrix (color), color);
    return;
  }

  public int getColor () {return color;}
  public ColorMatrix getColorMatrix () {return colorMatrix;}

  public static ColorMatrix getColorMatrix (Integer color) {
    if (color == null)
      return new ColorMatrix ();
    else
      return getColorMatrix ((int) color);
  }

  /**
   * Entries with column 4 are offsets, on the 0..255 scale. Rows 0 to 2 are zero except for that
   * offset, which holds the matching component, so output RGB ignores the input. Row 3 has 1 in
   * its alpha column only, so alpha stays that of the input. Rows past 3 stay 0.
   */
  public static ColorMatrix getColorMatrix (int color) {
    float[] data = new float[Constants.COLOR_MATRIX_LENGTH];
    String print = "";
    float[] rgb = Utilities.getNormalizedColorComponents (color);

    print += "[\n[";

    // row and column come from the flat index; when row grows and column wraps back to 0, a
    // closing and an opening bracket are logged so each matrix row prints on its own line.
    for (int i = 0, previousRow = 0, previousColumn = 0; i != data.length; i++) {
        int row = i / Constants.COLOR_MATRIX_STRIDE;
        int column = i % Constants.COLOR_MATRIX_STRIDE;
        if (row > previousRow && column < previousColumn)
            print += "],\n[";
        switch (row) {
          case Constants.COLOR_COMPONENT_INDEX_RED:
          case Constants.COLOR_COMPONENT_INDEX_GREEN:
          case Constants.COLOR_COMPONENT_INDEX_BLUE:
            // rgb holds components on a normalized scale, and COLOR_COMPONENT_SIZE scales each
            // back up to the offset scale.
            if (column == Constants.COLOR_COMPONENT_COUNT)
              data[i] = rgb[row] * Constants.COLOR_COMPONENT_SIZE;
            else
              data[i] = 0.0f;
            break;
          case Constants.COLOR_COMPONENT_INDEX_ALPHA:
            if (column != Constants.COLOR_COMPONENT_INDEX_ALPHA)
              data[i] = 0.0f;
            else
              data[i] = 1.0f;
            break;
          // Rows past alpha keep the array's default of 0.0f.
          default:
            break;
        }
        print += data[i];
        if (column != Constants.COLOR_MATRIX_STRIDE - 1)
          print += ", ";
        previousRow = row;
        previousColumn = column;
      }
    print += "]\n]";
    Logger.d (TAG, "Color Matrix:\n" + print);

    return new ColorMatrix (data);
  }
}
