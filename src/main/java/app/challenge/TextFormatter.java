/*
 * Styles hashtags in captions and checks that user text stays within an allowed character set and
 * length.
 */
package app.challenge;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.prirario.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextFormatter {

    public static SpannableString highlightHashtags(Context context, String text) {
        SpannableString spannableStringCaption = new SpannableString(text);
        // Java's \w covers only ASCII letters, digits and underscore here, so "#café" highlights
        // just "#caf"; each match gets both bold and the hashtag color.
        Pattern hashtagPattern = Pattern.compile("#\\w+");
        Matcher matcher = hashtagPattern.matcher(text);
        while (matcher.find()) {
            spannableStringCaption.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringCaption.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.hashtag)), matcher.start(), matcher.end(), 0);
        }
        return spannableStringCaption;
    }

    public static boolean isValidText(String text, boolean isOptional) {
        if (isOptional && text.isEmpty()) {
            return true;
        }
        // Allows 0 to 150 characters drawn from word characters, whitespace and ASCII punctuation;
        // an accent, an emoji or a 151st character makes the text invalid.
        Pattern regex = Pattern.compile("^[\\w\\s\\p{Punct}]{0,150}$");
        java.util.regex.Matcher matcher = regex.matcher(text);
        boolean isValid = matcher.matches();
        return isValid;
    }

}
