/*
 * Converts dp to pixels; 16 dp at density 2.5 gives 40.
 */
package app.challenge;

import android.content.Context;

public class DensityUtils {

    public static int dpToPx(float dp, Context context){
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }


}
