/*
 * Builds an ACTION_SEND intent carrying the image Uri as EXTRA_STREAM and wraps it in a chooser
 * whose title comes from the app's resources.
 */
package net.draveza.helper;

import android.content.Intent;
import android.net.Uri;

import net.draveza.FFXStreetStyleApp;
import net.draveza.R;
import net.draveza.objects.Outfit;

public class IntentHelper {

    /**
     * A chooser for sending the outfit image, with the outfit name and its link as text.
     */
    public static Intent generateShareChooserIntent(Outfit outfit, Uri image) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, image);
        String text = "";
        if (outfit.getName() != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, outfit.getName());
            text = outfit.getName();
        }
        if (outfit.getPermaLink() != null) {
            // Name "Look" and link "L" give "Look \n\nL"; only a link gives the link alone;
            // neither gives "".
            text = text.isEmpty() ? outfit.getPermaLink() : text + " \n\n" + outfit.getPermaLink();
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Reads the title through the application instance, which must already exist.
        Intent chooser = Intent.createChooser(intent, FFXStreetStyleApp.getInstance().getResources().getString(R.string.share_choosetext));
        return chooser;
    }
}
