package com.teltetec.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows face tags as images. Each "[FACE]nn[/FACE]" is covered by an ImageSpan of the asset
 * face/default/nn.png; the tag characters stay in the text, so getText().toString() still gives
 * the tags. A tag whose asset is missing stays plain text.
 */
public class AppWatcher {

    private static final Pattern FACE = Pattern.compile("\\[FACE\\](.+?)\\[/FACE\\]");

    // Decoded faces, shared by every instance (one is built per activity and per adapter). Only
    // faces that loaded are kept.
    private static final Map<String, Bitmap> FACES = new HashMap<String, Bitmap>();

    private Context context;

    public AppWatcher(Context context) {
        this.context = context;
    }

    public CharSequence formatFaces(CharSequence text) {
        SpannableString ss = new SpannableString(text);
        Matcher m = FACE.matcher(text);
        while (m.find()) {
            Bitmap face = loadFace(m.group(1));
            if (face != null) {
                ss.setSpan(new ImageSpan(context, face), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ss;
    }

    /**
     * The same for a stored message body; null gives "".
     */
    public CharSequence parse(String text) {
        if (text == null) {
            return "";
        }
        return formatFaces(text);
    }

    private Bitmap loadFace(String name) {
        synchronized (FACES) {
            Bitmap face = FACES.get(name);
            if (face == null) {
                face = BitmapUtils.loadAssetBitmap(context, "face/default/" + name + ".png");
                if (face != null) {
                    FACES.put(name, face);
                }
            }
            return face;
        }
    }

}
