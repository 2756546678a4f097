package com.db.tradingplus.server.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * String utilities.
 */
public class StringUtil
{
    public static final String LIST_DELIMITERS = ",;| ";
    
    // set the default time zone to be GMT
    static
    {
        // Runs once, when the class loads, and changes the default time zone for the whole JVM.
        // Any code that formats or parses with the default zone sees GMT after this class is
        // touched.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        // Also pins the shared DateUtil.DATE_FORMAT to GMT, so it does not keep the zone that was
        // default before the line above.
        DateUtil.DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    
    /**
     * Formats a double value with the given number of decimals.
     * Synchronized on the NumberFormat to make it thread safe.
     * @param value The double value to be formatted.
     * @param ndec The number of decimals in the output.
     * @return A string representation of the value.
     */
    public static String format(double value, int ndec)
    {
        String str = null;
        
        // The format instances in MathUtil.DECIMAL_FORMAT are shared, and NumberFormat keeps state
        // while formatting, so every use goes through this one lock. ndec must be a valid index
        // into that array, or this throws ArrayIndexOutOfBoundsException.
        synchronized (MathUtil.DECIMAL_FORMAT_LOCK)
        {
            str = MathUtil.DECIMAL_FORMAT[ndec].format(value);
        }
        return str;
    }
    
    /**
     * Returns true if the string can be formated to the GMT Date.
     * @param dateString the Date represented as a string.
     * @return boolean true if the string can be formated to the GMT Date.
     */
    public static boolean canFormatStringToGMT(String dateString)
    {
        // All supported time formats have length between 14 and 17,
        // day-month-year symbol at place 2 and ':' sign near the end.    
        
        if (((dateString.length() < 14) || (dateString.length() > 17))                  
                || ((dateString.charAt(2) != '-') && (dateString.charAt(2) != '/'))
                 || dateString.charAt(dateString.length() - 3) != ':')
                return false;
        
        
        return true;
    }
    
    /**
     * Parses the String representation of a Date in a specified
     * time zone.
     * @param dateString the String representation of a date.
     * @param timeZoneId the time zone identifier for adjustment.
     * @return the parsed Date.
     * @throws ParseException if it fails to parse the string.
     */
    public static Date formatStringToGMT(String dateString, String timeZoneId) throws ParseException
    {
        // Null or empty input yields null rather than a ParseException.
        if (dateString == null || dateString.equals("") || timeZoneId == null || timeZoneId.equals(""))
                return null;
        
        SimpleDateFormat format = null;
        boolean slash = false;
        boolean isDigit = false;
        
        // Characters 2 and 3 are read only for strings longer than 4. Shorter strings fall through
        // to the "dd-MMM-yy" pattern.
        if (dateString.length() > 4)
        {
            if (dateString.charAt(2) == '/')
            {
                slash = true;
            }
            // A digit at index 3 means the month is numeric ("12-02-06") rather than a name
            // ("06-Aug-03").
            if (Character.isDigit(dateString.charAt(3)))
            {
                // Format: 12-02-06 17:15 GMT.
                isDigit = true;
            }
        }
        
        // Get the first index of ':'.
        int index1 = dateString.indexOf(':');
        // Search for ':' again, starting at the first one.
        int index2 = dateString.indexOf(':', index1);
        
        if (index1 >= 0 && index2 > index1)
        {
            dateString = dateString.substring(0, index2 - 1);
        }
        // The pattern is chosen by separator ('/' or '-') and by numeric or named month. Locale.UK
        // fixes English month names. parse(String) stops once the pattern is matched, so trailing
        // text is ignored. For example, "23/01/02 11:08:06 GMT" parses as 11:08 and drops ":06
        // GMT".
        if (!slash && !isDigit)
        {
            // Format: 06-Aug-03 18:55 GMT
            format = new SimpleDateFormat("dd-MMM-yy HH:mm", Locale.UK);
        }
        else if (slash && isDigit)
        {
            // 23/01/02 11:08:06 GMT
            format = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.UK);
        }        
        else if (slash && !isDigit)
        {
            // 03/Aug/03 14:49 GMT
            format = new SimpleDateFormat("dd/MMM/yy HH:mm", Locale.UK);
        }
        else
        {
            // 12-02-06 17:15 GMT
            format = new SimpleDateFormat("dd-MM-yy HH:mm", Locale.UK);
        }
        
        // The text is read as a wall-clock time in timeZoneId. TimeZone.getTimeZone returns GMT
        // for an id it does not recognise.
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            
        return format.parse(dateString);
    }
    
    /**
     * Accepts "date,zone", for example "06-Aug-03 18:55, Europe/London". Without a comma the zone
     * is GMT.
     */
    public static Date formatStringToGMT(String dateString) throws ParseException
    {
        if (dateString == null || dateString.length() <= 0) return null;
        
        // Default timezone is GMT.
        String timeZone = "GMT";
        
        // StringTokenizer skips empty tokens. A string made only of commas therefore makes
        // nextToken throw NoSuchElementException.
        StringTokenizer tokenizer = new StringTokenizer(dateString, ",", false);
        dateString = tokenizer.nextToken();
        
        if (tokenizer.hasMoreTokens())
        {
            timeZone = tokenizer.nextToken();
        }
        // Trimmed so that a space after the comma still gives a valid zone id.
        timeZone = timeZone.trim();
        
        return formatStringToGMT(dateString, timeZone);
    }    
    
    /**
     * Formats an object dump to make it easy to read.
     * @param s the objectdump to format.
     * @return the formated objectdump.
     */
    public static String formatObjDump(String s)
    {
        StringBuffer output = new StringBuffer();
        
        // Only dumps that start with '[' are reformatted. Anything else is returned unchanged.
        if (!s.startsWith("["))
            return s;
        
        // Any failure while formatting returns s. Once the stripping pass has finished, s holds
        // the stripped text rather than the input.
        try
        {
            // Remove TypeName(extended...) parts
            StringBuffer line = new StringBuffer(s);
            int begin = -1;
            String keyword = ") extends [";
            
            // Each pass overwrites the character at begin, which breaks this keyword match, so the
            // loop moves on to the next occurrence.
            while ( (begin = line.toString().indexOf(keyword)) != -1)
            {
                // Depth starts at 1 for the '[' that ends the keyword. The scan stops at the
                // matching ']'.
                int open = 1;
                int i = begin + keyword.length();
                do
                {
                    char c = line.charAt(i);
                    if (c == '[') open++;
                    if (c == ']') open--;
                    i++;
                } while (open != 0 && i < s.length()-1);
                
                if (line.charAt(i) != ']')
                    return s;
                // '\0' marks a character for removal, so indices do not shift during the scan. The
                // wrapping pass below skips these markers.
                line.setCharAt(i,'\0');
                for (i = 0; i < s.length() - 1; )
                {
                    if (s.charAt(begin + i) == '(')
                        break;
                    i++;
                    line.setCharAt(begin + i, '\0');
                }
                
                // If last thing was reference to a field or vector/array/list index
                if (line.charAt(begin-1) != '(')
                    line.setCharAt(begin, ',');
                else      
                    line.setCharAt(begin,'\0');
            }
            s = line.toString();
                
           // Wrap lines at "," and "(". 
            int indentation = 0;
            int i = 0;
            boolean wrap = false;
            
            // Breaks the line after every ',', '(' and ')'. The newline and indent (three spaces
            // per open '(') are written before the next character, and its leading spaces are
            // dropped.
            while (i < s.length())
            {
                char c = s.charAt(i);
                if (wrap)
                {
                    output.append("\n");
                    for (int index = 0; index < indentation; index++)
                    {
                            output.append("   ");
                    }
                    // Eat leading spaces
                    while (s.charAt(i)  == ' ' && i < s.length() - 1)
                    {
                            i++;
                    }
                }
                c = s.charAt(i);
                wrap = false;
                if (c == ',') wrap = true;
                else if (c == '(')
                {
                    wrap = true;
                    indentation++;
                }
                else if (c == ')')
                {
                    wrap = true;
                    indentation--;
                }
                // An empty "()" stays on one line and undoes the indent that the '(' just added.
                if (c == '(' && i+1 < s.length()-1 && s.charAt(i+1) == ')')
                {
                    output.append("()");
                    wrap = false;
                    indentation--;
                    i += 2;
                }
                else if (c == '\0')
                {
                    i++;
                }
                else
                {
                    output.append(c);
                    i++;
                }
            }
            return output.toString();
        }
        catch (Exception e)
        {
            return s;
        }
    }
    
    /**
     * Format an underneath array data into a string, it calls toString method
     * of every element of the array defined by underneath object<code>[]</code>
     * @param data   the array of objects.
     * @return       The string value of an array data
     */
    public static String arrayToString(Object[] data)
    {
        // For example, {"a", null} gives "[Array(a, null)]", and a null array gives "[Array()]".
        StringBuffer buf = new StringBuffer("[Array(");
        
        if (data != null)
        {
            for (int i = 0; i < data.length; i++)
            {
                // add a comma prefix to arguments, and skip the first
                if (i > 0) buf.append(", ");
                Object argument = data[i];
                buf.append(argument != null ? argument : "null");
            }
        }
        
        buf.append(")]");
        
        return buf.toString();
    }
    
    public static String generateRandomString(int stringLength)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < stringLength; i++) {
            // Produces only the letters 'A' to 'Z'; 65 is 'A'. A length of zero or less gives "".
            int r = (int)(Math.random()*26);
            sb.append((char)(r+65));
        }
        return sb.toString();
    }
    
    public static String[] parseToStringArray(String url, String delimiters) {
        StringTokenizer urlTokensEnum = new StringTokenizer(url, delimiters);
        // countTokens uses the same delimiters as the loop, so the array is filled exactly. Empty
        // tokens between adjacent delimiters are dropped.
        String[] urlTokens = new String[urlTokensEnum.countTokens()];
        int index = 0;
        while (urlTokensEnum.hasMoreElements()) {
            urlTokens[index] = (String)urlTokensEnum.nextElement();
            index++;
        }
        
        return urlTokens;
    }
    
    /**
     * Returns a list of Strings, parsed from the string separated by any of LIST_DELIMITERS.
     *  
     * @param str
     * @return list of valid lines
     */
    public static List getList(final String str)
    {
        final List list = new ArrayList();
        // Space is one of the delimiters, so "a, b" gives [a, b] with no empty entries.
        // getStringArray handles null before it calls this.
        final StringTokenizer tokenizer = new StringTokenizer(str, StringUtil.LIST_DELIMITERS);
        while (tokenizer.hasMoreTokens())
        {
            list.add(tokenizer.nextToken());
        }
        return list;
    }

    /**
     * Returns a String[], parsed from the string separated by any of LIST_DELIMITERS.
     *  
     * @param str
     * @return array of valid Strings
     */
    public static String[] getStringArray(final String str)
    {
        if (str == null)
        {
            return new String[0];
        }
        
        return (String[]) getList(str).toArray(new String[0]);
    }
    
    /** Given a boolean will return Y, or N, or D for null. */
    public static String booleanToYesNoString(final Boolean bln)
    {
        if (bln == null)
        {
            return "D";
        }
        
        return bln.booleanValue() ? "Y" : "N";
    }

    /** Parses a Y or N and returns the corresponding Boolean (or null if the input is null, "" or "D"). */
    public static Boolean yesNoStringToBoolean(final String str)
    {
        if ((str == null) || (str.equals("")) || (str.equals("D")))
        {
            return null;
        }
        else if (str.equals("Y"))
        {
            return Boolean.TRUE;
        }
        else if (str.equals("N"))
        {
            return Boolean.FALSE;
        }
        else
        {
            // Only exact "Y", "N", "D" or "" are accepted. For example, "y" or "Yes" throws.
            throw new IllegalArgumentException("Couldn't parse " + str + " as a Boolean.");
        }
    }

}
