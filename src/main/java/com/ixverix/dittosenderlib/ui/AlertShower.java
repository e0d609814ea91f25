/*
 * Holds everything needed to show one Alert: texts, optional label colors, button labels, a
 * scrolling choice, fragment manager and tag, plus an optional outer listener. run, which fits a
 * Runnable post, makes this shower both owner and listener of the alert and shows it; onShow then
 * writes the stored content into the alert's views. Confirm, deny, back and show callbacks pass on
 * to the outer listener, but only for the alert this shower still holds. The alert field is
 * cleared once that alert is confirmed, denied or found a duplicate, after which run does nothing
 * and later callbacks for it are ignored. If showing throws, the Alert may call cache so the
 * DittoActivity keeps this shower.
 */
package com.ixverix.dittosenderlib.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.widget.Button;

import com.ixverix.dittosenderlib.Ditto;
import com.ixverix.dittosenderlib.DittoActivity;
import com.ixverix.dittosenderlib.Logger;
import com.ixverix.dittosenderlib.R;
import com.ixverix.dittosenderlib.Utilities;

public class AlertShower implements AlertListener, Runnable {
   private static final String TAG = "DT-AlertShower";
   /**
    * The alert this shower manages; null once it has been closed or found to be a duplicate.
    */
   private Alert alert = null;
   private CharSequence header = null;
   private CharSequence body = null;
   private CharSequence confirm = null;
   private CharSequence deny = null;

   private Integer colorHeader = null;
   private Integer colorBody = null;
   /**
    * Applies to the body only; the header is always set without scrolling.
    */
   private boolean scroll = false;

   private FragmentManager manager = null;
   private String tag = null;

   private AlertListener listener = null;

   /**
    * The constructors without an Alert parameter create a new one, which registers itself at once
    * even if run is never called.
    */
   public AlertShower (
           @Nullable FragmentManager manager, @Nullable String tag,
           @Nullable CharSequence header, @Nullable CharSequence body,
           @Nullable Integer colorHeader, @Nullable Integer colorBody,
           @Nullable CharSequence confirm, @Nullable CharSequence deny,
           boolean scroll, @Nullable AlertListener listener) {
      alert = new Alert ();
      this.colorHeader = colorHeader;
      this.colorBody = colorBody;
      this.header = header;
      this.body = body;
      this.confirm = confirm;
      this.deny = deny;
      this.scroll = scroll;
      this.manager = manager;
      this.tag = tag;
      this.listener = listener;
      return;
   }
   public AlertShower (
           @Nullable FragmentManager manager, @Nullable String tag,
           @Nullable CharSequence header, @Nullable CharSequence body,
           @Nullable Integer colorHeader, @Nullable Integer colorBody,
           @Nullable CharSequence confirm, @Nullable CharSequence deny,
           boolean scroll) {
      alert = new Alert ();
      this.colorHeader = colorHeader;
      this.colorBody = colorBody;
      this.header = header;
      this.body = body;
      this.confirm = confirm;
      this.deny = deny;
      this.scroll = scroll;
      this.manager = manager;
      this.tag = tag;
      this.listener = null;
      return;
   }

   public AlertShower (
           @Nullable FragmentManager manager, @Nullable String tag,
           @Nullable CharSequence header, @Nullable CharSequence body,
           @Nullable CharSequence confirm, @Nullable CharSequence deny,
           boolean scroll) {
      alert = new Alert ();
      colorHeader = null;
      colorBody = null;
      this.header = header;
      this.body = body;
      this.confirm = confirm;
      this.deny = deny;
      this.scroll = scroll;
      this.manager = manager;
      this.tag = tag;
      listener = null;
      return;
   }
   public AlertShower (
           @Nullable FragmentManager manager, @Nullable String tag,
           @Nullable CharSequence header, @Nullable CharSequence body,
           @Nullable CharSequence confirm, @Nullable CharSequence deny,
           boolean scroll, @Nullable AlertListener listener) {
      alert = new Alert ();
      colorHeader = null;
      colorBody = null;
      this.header = header;
      this.body = body;
      this.confirm = confirm;
      this.deny = deny;
      this.scroll = scroll;
      this.manager = manager;
      this.tag = tag;
      this.listener = listener;
      return;
   }

   /**
    * Wraps a given alert; a null alert makes run do nothing.
    */
   public AlertShower (
           @Nullable Alert alert,
           @Nullable FragmentManager manager, @Nullable String tag,
           @Nullable CharSequence header, @Nullable CharSequence body,
           @Nullable Integer colorHeader, @Nullable Integer colorBody,
           @Nullable CharSequence confirm, @Nullable CharSequence deny,
           boolean scroll) {
      this.alert = alert;
      this.colorHeader = colorHeader;
      this.colorBody = colorBody;
      this.header = header;
      this.body = body;
      this.confirm = confirm;
      this.deny = deny;
      this.scroll = scroll;
      this.manager = manager;
      this.tag = tag;
      this.listener = null;
      return;
   }

   public AlertShower (
           @Nullable Alert alert,
           @Nullable FragmentManager manager, @Nullable String tag,
           @Nullable CharSequence header, @Nullable CharSequence body,
           @Nullable CharSequence confirm, @Nullable CharSequence deny,
           boolean scroll) {
      this.alert = alert;
      colorHeader = null;
      colorBody = null;
      this.header = header;
      this.body = body;
      this.confirm = confirm;
      this.deny = deny;
      this.scroll = scroll;
      this.manager = manager;
      this.tag = tag;
      listener = null;
      return;
   }

   /**
    * A callback from any other host returns true without asking the outer listener, so that alert
    * may close. The outer listener can veto with false, which keeps this alert current.
    */
   @Override
   public boolean onConfirm (@NonNull Alert host) {
      if (host != alert)
         return true;
      else if (listener != null) {
         if (!listener.onConfirm (host))
            return false;
      }
      alert = null;
      return true;
   }
   @Override
   public boolean onDeny (@NonNull Alert host) {
      if (host != alert)
         return true;
      else if (listener != null) {
         if (!listener.onDeny (host))
            return false;
      }
      alert = null;
      return true;
   }

   @Override
   public boolean onBack (@NonNull Alert host) {
      if (host != alert)
         return false;
      else if (listener != null)
         return listener.onBack (host);
      return false;
   }

   /**
    * Ignores hosts other than the current alert. Runs inside Alert.onShow before the buttons are
    * arranged, so the labels set here decide the layout.
    */
   @Override
   public void onShow (@NonNull Alert host) {
      if (host != alert)
         return;

      // Set the texts
      if (header != null) {
         SpannableStringBuilder builder = new SpannableStringBuilder ();

         // The header gets a leading newline and the body a trailing one.
         builder.append ('\n');
         builder.append (header);
         alert.setHeader (builder, false);
      }
      if (body != null) {
         SpannableStringBuilder builder = new SpannableStringBuilder ();

         builder.append (body);
         builder.append ('\n');
         alert.setBody (builder, scroll);
      }

      // Set label colors
      if (colorHeader != null)
         alert.getHeaderLabel ().setTextColor (colorHeader);
      // Colors apply only when given; otherwise the labels keep their layout colors.
      if (colorBody != null)
         alert.getBodyLabel ().setTextColor (colorBody);

      // Set the buttons
      if (confirm != null)
         alert.setConfirm (confirm.toString ());
      else
         alert.setConfirm ("");
      // A null label becomes "", which makes the Alert disable that button; with confirm "OK" and
      // deny null, only one button, labelled OK, appears and it confirms.
      if (deny != null)
         alert.setDeny (deny.toString ());
      else
         alert.setDeny ("");

      ((Button) (alert.getBody ().findViewById (R.id.positive))).setBackground (getButton ());
      ((Button) (alert.getBody ().findViewById (R.id.negative))).setBackground (getButton ());
      ((Button) (alert.getBody ().findViewById (R.id.singular))).setBackground (getButton ());
      // White text
      ((Button) (alert.getBody ().findViewById (R.id.positive))).setTextColor (Color.WHITE);
      ((Button) (alert.getBody ().findViewById (R.id.negative))).setTextColor (Color.WHITE);
      ((Button) (alert.getBody ().findViewById (R.id.singular))).setTextColor (Color.WHITE);

      // The outer listener's onShow runs last, after all styling here, so it sees and can change
      // the finished views.
      if (listener != null)
         listener.onShow (host);
      return;
   }

   @Override
   public void run () {
      // Needs an alert, a manager and a non-null tag; without any of them nothing is shown.
      if (alert == null || manager == null || tag == null)
         ;
      else {
         alert.setOwner (this);
         alert.show (manager, tag, this);
      }
      return;
   }

   /**
    * Refuses, with a log line, a null argument or an alert other than the current one; otherwise
    * hands this shower to the activity's alert cache and returns true.
    */
   public boolean cache (DittoActivity activity, Alert alert) {
      if (activity == null || alert == null) {
         Logger.e (TAG, "Null activity or alert on cache!");
         return false;
      } else if (alert != this.alert) {
         Logger.e (TAG, "Alert mismatch!");
         return false;
      } else
         activity.cacheAlert (this);
      return true;
   }
   /**
    * Acts only for the current alert. When the DittoActivity exists and is not in the foreground,
    * the registered alert sharing sample's tag is removed from the registry, so a later show with
    * that tag is not blocked by it. The shower drops its alert in either case.
    */
   public void triggerDuplicate (@NonNull Alert host, @Nullable Alert sample) {
      DittoActivity activity = (Ditto.getInstance () == null) ? null : Ditto.getInstance ().getDittoActivity ();
      if (alert != host)
         ;
      else {
         Logger.w (TAG, "Duplicate alerts (" + Utilities.getIdentifier (host) + " | " + Utilities.getIdentifier (sample) + ") ... ?");
         if (activity != null && !activity.getIsForeground ())
            Alert.deinstance (sample);
         alert = null;
      }
      return;
   }

   /**
    * Loads the alert button drawable from the current DittoActivity; called once for each of the
    * three buttons.
    */
   private Drawable getButton () {
      return (ContextCompat.getDrawable (Ditto.getInstance ().getDittoActivity (), R.drawable.alert_button));
   }
}
