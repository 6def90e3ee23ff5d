package net.renroria.Okey.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class TextUtils {
    private static final String CONST_DOLAR = "$";
    public static final String EMPTY = "";
    private static String SHORT_NAME_DELIMITER = " ";

    /**
     * These shared symbols take the default locale and then force '.' for grouping and ',' for
     * decimals. Every call that passes a null locale uses them.
     */
    private static final DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.getDefault());
    static
    {
        decimalFormatSymbols.setGroupingSeparator('.');
        decimalFormatSymbols.setDecimalSeparator(',');
    }

    public static final DecimalFormat decimalFormatForPrice = new DecimalFormat("#,##0.00", decimalFormatSymbols);

    /**
     * This method formats a chips value which may need to show such scores like 1M.
     * @param chips
     * @return
     */
    public static String formatChipsWithDolarSymbol(final long chips) {
        return formatChipsWithDolarSymbol(chips, null);
    }

    /**
     * The locale only reaches the grouped branch for plain values. The "M" and "B" fractions
     * always use '.'.
     */
    public static String formatChipsWithDolarSymbol(final long chips, final Locale locale) {
        return CONST_DOLAR.concat(formatChips(chips, false, locale));
    }

    public static String formatChipsWithBillionAndDolarSymbol(final long chips) {
        return CONST_DOLAR.concat(formatChips(chips, true, null));
    }

    public static String formatChipsWithBillionAndDolarSymbol(final long chips, final Locale locale) {
        return CONST_DOLAR.concat(formatChips(chips, true, locale));
    }

    /**
     * This method formats chips value to show such scores like 1M
     * @param chips
     * @return
     */
    public static String formatChips(final long chips) {
        return formatChips(chips, false, null);
    }

    public static String formatChips(final long chips, final Locale locale) {
        return formatChips(chips, false, locale);
    }

    /**
     * This method formats chips value to show such scores like 1M
     * @param chips
     * @return
     */
    public static String formatChipsWithBillion(final long chips) {
        return formatChips(chips, true, null);
    }

    public static String formatChipsWithBillion(final long chips, final Locale locale) {
        return formatChips(chips, true, locale);
    }

    /**
     * This method formats chips value to show such scores like 1M
     * @param inputChips
     * @return
     */
    private static String formatChips(final long inputChips, final boolean billionFormatted, final Locale locale) {
        String outputValue;
        long decimalPart = 0;
        long chips = inputChips;
        boolean millionsFormatted = false;
        boolean billionFormat = false;
        if (chips == 0) {
            outputValue = "0";
        } else {
            if (billionFormatted && chips >= 1000000000) {
                // Keeps two truncated digits of the fraction. For example, 1,234,567,890 gives
                // decimalPart 23 and chips 1, shown as "1.23 B". Digits past the hundredths are
                // dropped, not rounded.
                decimalPart = (chips % 1000000000) / 10000000;
                chips = chips / 1000000000;
                billionFormat = true;
            } else if (chips >= 1000000) {
                // Uses the same two-digit truncation for millions: 1,999,999 gives "1.99 M", and
                // 1,050,000 gives decimalPart 5.
                decimalPart = (chips % 1000000) / 10000;
                chips = chips / 1000000;
                millionsFormatted = true;
            }
            // After scaling, this exceeds 1000 only past 1000 M or 1000 B. For example,
            // 2,500,000,000 becomes "2500 M" and its fraction is not shown. Unscaled values from
            // 1001 to 999,999 get grouped. Negative input skips every branch above and prints as
            // plain digits.
            if (chips > 1000) {
                if (millionsFormatted || billionFormat) {
                    outputValue = String.valueOf(chips);
                } else {
                    outputValue = formatChipsWithDot(chips, locale);
                }
            } else {
                if (decimalPart != 0) {
                    // Pads a one-digit part so that 5 hundredths read ".05" rather than ".5".
                    if (decimalPart < 10) {
                        outputValue = String.valueOf(chips) + ".0" + String.valueOf(decimalPart);
                    } else {
                        outputValue = String.valueOf(chips) + "." + String.valueOf(decimalPart);
                    }
                } else {
                    outputValue = String.valueOf(chips);
                }
            }
            if (millionsFormatted) {
                outputValue = outputValue + " M";
            } else if (billionFormat) {
                outputValue = outputValue + " B";
            }
        }
        return outputValue;
    }

    public static String formatChipsWithDotAndDollarSymbol(final long inputChips) {
        return CONST_DOLAR.concat(formatChipsWithDot(inputChips));
    }

    /**
     * Adds dot at thousands digits
     * @param inputChips
     * @return
     */
    public static String formatChipsWithDot(final long inputChips) {
        return formatChipsWithDot(inputChips, null);
    }

    public static String formatChipsWithDot(final long inputChips, final Locale locale) {
        DecimalFormatSymbols decimalFormatSymbols = TextUtils.decimalFormatSymbols;
        if (locale != null) {
            decimalFormatSymbols = new DecimalFormatSymbols(locale);
        }
        // Long input has no fraction, so the ".###" part never prints. With the default symbols,
        // 1234567 gives "1.234.567".
        return new DecimalFormat("#,###.###", decimalFormatSymbols).format(inputChips);
    }

    /**
     * Formats price with two fractional digit, uses a comma as a separator between the integer and fraction digits, and groups
     * the digits using a period as a separator.
     *
     * @param price the actual price, such as 12345678.12
     * @return formatted price string, such as 12.345.678,12
     */
    public static String formatItemPrice(final double price) {
        return decimalFormatForPrice.format(price);
    }

    /**
     * Formats price with two fractional digit, uses a comma as a separator between the integer and fraction digits, and groups
     * the digits using a period as a separator.
     *
     * @param price the actual price, such as 12345678.12f
     * @return formatted price string, such as 12.345.678,12
     */
    public static String formatItemPrice(final float price) {
        // The float is widened to double before formatting, so only about seven significant digits
        // survive. 12345678.12f is stored as 12345678 and prints as 12.345.678,00.
        return decimalFormatForPrice.format(price);
    }

    /**
     * Formats price with two fractional digit, uses a comma as a separator between the integer and fraction digits, and groups
     * the digits using a period as a separator.
     *
     * @param price the actual price, such as 12345678
     * @return formatted price string, such as 12.345.678,00
     */
    public static String formatItemPrice(final long price) {
        return decimalFormatForPrice.format(price);
    }

    /**
     * Returns the first token of the given full name. If this method
     * is called with null, then returns null. If the trimmed full name
     * has only one token, then returns the given full name unchanged.
     *
     * @param fullName full player name
     * @return the first token of the fullName
     */
    public static String getFirstName(String fullName) {
        String shortName;
        if (fullName == null) {
            shortName = null;
        } else {
            StringTokenizer tokenizer = new StringTokenizer(fullName.trim(), SHORT_NAME_DELIMITER);
            // With zero or one token, the input is returned untrimmed.
            if (tokenizer.countTokens() > 1) {
                shortName = tokenizer.nextToken();
            } else {
                shortName = fullName;
            }
        }
        return shortName;
    }

    /**
     * Shortens the given full name to the first name followed by the initial of the last name and a dot.
     *
     * @param fullName
     * @return
     */
    public static String getShortName(String fullName) {
        return getShortName(fullName, true);
    }

    /**
     * Shortens the given full name by introducing an abbreviation for the last name
     *
     * @param firstName
     * @param lastName
     * @return
     */
    public static String getShortName(String firstName, String lastName) {
        return getShortName(firstName, lastName, true);
    }

    /**
     * This method shortens the last name by reducing each of its parts to a character and a dot.
     * @param firstName
     * @param lastName
     * @return
     */
    public static String getShortNameWithMiddleNames(String firstName, String lastName) {
        return getShortName(firstName, lastName, false);
    }

    /**
     * This method shortens the last name by reducing each of its parts to a character and a dot.
     * @param fullName
     * @return
     */
    public static String getShortNameWithMiddleNames(String fullName) {
        return getShortName(fullName, false);
    }

    /**
     * Shortens the given full name
     *
     * @param fullName full name from which the abbreviation will be extracted from
     * @param ignoreMiddleNames removes the middle names if value is true
     * @return full name with removed middle names
     */
    public static String getShortName(String fullName, boolean ignoreMiddleNames) {
        String shortName;
        if (fullName == null) {
            shortName = null;
        } else {
            shortName = fullName.trim();
            // Splits at the first space only, and tabs do not count. "A B C" gives "A C." when
            // middle names are ignored and "A B. C." when they are kept.
            int firstSpace = shortName.indexOf(SHORT_NAME_DELIMITER);
            if (firstSpace != -1) {
                shortName = getShortName(shortName.substring(0, firstSpace),
                        shortName.substring(firstSpace + 1, shortName.length()), ignoreMiddleNames);
            }
        }
        return shortName;
    }

    /**
     * Shortens the given full name by reducing the parts of the last name into an abbreviation
     *
     * @param firstName
     * @param lastName
     * @param ignoreMiddleNames keeps only the abbreviation of the last part if value is true
     * @return
     */
    public static String getShortName(String firstName, String lastName, boolean ignoreMiddleNames) {
        String shortName = firstName;
        // With a null last name, the first name is returned as given, untrimmed.
        if (lastName != null) {
            if (firstName == null) {
                shortName = null;
            } else {
                shortName = firstName.trim();
            }
            StringTokenizer tokenizer = new StringTokenizer(lastName.trim(), SHORT_NAME_DELIMITER);
            // A blank last name has no tokens, so the trimmed first name comes back alone.
            if (tokenizer.countTokens() >= 1) {
                StringBuilder obfuscatedLastNames = new StringBuilder();
                String lastToken = null;
                while (tokenizer.hasMoreTokens()) {
                    lastToken = tokenizer.nextToken();
                    obfuscatedLastNames.append(lastToken.charAt(0));
                    obfuscatedLastNames.append('.');
                    if (tokenizer.hasMoreElements()) {
                        obfuscatedLastNames.append(SHORT_NAME_DELIMITER);
                    }
                }
                // A null or blank first name leaves only the initials, such as "C.".
                String firstPart = (isNullOrEmpty(shortName) ? "" : shortName + SHORT_NAME_DELIMITER);
                shortName = firstPart + (ignoreMiddleNames ? lastToken.charAt(0) + "." : obfuscatedLastNames
                        .toString());
            }
        }
        return shortName;
    }

    public static String getFullName(final String firstName, final String lastName) {
        String fullName = firstName;
        // An empty first name is not null, so it still gets the delimiter: "" and "B" give " B". A
        // null first name returns the last name as it is, which may be null.
        if (fullName != null) {
            if (!isNullOrEmpty(lastName)) {
                fullName += SHORT_NAME_DELIMITER + lastName;
            }
        } else {
            fullName = lastName;
        }
        return fullName;
    }

    public static String md5Hex(String original) {
        String result;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input can hash
            // differently across platforms. Null input throws.
            byte[] digest = md.digest(original.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; ++i) {
                // Setting bit 8 and cutting it off zero-pads each byte to two hex digits: 0x0A
                // becomes "10a", then "0a".
                sb.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1, 3));
            }
            result = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Returns the exception message instead of a hash. Every Java platform is required to
            // provide MD5, so this is not expected to run.
            result = e.getMessage();
        }
        return result;
    }

    public static String wrapText(String description, int maxNumberOfChars) {
        return wrapText(description, maxNumberOfChars, false);
    }

    public static String wrapText(String description, int maxNumberOfChars, boolean includeSpaces) {
        // A null description throws. Text at or under the limit is returned unchanged.
        if (description.length() > maxNumberOfChars) {
            StringBuilder sb = new StringBuilder();
            // Splitting on a single whitespace character turns runs of spaces into empty words.
            // Newlines in the input become spaces.
            String[] words = description.split("\\s");
            int counter = 0;
            for (int i = 0; i < words.length; i++) {
                String word = words[i];
                counter += word.length();
                sb.append(word);
                // A line breaks only after the word that reaches the limit, so lines can run past
                // maxNumberOfChars. Spaces count only when includeSpaces is set.
                if (counter >= maxNumberOfChars) {
                    if (i != (words.length - 1)) {
                        sb.append("\n");
                    }
                    counter = 0;
                } else {
                    sb.append(" ");
                    if (includeSpaces) {
                        counter += 1;
                    }
                }
            }
            description = sb.toString();
        }
        return description;
    }

    /**
     * Word wraps the given text and adds "..." to the end of the last line if the text goes out of screen
     * @param description
     * @param maxNumberOfChars
     * @param maxNumberOfRows
     * @return
     */
    public static String wrapTextAndTrimRow(String description, int maxNumberOfChars, int maxNumberOfRows) {
        if (description.length() > maxNumberOfChars) {
            StringBuilder sb = new StringBuilder();
            String[] words = description.split("\\s");
            int counter = 0;
            int rows = 1;
            for (int i = 0; i < words.length; i++) {
                String word = words[i];
                counter += word.length();
                // maxNumberOfChars must be at least 3, or substring throws. A too-long word is cut
                // and ends the text.
                if (word.length() >= maxNumberOfChars) {
                    String newWord = word.substring(0, maxNumberOfChars - 3);
                    sb.append(newWord).append("...");
                    break;
                } else {
                    sb.append(word).append(" ");

                    if (counter >= maxNumberOfChars) {
                        // The last allowed row ends here; "..." follows it only when words are cut.
                        if (rows == maxNumberOfRows) {
                            if (i < words.length - 1) {
                                sb.append("...");
                            }
                            break;
                        }
                        sb.append("\n");
                        counter = 0;
                        rows++;
                    }
                }
            }
            description = sb.toString();
        }
        return description;
    }

    public static String extractPrice(String price) {
        String extractedPrice = null;
        if (price != null) {
            // Blank input gives "", because split always returns at least one element. For
            // example, "12,99 X" gives "12,99".
            String[] parts = price.trim().split("\\s");
            if (parts.length > 0) {
                extractedPrice = parts[0];
            }
        }
        return extractedPrice;
    }

    public static boolean isNullOrEmpty(String text) {
        // Whitespace-only text also counts as empty.
        return text == null || EMPTY.equals(text.replaceAll("\\s", EMPTY));
    }

    public static StringBuilder reuseStringBuilder(StringBuilder sb) {
        // Empties the builder in place and returns the same instance. Its capacity is kept.
        sb.delete(0, sb.length());
        return sb;
    }

    /**
     * Pattern for email validation
     */
    private static final Pattern validEmailPattern = Pattern.compile("^.+@.+\\..+$");
    public static boolean isValidEmailAddress(final String email) {
        if (email == null) {
            return false;
        }
        return validEmailPattern.matcher(email).matches();
    }

    /**
     * Joins (concatenates) input list elements by using a delimiter string
     *
     * @param aInput  parts that needs to be joined by a string delimiter
     * @param aDelim  delimiter whose value is enabled only it is between parts, but not 
     *  before the first and last parts.
     * @return joined list of parts that are separated by the delimiter
     */
    public static String join(final List<String> aInput, final String aDelim) {
        String result = EMPTY;
        // A null list or null delimiter gives null. An empty list gives "".
        if (aInput != null && aDelim != null) {
            if (aInput.isEmpty()) {
                result = EMPTY;
            } else {
                int size = aInput.size();
                if (size == 1) {
                    result = aInput.get(0);
                } else {
                    // A null first element makes this constructor throw. Later nulls are appended
                    // as "null".
                    StringBuilder strBuffer = new StringBuilder(aInput.get(0));
                    for (int idx = 1; idx < size; ++idx) {
                        strBuffer.append(aDelim).append(aInput.get(idx));
                    }
                    result = strBuffer.toString();
                }
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Joins (concatenates) input array elements by using a delimiter string in the similar fashion 
     *  with join(final List<String>, final String)
     *
     * @param aInput  parts that needs to be joined by a string delimiter
     * @param aDelim  delimiter whose value is enabled only it is between parts, but not 
     *  before the first and last parts.
     * @return joined array of parts that are separated by the delimiter
     */
    public static String joinArray(final String[] aInput, final String aDelim) {
        String result = EMPTY;
        if (aInput != null && aDelim != null) {
            if (aInput.length == 0) {
                result = EMPTY;
            } else {
                int size = aInput.length;
                if (size == 1) {
                    result = aInput[0];
                } else {
                    StringBuilder strBuffer = new StringBuilder(aInput[0]);
                    for (int idx = 1; idx < size; ++idx) {
                        strBuffer.append(aDelim).append(aInput[idx]);
                    }
                    result = strBuffer.toString();
                }
            }
        } else {
            result = null;
        }
        return result;
    }

    public static final String replaceGooglePlusImageSize(final String currentImageUrl, final int newSize) {
        // Every "sz=<digits>" is replaced, e.g. "sz=50" with 128 becomes "sz=128". A null URL
        // gives "", not null.
        return (currentImageUrl == null) ? EMPTY : (currentImageUrl.replaceAll("sz=[0-9]+", "sz=" + newSize));
    }

    public static String formatSeconds(int remainingSecond) {
        if (remainingSecond < 0){
            remainingSecond = 0;
        }
        long seconds = remainingSecond % 60;
        long minutes = remainingSecond / 60 % 60;
        // Hours are not capped at 24: 90061 gives "25:01:01", while 125 gives "02:05".
        long hours = remainingSecond / 60 / 60;
        String remainingTimeText;
        if (hours == 0) {
            remainingTimeText = String.format("%02d:%02d", minutes, seconds);
        } else {
            remainingTimeText = String.format("%02d:%02d:%02d", hours,minutes,seconds);
        }
        return remainingTimeText;
    }

    /**
     * This method converts seconds to a readable time format like 3 years, 4 days, 15 hours and 33 seconds.
     *
     * @param remainingSecond {@link long} seconds to be converted
     * @param showDay whether the seconds should be translated to days
     * @param showHour whether the seconds should be translated to hours
     * @param showMinute whether the seconds should be translated to minutes
     * @param showSecond whether the seconds should be translated to seconds
     *
     * @return String human readable string
     */
    public static String prettifySeconds(long remainingSecond, boolean showDay, boolean showHour, boolean showMinute, boolean showSecond) {
        if (remainingSecond < 0){
            remainingSecond = 0;
        }
        // For example, 90061 with all flags on gives "1 day, 1 hour, 1 minute and 1 second". Zero,
        // or only hidden units, gives "".
        long seconds = remainingSecond % 60;
        long minutes = remainingSecond / 60 % 60;
        long hours = remainingSecond / 60 / 60 % 24;
        long days = remainingSecond / 60 / 60 / 24 % 365;
        long years = remainingSecond / 60 / 60 / 24 / 365;

        final String year = "year";
        final String day = "day";
        final String hour = "hour";
        final String minute = "minute";
        final String second = "second";

        List<String> times = new ArrayList<String>();
        // Years ignore the flags and appear whenever they are above zero. A year is counted as 365
        // days.
        if (years > 0) {
            times.add(getTimeAsPrettyString(years, year));
        }
        // Hidden units are not carried into smaller ones. With showHour false, 3661 gives "1
        // minute and 1 second".
        if (days > 0 && showDay) {
            times.add(getTimeAsPrettyString(days, day));
        }
        if (hours > 0 && showHour) {
            times.add(getTimeAsPrettyString(hours, hour));
        }
        if (minutes > 0 && showMinute) {
            times.add(getTimeAsPrettyString(minutes, minute));
        }
        if (seconds > 0 && showSecond) {
            times.add(getTimeAsPrettyString(seconds, second));
        }

        String s;

        // Only the last two parts are joined by " and ". The earlier parts are separated by
        // commas.
        if (times.size() > 1) {
            String lastOne = times.remove(times.size() - 1);
            String previousOnes = TextUtils.join(times, ", ");
            s = previousOnes + " and " + lastOne;
        } else {
            s = TextUtils.join(times, ", ");
        }

        return s;
    }

    private static String getTimeAsPrettyString(long times, String name) {
        StringBuilder builder = new StringBuilder();
        builder.append(times).append(" ").append(name);
        // The "s" is added only above 1. A zero never reaches here.
        if (times > 1) {
            builder.append("s");
        }
        return builder.toString();
    }
}
