/*
 * Checks StringUtil's date parsing into GMT, its splitting, joining and formatting of text and
 * yes/no conversion. Also checks MathUtil's tolerant comparisons and rounding. The gmt() helper
 * builds the expected instants in GMT with seconds cleared.
 */
package com.db.tradingplus.server.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class StringAndMathUtilTest {
    private static Date gmt(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTime();
    }

    @Test
    public void parsesEachSupportedDateForm() throws Exception {
        // Each accepted form is read as a GMT time: dd-MMM-yy, dd/MM/yy with seconds, dd/MMM/yy
        // and dd-MM-yy.
        assertEquals(gmt(2003, Calendar.AUGUST, 6, 18, 55), StringUtil.formatStringToGMT("06-Aug-03 18:55"));
        // The 06 seconds in the input are not kept.
        assertEquals(gmt(2002, Calendar.JANUARY, 23, 11, 8), StringUtil.formatStringToGMT("23/01/02 11:08:06"));
        assertEquals(gmt(2003, Calendar.AUGUST, 3, 14, 49), StringUtil.formatStringToGMT("03/Aug/03 14:49"));
        assertEquals(gmt(2006, Calendar.FEBRUARY, 12, 17, 15), StringUtil.formatStringToGMT("12-02-06 17:15"));
        // A trailing ", EST" is applied: 17:15 EST is 22:15 GMT.
        assertEquals(gmt(2006, Calendar.FEBRUARY, 12, 22, 15), StringUtil.formatStringToGMT("12-02-06 17:15, EST"));
        assertNull(StringUtil.formatStringToGMT(""));
        assertTrue(StringUtil.canFormatStringToGMT("03/Aug/03 14:49"));
        // Separators must match one form exactly, and single-digit fields are refused.
        assertFalse(StringUtil.canFormatStringToGMT("03.Aug/03 14:49"));
        assertFalse(StringUtil.canFormatStringToGMT("3/8/03 1:49"));
    }

    @Test
    public void splitsJoinsAndFormatsText() {
        // Commas, semicolons and pipes all split, and the space after a comma is dropped.
        assertArrayEquals(new String[] {"a", "b", "c", "d"}, StringUtil.getStringArray("a, b;c|d"));
        assertEquals(0, StringUtil.getStringArray(null).length);
        // The empty piece between two adjacent separators is dropped.
        assertArrayEquals(new String[] {"a", "b", "c"}, StringUtil.parseToStringArray("a/b//c", "/"));
        assertEquals("[Array(a, null, 1)]", StringUtil.arrayToString(new Object[] {"a", null, 1}));
        assertEquals("[Array()]", StringUtil.arrayToString(null));
        // Each field inside the parentheses goes on its own line indented three spaces, and "]" on
        // a new line.
        assertEquals("[Foo(\n   a,\n   b)\n]", StringUtil.formatObjDump("[Foo(a, b)]"));
        assertEquals("[Foo()]", StringUtil.formatObjDump("[Foo()]"));
        assertEquals("plain", StringUtil.formatObjDump("plain"));
        assertTrue(StringUtil.generateRandomString(12).matches("[A-Z]{12}"));
        assertEquals("1.50", StringUtil.format(1.5, 2));
        // Zero decimals rounds 3.7 to "4".
        assertEquals("4", StringUtil.format(3.7, 0));

        for (Boolean value : new Boolean[] {Boolean.TRUE, Boolean.FALSE, null}) {
            // Values round-trip through the yes/no strings, null included.
            assertEquals(value, StringUtil.yesNoStringToBoolean(StringUtil.booleanToYesNoString(value)));
        }
        assertNull(StringUtil.yesNoStringToBoolean(""));
        // An unrecognised string such as "y" throws.
        assertThrows(IllegalArgumentException.class, () -> StringUtil.yesNoStringToBoolean("y"));
    }

    @Test
    public void comparesAndRoundsWithinTolerances() {
        // Differences of 1e-10 count as equal; 1e-8 does not.
        assertEquals(0, MathUtil.compare(1.0, 1.0 + 1e-10));
        assertEquals(1, MathUtil.compare(1.0 + 1e-8, 1.0));
        assertEquals(-1, MathUtil.compare(1.0, 1.0 + 1e-8));
        // NaN sorts above any number and equals NaN.
        assertEquals(1, MathUtil.compare(Double.NaN, 5));
        assertEquals(-1, MathUtil.compare(5, Double.NaN));
        assertEquals(0, MathUtil.compare(Double.NaN, Double.NaN));
        // The three-argument form compares at a number of decimals: at 2, 1.004 equals 1.0 and
        // 1.02 is greater.
        assertEquals(0, MathUtil.compare(1.004, 1.0, 2));
        assertEquals(1, MathUtil.compare(1.02, 1.0, 2));
        assertTrue(MathUtil.equals(0.1 + 0.2, 0.3));

        // Halves round toward positive infinity: 2.5 gives 3 and -2.5 gives -2.
        assertEquals(3.0, MathUtil.roundHalfUp(2.5, 0), 0);
        assertEquals(-2.0, MathUtil.roundHalfUp(-2.5, 0), 0);
        assertEquals(1.3, MathUtil.roundHalfUp(1.25, 1), 1e-12);
        assertEquals(1.1, MathUtil.roundUp(1.01, 1), 1e-12);
        // 0.1 + 0.2 sits a little above 0.3 in floating point, yet roundUp keeps 0.3; roundDown
        // likewise keeps 0.7 + 0.1 at 0.8.
        assertEquals(0.3, MathUtil.roundUp(0.1 + 0.2, 1), 1e-12);
        assertEquals(2.9, MathUtil.roundDown(2.99, 1), 1e-12);
        assertEquals(0.8, MathUtil.roundDown(0.7 + 0.1, 1), 1e-12);
        // NaN and infinity pass through unchanged.
        assertTrue(Double.isNaN(MathUtil.roundUp(Double.NaN, 2)));
        assertEquals(Double.POSITIVE_INFINITY, MathUtil.roundDown(Double.POSITIVE_INFINITY, 2), 0);
    }
}
