/*
 * Compares and rounds doubles within a tolerance rather than by exact equality, and holds shared
 * formatters for zero to nine decimal places. Powers of ten come from getDecimalValue, which
 * caches each one by exponent; compare with a precision and all three rounding methods use it.
 */
package com.db.tradingplus.server.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;

public class MathUtil {
	
	private static Hashtable decimalValues = new Hashtable();
	
	public static final double TOLERANCE = 1e-9; 	
	
	public static final Object DECIMAL_FORMAT_LOCK = new Object();
	
	public static final DecimalFormat[] DECIMAL_FORMAT = new DecimalFormat[10];
	
	public final static DecimalFormatSymbols DECIMAL_FORMAT_SYMBOLS = new DecimalFormatSymbols();

	static {
		DECIMAL_FORMAT_SYMBOLS.setDecimalSeparator('.');
		DECIMAL_FORMAT_SYMBOLS.setDigit('#');
		DECIMAL_FORMAT_SYMBOLS.setGroupingSeparator(',');
		DECIMAL_FORMAT_SYMBOLS.setMinusSign('-');
		DECIMAL_FORMAT_SYMBOLS.setPatternSeparator(';');
		DECIMAL_FORMAT_SYMBOLS.setZeroDigit('0');
		
		String zeros = "";
		for (int i = 0; i < DECIMAL_FORMAT.length; i++) {
			// Index i gets i zero digits after the point: index 0 is "0" and index 2 is "0.00".
			DECIMAL_FORMAT[i] = new DecimalFormat(i == 0 ? "0" : "0." + zeros, DECIMAL_FORMAT_SYMBOLS);
			zeros = "0" + zeros;
		}
	}

	public static int compare(double d1, double d2) {
		int result = 0;

		// Two NaNs compare as 0; a single NaN counts as greater than any number.
		if (!Double.isNaN(d1) || (!Double.isNaN(d2))) {
			if (Double.isNaN(d1)) {
				result = 1;
			} else if (Double.isNaN(d2)) {
				result = -1;
			} else {
				double diff =  d1 - d2;
				if (Math.abs(diff) <= TOLERANCE) {
					result = 0;
				} else if (diff > 0) {
					result = 1;
				} else if (diff < 0) {
					result = -1;
				}
			}
		}

		return result;
	}

	public static int compare(double d1, double d2, int decs) {
		int result = 0;
		
		if (!Double.isNaN(d1) || (!Double.isNaN(d2))) {
			if (Double.isNaN(d1)) {
				result = 1;
			} else if (Double.isNaN(d2)) {
				result = -1;
			} else {
				// With decs 2 the tolerance is 0.01, so 1.004 and 1.0 compare as 0.
				double tolerance = getDecimalValue(decs);
				double diff =  d1 - d2;
				if (Math.abs(diff) <= tolerance) {
					result = 0;
				} else if (diff > 0) {
					result = 1;
				} else if (diff < 0) {
					result = -1;
				}
			}
		}

		return result;
	}

	public static boolean equals(double d1, double d2) {
		return compare(d1, d2) == 0;
	}
	
	public static boolean isGreater(double d1, double d2) {
		return compare(d1, d2) > 0;
	}
	
	public static boolean isSmaller(double d1, double d2) {
		return compare(d1, d2) < 0;
	}

	public static double getDecimalValue(int decimalPoints) {
		// Cached by exponent: 2 maps to 0.01 and -3 to 1000.0.
		Double decimalValue = (Double) decimalValues.get(new Integer(decimalPoints));
		if (decimalValue == null) {
			decimalValue = new Double(Math.pow(10, -decimalPoints));
			decimalValues.put(new Integer(decimalPoints), decimalValue);
		}
		return decimalValue.doubleValue();
	}

	public static double roundHalfUp(double d, int digits) {
		// With digits 0, 1.5 gives 2 and -1.5 gives -1, so halves move toward positive infinity.
		double mult = getDecimalValue(-digits);
		return Math.floor(d * mult + 0.5) / mult;
	}
	
	public static double roundUp(double d, int digits) {
		double result;
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			result = d;
		} else {
			double mult = getDecimalValue(-digits);
			// The 1e-9 nudge lets a product such as 120.0000000001 round up to 120 instead of 121.
			result = Math.ceil(d*mult - 1e-09) / mult;
		}
		return result;
	}
	
	public static double roundDown(double d, int digits) {
		double result;
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			result = d;
		} else {
			double mult = getDecimalValue(-digits);
			// The upward nudge lets a product such as 119.9999999999 round down to 120 instead of
			// 119.
			result = Math.floor(d*mult + 1e-09) / mult;
		}
		return result;
	}
	
	
	public static double getDifference(double d1, double d2) {
		return d1-d2;
	}
	
	public static double getTolerance() {
		return TOLERANCE;
	}
}
