/*
 * Shows a modal alert as a support dialog fragment, with a header and a body inflated from layouts
 * and up to two buttons, which merge into one when only a confirm or only a deny text is present.
 * Each instance joins a static, lock-guarded registry when built; show checks it for another alert
 * with the same fragment tag and, on a match, reports the duplicate to its AlertShower owner
 * instead of showing. onCreateDialog resets state and builds the inner Dialogue, and onShow wires
 * the buttons after the listener's onShow has run. A click or back press goes through onConfirm or
 * onDeny to the listener, and a true answer removes the fragment, at most once per instance.
 */
package com.ixverix.dittosenderlib.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.ixverix.dittosenderlib.Ditto;
import com.ixverix.dittosenderlib.DittoActivity;
import com.ixverix.dittosenderlib.DittoFragment;
import com.ixverix.dittosenderlib.LockableList;
import com.ixverix.dittosenderlib.Logger;
import com.ixverix.dittosenderlib.Ownable;
import com.ixverix.dittosenderlib.R;
import com.ixverix.dittosenderlib.Utilities;

public class Alert extends AppCompatDialogFragment implements
      DialogInterface.OnShowListener, View.OnClickListener, Ownable<AlertShower> {
   /**
    * AlertDialog whose only change is to offer back presses to its owning Alert before the normal
    * back handling.
    */
   private class Dialogue extends AlertDialog {
      private Context context = null;
      private Alert owner = null;

      protected Dialogue (@NonNull Context context) {
         super (context);
         this.context = context;
         return;
      }

      protected Dialogue (@NonNull Context context, int themeResId) {
         super (context, themeResId);
         this.context = context;
         return;
      }

      protected Dialogue (@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener listener) {
         super (context, cancelable, listener);
         this.context = context;
         return;
      }

      @Override
      public void onBackPressed () {
         if (owner != null) {
            if (owner.onBackPressed ())
               return;
         }
         super.onBackPressed ();
         return;
      }

      public void setOwner (Alert owner) {this.owner = owner; return;}
   }

   private static final String TAG = "DT-Alert";
   private static final String CONFIRM = "OKAY";
   private static final String DENY = "NOPE";
   /**
    * Every constructed Alert, until clear, deinstance or a duplicate show removes it; each access
    * holds its lock, and show compares fragment tags against it.
    */
   private static LockableList<Alert> instances = new LockableList<> ();

   private AlertShower owner = null;
   private String tag = null;
   private FragmentManager manager = null;
   private Dialogue dialog = null;

   private View header = null;
   private View body = null;

   private AlertListener listener = null;

   private Button singular = null;
   private Button negative = null;
   private Button positive = null;

   /**
    * Button texts; onCreateDialog resets them to the CONFIRM and DENY constants, and a null or
    * empty value removes that choice in onShow.
    */
   private String confirm = null;
   private String deny = null;
   /**
    * Clicked button as BUTTON_POSITIVE or BUTTON_NEGATIVE; onDismiss treats null, as after a
    * cancel or a refused click, as a deny.
    */
   private Integer which = null;
   private boolean scrollHeader = false;
   private boolean scrollBody = false;
   /**
    * Set by the first removal commit and never cleared, so later confirm or deny results cannot
    * remove the fragment again.
    */
   private boolean isClicked = false;
   /**
    * Set once show finds another alert with this tag; never cleared.
    */
   private boolean duplication = false;
   private LayoutInflater inflater = null;

   /**
    * Registers the new alert so duplicate checks and clear can see it; a failure to add is only
    * printed.
    */
   public Alert () {
      instances.lock ();
      try {
         instances.add (this);
      } catch (Exception e) {
         e.printStackTrace ();
      } finally {instances.unlock ();}
      return;
   }

   /**
    * Dismisses every registered alert, allowing state loss so it still works after the activity
    * saved its state, then empties the registry. An alert that cannot be dismissed, such as one
    * never shown, is skipped.
    */
   public static void clear () {
      int index;

      instances.lock ();
      try {
         index = 0;
         // index is advanced before get runs, so an alert whose dismiss throws is passed over
         // rather than retried forever.
         while (index != instances.size ())
            try {instances.get (index++).dismissAllowingStateLoss();
            } catch (Exception e) {e.printStackTrace ();}
         instances.clear ();
      } catch (Exception e) {
         e.printStackTrace ();
      } finally {instances.unlock ();}
      return;
   }

   /**
    * The listener is set after show because onCreateDialog resets listener to null, so one set
    * before the dialog is built would be lost.
    */
   public void show (FragmentManager manager, String tag, AlertListener listener) {
      show (manager, tag);
      setListener (listener);
      return;
   }

   /**
    * Untagged alerts all share the tag "NULL", so showing a second one while the first is still
    * registered counts as a duplicate and it is not shown.
    */
   public void show (FragmentManager manager) {show (manager, "NULL"); return;}
   public void show (FragmentManager manager, AlertListener listener) {
      show (manager, "NULL", listener);
      return;
   }

   /**
    * The duplicate check compares the tag argument with each other registered alert's fragment
    * tag, which exists only for alerts already added with a tag.
    */
   @Override
   public void show (final FragmentManager manager, final String tag) {
      this.manager = manager;
      this.tag = tag;
      Alert alert = null;

      // Duplication Prevention
      instances.lock ();
      try {
         // Repeat process for all known alerts
         int i = 0;
         while (i != instances.size ()) {
            // Make sure the alert is not self, and check the tags
            if (instances.get (i) != this && Utilities.checkEquality (instances.get (i).getTag (), tag)) {
               // If one is found, mark a duplication occurred
               alert = instances.get (i);
               duplication = true;
               // The new alert drops out of the registry so only the earlier one keeps the tag;
               // the matched alert stays in alert for triggerDuplicate.
               instances.remove (this);
               break;
            } else {i++;}
         }
      } catch (Exception e) {e.printStackTrace ();
      } finally {instances.unlock ();}

      // Show the alert and recover if necessary
      try {
         // A duplicate is never shown; the owner, if any, decides what to do about it.
         if (!duplication)
            super.show (manager, tag);
         else if (owner != null)
            owner.triggerDuplicate (this, alert);
      } catch (Exception e) {
         // If showing throws, the owner may hand this alert to the current DittoActivity's cache,
         // but only when the manager given is that activity's support fragment manager; any other
         // outcome is logged as a recovery failure.
         boolean cached = false;
         if (owner != null) {
            DittoActivity dittoActivity = getDittoActivity ();

            e.printStackTrace ();
            if (dittoActivity == null)
               ;
            else if (manager != dittoActivity.getSupportFragmentManager ())
               ;
            else if (owner.cache (dittoActivity, this))
               cached = true;
         }
         if (!cached)
            Logger.e (TAG, "Alert recovery cache failure!");
         e.printStackTrace ();
         // The pending-transaction flush is skipped after a failed show.
         return;
      }

      // Runs the queued add at once instead of on a later pass, so the fragment is attached before
      // show returns.
      manager.executePendingTransactions ();
      return;
   }

   public void setListener (AlertListener listener) {this.listener = listener; return;}

   public Button getConfirm () {return positive;}
   /**
    * Null or empty text blanks the button and disables it. Before onShow the text is only stored;
    * onShow puts it on the button and reads it to decide which buttons appear.
    */
   public void setConfirm (final String confirm) {
      this.confirm = confirm;
      if (positive != null) {
         if (confirm == null || confirm.isEmpty ()) {
            positive.setText ("");
            Utilities.disable (positive);
         } else
            positive.setText (confirm);
      }
      return;
   }

   public Button getDeny () {return negative;}
   /**
    * Same rules as setConfirm, applied to the negative button and the deny text.
    */
   public void setDeny (String deny) {
      this.deny = deny;
      if (negative != null) {
         if (deny == null || deny.isEmpty ()) {
            negative.setText ("");
            Utilities.disable (negative);
         } else
            negative.setText (deny);
      }
      return;
   }

   public boolean setHeader (String text) {return setHeader (text, false);}
   /**
    * Returns false while the header is not yet inflated, that is before onCreateDialog. Scrolling
    * starts the label's scroll and is remembered for getHeaderScroll; otherwise the label is just
    * made visible.
    */
   public boolean setHeader (CharSequence text, boolean scroll) {
      if (header == null)
         return false;
      ScrollingText label = (ScrollingText) header.findViewById (R.id.alert_header_label);
      label.setText (text);
      if (scroll) {
         scrollHeader = true;
         label.startScroll ();
      } else
         label.setVisibility (View.VISIBLE);
      return true;
   }

   public boolean setBody (String text) {return setBody (text, false);}
   /**
    * Same as setHeader for the body label, remembered for getBodyScroll.
    */
   public boolean setBody (CharSequence text, boolean scroll) {
      if (body == null)
         return false;
      ScrollingText label = (ScrollingText) body.findViewById (R.id.alert_body_label);
      label.setText (text);
      if (scroll) {
         scrollBody = true;
         label.startScroll ();
      } else
         label.setVisibility (View.VISIBLE);
      return true;
   }

   /**
    * Always reports the press as handled, so Dialogue never falls back to the platform back
    * behaviour. If the listener does not take the press, it acts as a deny, which removes the
    * alert when the deny handler returns true.
    */
   public boolean onBackPressed () {
      if (listener != null) {
         if (listener.onBack (this))
            return true;
      }
      onDeny ();
      return true;
   }

   /**
    * A click on any view other than the current negative or positive button leaves which unchanged
    * and so, with which null, counts as a deny. When the handler refuses, which is cleared so the
    * next click starts fresh.
    */
   @Override
   public void onClick (View view) {
      if (view == negative)
         which = DialogInterface.BUTTON_NEGATIVE;
      else if (view == positive)
         which = DialogInterface.BUTTON_POSITIVE;
      if (onDismiss ()) {
         try {dismissAllowingStateLoss ();
         } catch (Exception e) {e.printStackTrace ();}
      } else
         which = null;
      return;
   }

   /**
    * Runs when the dialog window appears. The listener's onShow comes before the stored texts are
    * applied, so texts it sets through setConfirm or setDeny decide which buttons show.
    */
   @Override
   public void onShow (final DialogInterface dialogInterface) {
      Logger.d (TAG, "onShow: " + Utilities.getIdentifier (this));

      // Assign buttons
      singular = (Button) body.findViewById (R.id.singular);
      // All three buttons come from the body layout, which onCreateDialog inflated through
      // getBody.
      negative = (Button) body.findViewById (R.id.negative);
      positive = (Button) body.findViewById (R.id.positive);

      // Enable all buttons
      singular.setOnClickListener (this);
      negative.setOnClickListener (this);
      positive.setOnClickListener (this);
      Utilities.enable (singular);
      Utilities.enable (negative);
      Utilities.enable (positive);

      // Send listeners on show function if applicable
      if (listener != null)
         listener.onShow (this);

      // Put the texts on the buttons, whenever they were set
      setConfirm (confirm);
      // Re-applying the stored texts blanks and disables any button whose text is null or empty.
      setDeny (deny);

      // Prepare facts based on button strings
      boolean hasDeny = deny != null && !deny.isEmpty ();
      // Example: confirm "OK" and deny "" give hasConfirm true and hasDeny false, which takes the
      // last branch below and shows one button labelled OK.
      boolean hasConfirm = confirm != null && !confirm.isEmpty ();

      // Disable buttons if applicable
      if (!hasDeny)
         Utilities.disable (negative);
      if (!hasConfirm)
         Utilities.disable (positive);

      // Regardless, the singular button should always link to itself
      Utilities.linkFocusTransitions (singular, singular);

      // Scenarios...
      if (!hasDeny && !hasConfirm) {
         // If both are missing, disable the singular button too
         Utilities.disable (singular);
      } else if (hasDeny) {
         // If there is a negative button
         if (hasConfirm) {
            // ... and a positive button
            // Link the two buttons and show them, disable singular
            Utilities.doublyLinkFocusTransitions (negative, positive);
            // With both texts the two-button pair is used and the single button is disabled.
            Utilities.disable (singular);
         } else {
            // ... and no positive button
            // Turn the negative button into the singular
            singular.setText (negative.getText ());
            Utilities.disable (negative);
            // From here negative refers to the single button, so onClick maps a click on it to
            // BUTTON_NEGATIVE and a later setDeny edits it.
            negative = singular;
         }
      } else {
         // If there is NOT a negative button ...
         // ... AND there IS a positive button
         // Turn the positive button into the singular
         singular.setText (positive.getText ());
         Utilities.disable (positive);
         // Likewise positive now refers to the single button, so clicking it confirms.
         positive = singular;
      }
      return;
   }
   /**
    * Maps the recorded button to its handler: positive confirms, negative or none denies.
    */
   private boolean onDismiss () {
      if (which == null)
         return onDeny ();
      else if (which == DialogInterface.BUTTON_POSITIVE)
         return onConfirm ();
      else
         return onDeny ();
   }

   /**
    * A cancel clears any recorded button so a later dismissal path treats it as a deny.
    */
   @Override
   public void onCancel (DialogInterface dialogInterface) {which = null; return;}
   @Override
   public void onDismiss (DialogInterface dialogInterface) {return;}

   /**
    * Clears all per-dialog state each time a dialog is built, including the listener, and needs a
    * DittoActivity to exist for the inflater and the dialog context.
    */
   @Override
   public Dialog onCreateDialog (Bundle savedInstanceState) {
      DittoActivity dittoActivity = getDittoActivity ();

      inflater = (LayoutInflater) (dittoActivity.getSystemService (Context.LAYOUT_INFLATER_SERVICE));
      which = null;
      header = null;
      body = null;
      singular = null;
      positive = null;
      negative = null;
      listener = null;
      confirm = CONFIRM;
      deny = DENY;
      dialog = new Dialogue (dittoActivity, R.style.DittoAlert);

      dialog.setOwner (this);
      // getHeader and getBody inflate new views here, since both were just set to null and the
      // inflater is now set.
      dialog.setCustomTitle (getHeader ());
      dialog.setView (getBody ());
      dialog.setOnShowListener (this);

      // Back presses still reach onBackPressed, because Dialogue overrides the dialog's back
      // handling.
      dialog.setCancelable (false);
      dialog.setCanceledOnTouchOutside (false);

      Logger.d (TAG, "onCreateDialog: " + Utilities.getIdentifier (this));
      return dialog;
   }

   /**
    * Gives the tag passed to show, or null before any show.
    */
   @Override
   public String toString () {return tag;}

   /**
    * Inflates the header once and then reuses it; returns null until onCreateDialog has set the
    * inflater. Its background comes from getBackgroundColor, as the body's does.
    */
   public View getHeader () {
      if (header != null)
         return header;
      else if (inflater == null)
         return null;
      else {
         header = inflater.inflate (R.layout.alert_header, null);
         header.setBackgroundColor (getBackgroundColor ());
         return header;
      }
   }
   /**
    * Needs the header to exist, so it is usable only after onCreateDialog.
    */
   public ScrollingText getHeaderLabel () {
      return (ScrollingText) getHeader ().findViewById (R.id.alert_header_label);
   }

   /**
    * Same lazy inflation as getHeader, for the body layout that also holds the three buttons.
    */
   public View getBody () {
      if (body != null)
         return body;
      else if (inflater == null)
         return null;
      else {
         body = inflater.inflate (R.layout.alert_body, null);
         body.setBackgroundColor (getBackgroundColor ());
         return body;
      }
   }
   public ScrollingText getBodyLabel () {
      return (ScrollingText) getBody ().findViewById (R.id.alert_body_label);
   }

   public boolean getHeaderScroll () {return scrollHeader;}
   public boolean getBodyScroll () {return scrollBody;}

   @Override
   public AlertShower getOwner () {return owner;}
   public void setOwner (AlertShower owner) {this.owner = owner; return;}

   private boolean onConfirm () {
      boolean result = true;

      if (listener != null)
         result = listener.onConfirm (this);
      onClick (result);
      return result;
   }
   private boolean onDeny () {
      boolean result = true;

      if (listener != null)
         result = listener.onDeny (this);
      onClick (result);
      return result;
   }

   private boolean onClick () {return onClick (true);}
   /**
    * Commits the removal at once, allowing state loss, only for a true result and only on the
    * first such call; returns whether it committed.
    */
   private boolean onClick (boolean reallyDismiss) {
      if (!reallyDismiss)
         return false;
      else if (isClicked)
         return false;
      isClicked = true;

      manager.beginTransaction ().remove (this).commitNowAllowingStateLoss ();
      return true;
   }

   /**
    * Null when no Ditto instance exists.
    */
   private DittoActivity getDittoActivity () {
      if (    Ditto.getInstance   () == null)
         return null;
      return Ditto.getInstance   ().getDittoActivity ();
   }
   private DittoFragment getActiveFragment () {
      if (    getDittoActivity   () == null)
         return null;
      return getDittoActivity   ().getActiveFragment ();
   }
   /**
    * Passes the theme window background color of the current DittoActivity through
    * Utilities.getInverseColor.
    */
   private Integer getBackgroundColor () {
      return Utilities.getInverseColor (getDittoActivity (), Utilities.getThemeWindowBackgroundColor (getDittoActivity ()));
   }

   /**
    * Removes the first registered alert whose fragment tag equals host's, which may be a different
    * instance from host, and returns whether one was removed; a null host returns false without
    * locking.
    */
   public static boolean deinstance (@Nullable Alert host) {
      int i;

      if (host == null)
         return false;
      instances.lock ();
      try {
         i = 0;
         while (i != instances.size ()) {
            if (Utilities.checkEquality (instances.get (i).getTag (), host.getTag ())) {
               instances.remove (instances.get (i));
               return true;
            } else
               i++;
         }
      } catch (Exception e) {
         e.printStackTrace ();
      } finally {instances.unlock ();}
      return false;
   }
}
