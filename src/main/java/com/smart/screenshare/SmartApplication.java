/*
 * Configures the sender library's application: it reports the Sender role and supplies branding,
 * texts and version. The logo comes from the ditto-logo.png asset, falling back to a text drawable
 * of the customization's product display name, then of TAG. Names and the help address come from
 * the shared customization, with string resources as fallback; vanilla and version come from build
 * constants.
 */
package com.smart.screenshare;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;

import com.ixverix.dittosenderlib.Ditto;
import com.ixverix.dittosenderlib.DittoApplication;
import com.ixverix.dittosenderlib.DittoCustomization;
import com.ixverix.dittosenderlib.DittoRole;
import com.ixverix.dittosenderlib.Logger;
import com.ixverix.dittosenderlib.Utilities;
import com.ixverix.dittosenderlib.ui.TextDrawable;

import java.io.InputStream;

public class SmartApplication extends DittoApplication {

    private static final String TAG = "DT-SmartApp";

    @Override
    protected DittoRole getRole() {
        return DittoRole.Sender;
    }

    @Override
    protected Integer getNotificationIcon() {
        return R.mipmap.ic_launcher;
    }

    @Override
    protected Drawable getLogo() {
        AssetManager assets = getAssets();
        Bitmap bitmap = null;
        // Cleared by any exception while opening or decoding, or by a null decode result; it picks
        // bitmap or text logo.
        boolean good = true;
        try {
            InputStream input = assets.open("ditto-logo.png");
            // decodeStream returns null rather than throwing for undecodable data, which the null
            // check below catches.
            bitmap  = BitmapFactory.decodeStream(input);
            input.close();
        } catch (Exception e) {
            good = false;
            e.printStackTrace();
        }
        // Making sure the logo asset is really there
        if (bitmap == null)
            good = false;

        // Use asset bitmap if good
        Drawable image = null;
        if (good) {
            image = new BitmapDrawable(getResources(), bitmap);
        } else {
            // Customization may be null, in which case the TAG drawable below becomes the logo.
            DittoCustomization customization = Ditto.getInstance().getDittoWrapper().getCustomization();
            if (customization != null)
                image = new TextDrawable(this, getResources(), customization.getProductDisplayName());
        }
        // Final fallback
        if (image == null)
            image = new TextDrawable(this, getResources(), TAG);
        // Logged only after a fallback is chosen, so callers still get a non-null drawable.
        if (! good)
            Logger.e(TAG, "LOGO PROBLEM");

        return image;
    }

    @Override
    protected Spanned getAbout() {
        String aboutHTML = Utilities.getAssetContent(this, "About/Acknowledgments.html");
        return Utilities.getHTML(aboutHTML);
    }

    @Override
    protected String getInvalidReceiver() {
        return this.getString(R.string.invalid_receiver_header);
    }

    @Override
    protected String getDisconnectedReceiver() {
        return this.getString(R.string.disconnected_receiver_header);
    }

    @Override
    protected String getStoppedReceiver() {
        return this.getString(R.string.stopped_receiver_header);
    }

    @Override
    protected String getAddress() {
        DittoCustomization customization = Ditto.getInstance().getDittoWrapper().getCustomization();
        // Without a customization the empty-string resource is returned instead of a help URL.
        return (customization != null) ?
                customization.getHelpURL() :
                this.getString(R.string.error_empty_string);
    }

    @Override
    protected String getName(DittoRole role) {
        // Switching on a null enum would throw NullPointerException, so null is answered early.
        if (role == null)
            return this.getString(R.string.error_empty_string);
        String name = null;

        DittoCustomization customization = Ditto.getInstance().getDittoWrapper().getCustomization();
        switch (role) {
            case Sender:
                name = (customization != null) ?
                        customization.getProductDisplayName() :
                        this.getString(R.string.error_empty_string);
                break;
            case Receiver:
                // Receiver gets a fixed name; any other role leaves name null and gets the
                // empty-string resource.
                name = "SMART Board";
                break;
        }
        return (name == null) ?
                this.getString(R.string.error_empty_string) :
                name;
    }

    @Override
    protected boolean getVanilla() {
        // Only a case-insensitive "true" enables vanilla; this build sets "false".
        return Boolean.valueOf(BuildConfig.DITTO_VANILLA);
    }

    @Override
    protected String getVersion() {
        return BuildConfig.VERSION_NAME;
    }
}
