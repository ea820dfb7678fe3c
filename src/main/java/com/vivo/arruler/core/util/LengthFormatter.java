/*
 * Turns a length into display text with a localized unit string, switching to a two-decimal larger
 * unit from 100 upward.
 */
package com.vivo.arruler.core.util;

import com.vivo.arruler.R;
import com.vivo.arruler.data.application.MyApplication;

public class LengthFormatter {
    public static String formatLength(float inputLength) {
        String result = "";
        if (inputLength >= 100) {
            String unit = MyApplication.getContext().getResources().getString(R.string.legnth_value_meter);
            // The fraction is truncated. For example, 253.7 gives 2 and 53, printed as "2.53",
            // while 205 gives afterPoint 5 and takes the zero-padded branch, printing "2.05".
            int length = (int) inputLength;
            int afterPoint = length % 100;
            if (afterPoint >= 10) {
                result = String.format("%d.%d %s", length / 100, afterPoint, unit);
            } else {
                result = String.format("%d.0%d %s", length / 100, afterPoint, unit);
            }
        } else {
            String unit = MyApplication.getContext().getResources().getString(R.string.length_value2);
            // Below 100 the value is also truncated, so 99.9 prints as "99".
            result = String.format("%d %s", (int) inputLength, unit);
        }
        return result;
    }
}
