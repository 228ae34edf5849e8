/*
 * Encodes name=value pairs into a semicolon-terminated string and parses them back.
 * buildCookieHeader doubles each ';' in a value through normalizeSemicolons. parseNextPair undoes
 * that, reading ';;' as a literal ';' and a single ';' as the end of a pair. A CookieParseState
 * carries the read position across repeated calls.
 */
package app.util;

public abstract class CookieUtils {

  public static String buildCookieHeader(String oldText, String name, String value) {
    StringBuilder sb = new StringBuilder();
    if(oldText != null) sb.append(oldText);
    // A null value writes "name=;", which parses back as an empty value.
    sb.append(name); sb.append('='); if(value != null) sb.append(normalizeSemicolons(value));
    sb.append(';');
    return sb.toString();
  }

  /**
   * Example: "a;b" becomes "a;;b" and "a;" becomes "a;;"; input without ';' is returned unchanged.
   */
  public static String normalizeSemicolons(String input) {

    int pos0 = input.indexOf(';');
    if(pos0 == -1) return input;

    StringBuilder sb = new StringBuilder();

    int pos1 = pos0 + 1;
    sb.append(input.substring(0, pos1)); sb.append(';');

    while(pos1 < input.length()) {

      pos0 = input.indexOf(';', pos1);
      if(pos0 == -1) {
        sb.append(input.substring(pos1));
        break;
      }

      ++pos0;
      sb.append(input.substring(pos1, pos0)); sb.append(';');

      pos1 = pos0;
    }

    return sb.toString();
  }

  public static final class CookieParseState {

    /**
     * Index where the next parse starts; the default 0 means the start of the input, and each
     * successful call moves it past the pair it read.
     */
    public int position;

    public String name;

    public String value;

  }

  public static boolean parseNextPair(String input, CookieParseState state) {

    int length = input.length();
    if(state.position >= length) return false;

    int pos0 = input.indexOf('=', state.position);
    // With no '=' left, the position jumps to the end, so later calls also return false.
    if(pos0 == -1) {
      state.position = length;
      return false;
    }
    state.name = input.substring(state.position, pos0);

    int pos1 = pos0 + 1;
    StringBuilder sb = new StringBuilder();

    while(pos1 < length) {
      pos0 = input.indexOf(';', pos1);
      if(pos0 == -1) {
        sb.append(input.substring(pos1));
        pos1 = length;
        break;
      }
      // Trace: "k=a;;b;x=1" from 0 yields name "k", value "a;b" and position 7, then name "x" and
      // value "1"; a ';' as the last character simply ends the value.
      if(pos0 + 1 < length && input.charAt(pos0 + 1) == ';') {
        sb.append(input.substring(pos1, pos0 + 1));
        pos1 = pos0 + 2;
      } else {
        sb.append(input.substring(pos1, pos0));
        pos1 = pos0 + 1;
        break;
      }
    }
    state.value = sb.toString();
    state.position = pos1;
    return true;
  }

}
