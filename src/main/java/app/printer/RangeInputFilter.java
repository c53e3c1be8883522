/*
 * Input filter that accepts an edit only if the resulting text parses as an integer between the
 * two bounds, inclusive, which may be given in either order.
 */
package app.printer;

import android.text.InputFilter;
import android.text.Spanned;

public class RangeInputFilter implements InputFilter {
    private int minValue, maxValue;

    public RangeInputFilter(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // Builds the text as it would read after the edit; e.g. dest 12 with 3 typed at the
            // end gives 123, which a 1 to 100 filter rejects.
            String snew = dest.subSequence(0, dstart).toString() + source +
                    dest.subSequence(dend, dest.length());
            int input = Integer.parseInt(snew);
            if (isInRange(minValue, maxValue, input)) {
                return null;
            }
        } catch (NumberFormatException nfe) { }
        // Returning empty drops the inserted text; deletions insert nothing, so they always take
        // effect.
        return "";
    }

    private boolean isInRange(int a, int b, int c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
