/*
 * Underlines and colors the phone-like and URL substrings of the text using the same patterns as
 * RegexUtil, then shows the result in the given TextView.
 */
package com.teltetec.util;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextViewUtil {

    public static void highlightLinks(TextView tv, CharSequence cs) {
        try {
            SpannableStringBuilder ssb = new SpannableStringBuilder(cs);

            //For Phone Number
            Pattern patternPhoneNumber = Pattern.compile("\\d{10,12}|(\\d{3,4}-)\\d{7,8}|(1[3|5|7|8|][0-9]{9})");
            // Spans do not change the characters, so match offsets in the builder stay valid while
            // spans are added.
            Matcher matcherPhone = patternPhoneNumber.matcher(ssb);
            while (matcherPhone.find()) {
                ssb.setSpan(new UnderlineSpan(), matcherPhone.start(), matcherPhone.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#49acf8")), matcherPhone.start(), matcherPhone.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

             tv.setText(ssb);

            //For URL
            Pattern pattern = Pattern.compile("((((ht|f)tp(s?))\\://)|(www.))([\\w-]+\\.)+[^\u4e00-\u9fa5|,]*");
            Matcher matcher = pattern.matcher(ssb);

            // A URL that contains a long digit run also gets the phone spans, so the two sets of
            // spans can overlap.
            while (matcher.find()) {
                ssb.setSpan(new UnderlineSpan(), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#49acf8")), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }


            tv.setText(ssb);
        } catch (Exception e) {
            // The view keeps what was last set; if the failure happens after the first setText, it
            // shows only the phone highlights.
            LogUtil.error("TextViewUtil","formatTextByMatch "+e);
        }
    }
}
