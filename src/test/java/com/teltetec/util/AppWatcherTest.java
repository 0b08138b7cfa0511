/*
 * Checks how AppWatcher turns [FACE]name[/FACE] tags in text into image spans under Robolectric,
 * for known faces, unknown faces and null input.
 */
package com.teltetec.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ImageSpan;

@RunWith(RobolectricTestRunner.class)
public class AppWatcherTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void missingFaceStaysPlainAndNullIsEmpty() {
        AppWatcher watcher = new AppWatcher(context);
        String text = "a [FACE]nosuchface[/FACE] b";
        // An unknown face name leaves the text as it was and adds no ImageSpan. parse(null) gives
        // an empty text.
        Spanned out = (Spanned) watcher.parse(text);
        assertEquals(text, out.toString());
        assertEquals(0, out.getSpans(0, out.length(), ImageSpan.class).length);
        assertEquals("", watcher.parse(null).toString());
    }

    @Test
    public void faceTagIsCoveredByImageAndKeepsItsText() {
        String text = "hi [FACE]01[/FACE]!";
        Spanned out = (Spanned) new AppWatcher(context).formatFaces(text);
        assertEquals(text, out.toString());
        ImageSpan[] spans = out.getSpans(0, out.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        // "hi " puts the tag at index 3. The span ends at 18, which is length 19 minus 1, just
        // before "!", so the image covers the tag's own text.
        assertEquals(3, out.getSpanStart(spans[0]));
        assertEquals(text.length() - 1, out.getSpanEnd(spans[0]));
    }
}
