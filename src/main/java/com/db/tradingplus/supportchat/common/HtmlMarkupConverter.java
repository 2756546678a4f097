/*
 * Turns plain text into HTML by replacing <, >, &, " and line breaks with entities or <br>, and by
 * wrapping URLs in anchor tags. The first call to convertTextToHtml runs init, which builds the
 * lookup map and two regex patterns. convertTextToHtml then scans for URLs and passes each stretch
 * of text between them through convertHtmlMarkup. Each URL is escaped the same way and written
 * twice, once as the href and once as the link text.
 */
package com.db.tradingplus.supportchat.common;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlMarkupConverter {

  /**
   * Parallel to htmlMatches: index i here maps to index i there, so both arrays must keep the same
   * length and order.
   */
  private static final String[] textMatches = {"<", ">", "&", "\"", "\n"};
  private static final String[] htmlMatches = {"&lt;", "&gt;", "&amp;", "&quot;", "<br>"};
  private static Map htmlMatchesByTextMatches;
  private static Pattern htmlMarkupPattern;
  private static Pattern urlPattern;
  /**
   * Volatile and assigned last in init, so a caller that reads true also sees the map and both
   * patterns assigned.
   */
  private static volatile boolean inited = false;


  private static void init() {
    htmlMatchesByTextMatches = new HashMap();
    String patternString = "";
    for (int i = 0; i < textMatches.length; i++) {
      htmlMatchesByTextMatches.put(textMatches[i], htmlMatches[i]);
      if (i > 0) {
        patternString = patternString + "|";
      }
      // Each character goes into the regex unescaped; this works only because none of these five
      // is a regex metacharacter.
      patternString = patternString + "(" + textMatches[i] + ")";
    }
    // (<)|(>)|(&)|(")|(line break)
    htmlMarkupPattern = Pattern.compile(patternString);

    // a URL starts the text or follows whitespace; group 1 holds the URL itself
    final String protocol = "(?:(?:ht|f)tp(?:s?)\\:\\/\\/)";
    final String host = "(?:[a-zA-Z]{1}(?:[\\w\\-]+\\.))+";
    // The tail runs up to the next whitespace, non-breaking space or '$'.
    final String tail = "(?:[^\\s\\u00A0$])*";
    final String url = "(?:^|[\\s\\xA0]+)(" + protocol + host + tail + ")";

    urlPattern = Pattern.compile(url);
    inited = true;
  }


  private static void convertHtmlMarkup(String string, StringBuffer out) {

    Matcher htmlMarkupMatcher = htmlMarkupPattern.matcher(string);
    int lastEnd = 0;
    while (htmlMarkupMatcher.find()) {
      // For "a<b", the match starts at 1, so "a" is copied, then "&lt;" is appended, lastEnd
      // becomes 2, and the final append adds "b".
      if (htmlMarkupMatcher.start() > lastEnd) {
        out.append(string.substring(lastEnd, htmlMarkupMatcher.start()));
      }
      lastEnd = htmlMarkupMatcher.end();
      out.append((String)htmlMatchesByTextMatches.get(htmlMarkupMatcher.group()));
    }
    out.append(string.substring(lastEnd));
  }


  public static String convertTextToHtml(String string) {

    if (!inited) {
      init();
    }

    StringBuffer out = new StringBuffer();
    Matcher urlMatcher = urlPattern.matcher(string);
    int lastEnd = 0;
    while (urlMatcher.find()) {
      // Uses group 1's start so that the leading whitespace consumed by the match stays in the
      // plain-text part and is escaped with it.
      if (urlMatcher.start(1) > lastEnd) {
        convertHtmlMarkup(string.substring(lastEnd, urlMatcher.start(1)), out);
      }
      lastEnd = urlMatcher.end(1);
      out.append("<a href=\"");
      convertHtmlMarkup(urlMatcher.group(1), out);
      out.append("\">");
      convertHtmlMarkup(urlMatcher.group(1), out);
      out.append("</a>");
    }
    convertHtmlMarkup(string.substring(lastEnd), out);
    return out.toString();
  }


  private HtmlMarkupConverter() {
  }

}
