/*
 * Provides static text helpers: compact chip amounts with K, M or B suffixes, prices with fixed
 * separators, shortened names, MD5 hex digests, word wrapping, joining and readable time spans.
 * Chip amounts come in through the public formatChips overloads or the reusable Chips builder, and
 * all of them reach one private formatChips routine. That routine hands large amounts without a
 * suffix to formatChipsWithDot. The shared decimalFormatSymbols is set up in the static block with
 * '.' for grouping and ',' for decimals. Price formatting uses it, and so do chip formatting and
 * formatChipsWithDot whenever no locale is given. The name helpers all end in the three-argument
 * getShortName, and prettifySeconds builds its result with join.
 */
package net.renroria.Okey.net;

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

    public static final String EMPTY = "";
    /**
     * The single space used both to split names apart and to join name parts back together.
     */
    private static String SHORT_NAME_DELIMITER = " ";
    private static final String CONST_DOLAR = "$";
    /**
     * Starts from the default locale's symbols, and the static block then replaces its grouping
     * and decimal separators.
     */
    private static final DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.getDefault());
    public static final DecimalFormat decimalFormatForPrice;


    private static final Pattern validEmailPattern = Pattern.compile("^.+@.+\\..+$");
    
    static {
        // The symbols must be changed before the price format is built, so that
        // decimalFormatForPrice uses '.' and ','.
        decimalFormatSymbols.setGroupingSeparator('.');

        /*
        Keep in mind: since we are using '.' for grouping separator,
        We have to set the decimal separator explicitly,
        otherwise decimal format may use '.' for both grouping separator and decimal separator
        */
        decimalFormatSymbols.setDecimalSeparator(',');
        // Values with more than two decimals are rounded with DecimalFormat's default half-even
        // mode.
        decimalFormatForPrice = new DecimalFormat("#,##0.00", decimalFormatSymbols);
    }

    // -------------------- chips formatting builder

    private static final Chips CHIPS_FORMATTER = new Chips().reset();

    /**
     * Each call resets and reuses the one shared CHIPS_FORMATTER, so a builder you got earlier
     * changes when chips() is called again; read value() before the next call.
     */
    public static Chips chips(long chips) {
        return CHIPS_FORMATTER.reset().chips(chips);
    }

    /**
     * Every flag starts false and the locale starts null, which means the class-wide symbols are
     * used; value() passes them all to the private formatChips.
     */
    public static class Chips {
        private long chips;
        private boolean withDollarSign;
        private boolean withBillion;
        private boolean withMillion;
        private boolean withThousand;
        private Locale locale;
        private boolean trimZeros;

        private Chips() {}

        public Chips chips(long chips) {
            this.chips = chips;
            return this;
        }

        public Chips withDollarSign() {
            withDollarSign = true;
            return this;
        }

        public Chips withBillion() {
            withBillion = true;
            return this;
        }

        public Chips withMillion() {
            withMillion = true;
            return this;
        }

        public Chips withThousand() {
            withThousand = true;
            return this;
        }

        public Chips locale(Locale locale) {
            this.locale = locale;
            return this;
        }

        public Chips trimZeros() {
            this.trimZeros = true;
            return this;
        }

        /**
         * The million flag is off by default here, unlike the formatChips overloads. So
         * chips(2500000).value() gives "2.500.000", while adding withMillion() gives fractional
         * 500000/10000 = 50 and the result "2.50 M".
         */
        public String value() {
            String result = formatChips(chips, withBillion, withMillion, withThousand, trimZeros, locale);
            if (withDollarSign) {
                result = CONST_DOLAR.concat(result);
            }
            return result;
        }

        /**
         * Clears every field, so no flag or locale from an earlier chain carries over into the
         * next one.
         */
        Chips reset() {
            chips = 0;
            withDollarSign = false;
            withBillion = false;
            withMillion = false;
            withThousand = false;
            locale = null;
            trimZeros = false;
            return this;
        }
    }

    // ---------------- chips formatting

    public static String formatChipsWithDolarSymbol(long chips) {
        return formatChipsWithDolarSymbol(chips, null);
    }

    public static String formatChipsWithDolarSymbol(long chips, Locale locale) {
        // Only the million unit is on here. So 3,000,000,000 becomes 3000 with an M, printed
        // without grouping as "$3000 M".
        return CONST_DOLAR.concat(formatChips(chips, false, true, false, false, locale));
    }

    public static String formatChipsWithBillionAndDolarSymbol(long chips) {
        // With billion on, 3,000,000,000 gives "$3 B", and amounts below a billion fall back to
        // millions.
        return CONST_DOLAR.concat(formatChips(chips, true, true, false, false, null));
    }

    public static String formatChipsWithBillionAndDolarSymbol(long chips, Locale locale) {
        return CONST_DOLAR.concat(formatChips(chips, true, true, false, false, locale));
    }

    public static String formatChips(long chips) {
        return formatChips(chips, false, true, false, false, null);
    }

    public static String formatChips(long chips, Locale locale) {
        return formatChips(chips, false, true, false, false,locale);
    }

    public static String formatChipsWithBillion(long chips) {
        return formatChips(chips, true, true, false, false, null);
    }

    public static String formatChipsWithBillion(long chips, Locale locale) {
        return formatChips(chips, true, true, false, false, locale);
    }

    /**
     * Chooses at most one unit, checking the largest first, and needs both its flag and an amount
     * of at least that unit. Negative amounts never reach a threshold, so -5000 comes back as
     * plain "-5000".
     */
    private static String formatChips(long chips, boolean withBillion, boolean withMillion, boolean withThousands, boolean trimZeros, Locale locale) {
        String result;
        // Zero returns "0" with no suffix, whatever the flags say.
        if (chips == 0) {
            result = "0";
        } else {
            boolean isThousand = false;
            boolean isMillion = false;
            boolean isBillion = false;
            long fractional = 0;
            // A divisor of 100 keeps two digits after the unit.
            long fractionalDivisor = (long) Math.pow(10, 2);
            final int billion = 1000000000;
            final int million = 1000000;
            final int thousand = 1000;

            // For example, 1,234,567,890 gives a remainder of 234,567,890, which divided by
            // 10,000,000 is 23. The whole part is 1, so the result is "1.23 B" with the class
            // symbols.
            if (withBillion && chips >= billion) {
                long t = chips % billion;
                fractional = t / (billion / fractionalDivisor);
                chips /= billion;
                isBillion = true;
            } else if (withMillion && chips >= million) {
                long t = chips % million;
                // Integer division cuts the digits off rather than rounding, so 1,999,999 gives
                // 999,999 / 10,000 = 99 and the result "1.99 M".
                fractional = t / (million / fractionalDivisor);
                chips /= million;
                isMillion = true;
            } else if (withThousands && chips >= thousand) {
                long t = chips % thousand;
                fractional = t / (thousand / fractionalDivisor);
                chips /= thousand;
                isThousand = true;
            }

            // A scaled value that is still 1000 or more is printed as plain digits with no
            // grouping. An unscaled amount of 1000 or more goes to formatChipsWithDot instead.
            if (chips >= thousand) {
                if (isMillion || isBillion || isThousand) {
                    result = String.valueOf(chips);
                } else {
                    result = formatChipsWithDot(chips, locale);
                }
            } else if (fractional != 0) {
                // The character between the whole and fractional parts is the grouping separator
                // of the class symbols or of the given locale.
                final char groupingSeparator;
                if (locale == null) {
                    groupingSeparator = decimalFormatSymbols.getGroupingSeparator();
                } else {
                    groupingSeparator = new DecimalFormatSymbols(locale).getGroupingSeparator();
                }
                // A one-digit fraction is padded, so 1,050,000 with millions gives fractional 5
                // and "1.05 M".
                if (fractional < 10) {
                    result = String.valueOf(chips) + groupingSeparator + "0" + String.valueOf(fractional);
                } else {
                    // Only a two-digit fraction ending in zero is trimmed, so 50 becomes 5 and
                    // gives "2.5 M".
                    if ((fractional % 10 == 0) && trimZeros) {
                        fractional /= 10;
                    }
                    result = String.valueOf(chips) + groupingSeparator + String.valueOf(fractional);
                }
            } else {
                // Covers unscaled amounts below 1000 and exact multiples of the unit, such as
                // 2,000,000 becoming "2 M".
                result = String.valueOf(chips);
            }

            // The suffix is added after a space, and only for the unit that was chosen.
            if (isThousand) {
                result = result + " K";
            } else if (isMillion) {
                result = result + " M";
            } else if (isBillion) {
                result = result + " B";
            }

        }
        return result;
    }

    public static String formatChipsWithDotAndDollarSymbol(long chips) {
        return CONST_DOLAR.concat(formatChipsWithDot(chips));
    }

    public static String formatChipsWithDot(long chips) {
        return formatChipsWithDot(chips, null);
    }

    /**
     * With the class symbols, 1234567 becomes "1.234.567"; with Locale.US it becomes "1,234,567".
     * A long has no fraction, so no decimal part appears.
     */
    public static String formatChipsWithDot(long chips, Locale locale) {
        DecimalFormatSymbols dfs = decimalFormatSymbols;
        if (locale != null) {
            dfs = new DecimalFormatSymbols(locale);
        }
        // A new DecimalFormat is built on every call, using whichever symbols were chosen above.
        return new DecimalFormat("#,###.###", dfs).format(chips);
    }

    /**
    * Use this method to format a given price with two decimal places,
    * using '.' as grouping separator and ',' as decimal separator
    * e.g., 6.99 => 6,99
    * e.g., 1000 => 1.000,00
    * Important: Long values will be handled as integer values (no decimal places),
    * e.g., 7 will be formatted to 7,00
    *
    * @param price A price value like 4.99, 7, 30, 100
    */
    public static String formatItemPrice(double price) {
        return decimalFormatForPrice.format(price);
    }

    /**
    * Same like {@link #formatItemPrice(double)}
    */
    public static String formatItemPrice(float price) {
        return decimalFormatForPrice.format(price);
    }

    /**
    * Same like {@link #formatItemPrice(double)}
    */
    public static String formatItemPrice(long price) {
        return decimalFormatForPrice.format(price);
    }

    /**
     * If a trimmed name has more than one space-separated token, the first token is returned, so
     * "First Last" gives "First". Otherwise the original string comes back untrimmed.
     */
    public static String getFirstName(String fullName) {
        if (fullName == null) {
            return null;
        }

        StringTokenizer tokenizer = new StringTokenizer(fullName.trim(), SHORT_NAME_DELIMITER);
        if (tokenizer.countTokens() > 1) {
            return tokenizer.nextToken();
        } else {
            return fullName;
        }

    }

    public static String getShortName(String fullName) {
        return getShortName(fullName, true);
    }

    public static String getShortName(String firstName, String lastName) {
        return getShortName(firstName, lastName, true);
    }

    public static String getShortNameWithMiddleNames(String firstName, String lastName) {
        return getShortName(firstName, lastName, false);
    }

    public static String getShortNameWithMiddleNames(String fullName) {
        return getShortName(fullName, false);
    }

    /**
    * Returns a short name that includes the first name and the first letter of the last name for a given full name,
    * optionally ignoring middle names
    *
    * @param fullName Full name that includes first, middle and last names
    * @param ignoreMiddleNames Whether only the last of the remaining names is abbreviated
    */
    public static String getShortName(String fullName, boolean ignoreMiddleNames) {
        // Splits at the first space after trimming and passes the rest on as the last name. So
        // "First Middle Last" gives "First L." when middle names are ignored and "First M. L."
        // when they are not. A name with no space is returned trimmed.
        if (fullName == null) {
            return null;
        }

        fullName = fullName.trim();
        int firstSpace = fullName.indexOf(SHORT_NAME_DELIMITER);
        if (firstSpace != -1) {
            // Parse some sort of first+last name combination.
            String firstName = fullName.substring(0, firstSpace);
            String lastName = fullName.substring(firstSpace + 1, fullName.length());
            return getShortName(firstName, lastName, ignoreMiddleNames);
        }

        return fullName;
    }

    /**
     * Returns a short name that includes the first name and the first letter of the last name for a given firstName + lastName combination
     *
     * @param firstName First name
     * @param lastName Last name
     */
    public static String getShortName(String firstName, String lastName, boolean ignoreMiddleNames) {
        // A null last name returns firstName as given, without trimming.
        if (lastName == null) {
            // No last name available, just return first name
            return firstName;
        }
        // A null first name stays null, and the isNullOrEmpty check below turns it into an empty
        // prefix.
        if (firstName == null) {
            firstName = null;
        } else {
            firstName = firstName.trim();
        }

        lastName = lastName.trim();
        StringBuilder obfuscatedLastNames = new StringBuilder();
        // The tokenizer skips repeated spaces. A blank last name gives no tokens, so the trimmed
        // firstName, which may be null, is returned.
        StringTokenizer tokenizer = new StringTokenizer(lastName, SHORT_NAME_DELIMITER);
        if (tokenizer.countTokens() >= 1) {
            // Parse last name

            String lastToken = null;
            while (tokenizer.hasMoreTokens()) {
                lastToken = tokenizer.nextToken();
                // Each token adds its first character and a dot, with one space between the
                // initials.
                obfuscatedLastNames
                        .append(lastToken.charAt(0))
                        .append('.');

                if (tokenizer.hasMoreElements()) {
                    obfuscatedLastNames.append(SHORT_NAME_DELIMITER);
                }
            }

            // A null or whitespace-only first name adds no leading space, so a null first name
            // with the last name "Last" gives "L.".
            String firstPart = isNullOrEmpty(firstName) ? EMPTY : firstName + SHORT_NAME_DELIMITER;
            // When middle names are ignored, only the initial of the final token is kept, so the
            // last name "Middle Last" becomes "L.".
            firstName = firstPart + (ignoreMiddleNames ? (lastToken.charAt(0) + ".") : obfuscatedLastNames.toString());
        }
        return firstName;
    }

    /**
    * Combines the given first and last names into a proper full name ("First Last")
    */
    public static String getFullName(String firstName, String lastName) {
        // A null first name returns lastName as it is, which may be null. A blank last name leaves
        // firstName unchanged, and neither part is trimmed.
        if (firstName == null) {
            firstName = lastName;
        } else {
            if (!isNullOrEmpty(lastName)) {
                firstName += SHORT_NAME_DELIMITER + lastName;
            }
        }
        return firstName;
    }

    public static String md5Hex(String original) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform's default charset, so the digest of non-ASCII text
            // depends on that charset. A null input throws a NullPointerException.
            byte[] array = md.digest(original.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing with 0x100 always gives three hex digits and substring(1, 3) keeps the
                // low two, so the byte 0x0a becomes "0a" and the result always has 32 characters.
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is not available, the exception message is returned in place of a digest.
            return e.getMessage();
        }
    }

    public static String wrapText(String text, int maxNumberOfChars) {
        return wrapText(text, maxNumberOfChars, false);
    }

    /**
     * The text is split on single whitespace characters, so line breaks are dropped and double
     * spaces leave empty words. A new line starts once the running count reaches the limit, and
     * words longer than the limit are not split. For example, "aaa bbb ccc" with a limit of 5
     * counts 3 and then 6, giving "aaa bbb\nccc " with a trailing space.
     */
    public static String wrapText(String text, int maxNumberOfChars, boolean includeSpaces) {
        if (text.length() > maxNumberOfChars) {
            StringBuilder sb = new StringBuilder();
            String[] words = text.split("\\s");
            int counter = 0;
            for (int i = 0; i < words.length; i++) {
                String word = words[i];
                counter += word.length();
                sb.append(word);
                if (counter >= maxNumberOfChars) {
                    if (i != words.length - 1) {
                        sb.append("\n");
                    }
                    counter = 0;
                } else {
                    sb.append(" ");
                    if(includeSpaces){
                        // Only when includeSpaces is true does each space count toward the row
                        // length.
                        counter++;
                    }
                }
            }
            return sb.toString();
        }

        return text;
    }

    /**
     * Like wrapText, but every word is followed by a space, row counting starts at 1, and output
     * stops at maxNumberOfRows. For example, "aa bb cc dd" with a limit of 4 and 1 row counts 2
     * and then 4, and since words remain it gives "aa bb ...".
     */
    public static String wrapTextAndTrimRow(String text, int maxNumberOfChars, int maxNumberOfRows) {
        if (text.length() > maxNumberOfChars) {
            StringBuilder sb = new StringBuilder();
            String[] words = text.split("\\s");
            int counter = 0;
            int rows = 1;

            for (int i = 0; i < words.length; i++) {
                String word = words[i];
                counter += word.length();

                // A word that alone fills a row is cut to maxNumberOfChars - 3 characters plus
                // "..." and ends the output, so substring needs maxNumberOfChars of at least 3.
                if (word.length() >= maxNumberOfChars) {
                    String newWord = word.substring(0, (maxNumberOfChars - 3));
                    sb.append(newWord).append("...");
                    break;
                }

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
            return sb.toString();
        }
        return text;

    }

    /**
     * Returns the first whitespace-separated token of the trimmed string, so "12,99 EUR" gives
     * "12,99". Null input gives null and an empty string gives an empty string.
     */
    public static String extractPrice(String priceString) {

        String extractedPrice = null;

        if (priceString != null) {
            String[] tmp = priceString.trim().split("\\s");

            if (tmp.length > 0) {
                extractedPrice = tmp[0];
            }
        }

        return extractedPrice;

    }

    public static boolean isNullOrEmpty(String value) {
        // All whitespace is removed before the comparison, so strings like "  \t" count as empty.
        return (value == null || EMPTY.equals(value.replaceAll("\\s", "")));
    }

    public static StringBuilder reuseStringBuilder(StringBuilder sb) {
        // Clears the builder in place and returns the same instance for reuse.
        sb.delete(0, sb.length());
        return sb;
    }

    /**
    * Checks if given data is a valid email address
    * Note that, this is simplified version of checking a valid email address
    */
    public static boolean isValidEmailAddress(final String email) {
        return email == null ? false : validEmailPattern.matcher(email).matches();
    }

    /**
    * Joins given items into string with specified delimiter, one by one
    *
    * @param list  List of strings
    * @param delim Delimiter that separates given items in the (joined) result
    */
    public static String join(List<String> list, String delim) {
        final String s;
        // A null list or delimiter gives null, an empty list gives "", and a single item is
        // returned as it is. For example, ["a", "b", "c"] with ", " gives "a, b, c".
        if (list == null || delim == null) {
            s = null;
        } else if (list.isEmpty()) {
            s = EMPTY;
        } else {
            int size = list.size();
            if (size == 1) { // if there is only one item in the list, don't use string builder
                s = list.get(0);
            } else { // if there is more than one item, delim them with the given delimiter
                StringBuilder sb = new StringBuilder(list.get(0));
                for (int i = 1; i < size; i++) {
                    sb.append(delim)
                            .append(list.get(i));
                }
                s = sb.toString();
            }
        }
        return s;
    }

    /**
    * Joins given items into string with specified delimiter, one by one
    *
    * @param array  Array of strings
    * @param delim Delimiter that separates given items in the (joined) result
    */
    public static String joinArray(String[] array, String delim) {
        final String s;
        // Follows the same null, empty and single-item rules as join, applied to an array.
        if (array == null || delim == null) {
            s = null;
        } else if (array.length == 0) {
            s = EMPTY;
        } else {
            int size = array.length;
            if (size == 1) { // if there is only one item in the list, don't use string builder
                s = array[0];
            } else { // if there is more than one item, delim them with the given delimiter
                StringBuilder sb = new StringBuilder(array[0]);
                for (int i = 1; i < size; i++) {
                    sb.append(delim)
                            .append(array[i]);
                }
                s = sb.toString();
            }
        }
        return s;
    }

    public final static String replaceGooglePlusImageSize(String originalUrl, int newSize) {
        // Null gives "". Every "sz=" followed by digits is replaced, so "...?sz=50" with 200
        // becomes "...?sz=200", and a URL without it comes back unchanged.
        if (originalUrl == null) {
            return "";
        }
        return originalUrl.replaceAll("sz=[0-9]+", "sz=" + newSize);
    }
    
    public static String formatSeconds(int secs){
        // Negative input is treated as 0. Hours have no cap, so 125 gives "02:05", 3725 gives
        // "01:02:05" and 360000 gives "100:00:00".
        if(secs < 0){
            secs = 0;
        }
        
        final long seconds = secs % 60;
        final long minutes = (secs / 60) % 60;
        final long hours = secs / 60 / 60;
        final String remainingTimeText;

        if (hours == 0) {
            remainingTimeText = String.format("%02d:%02d", minutes, seconds);
        } else {
            remainingTimeText = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        
        return remainingTimeText;
    }
    
    public static String formatSecondsWithDayText(int secs, String dayText){
        if(secs < 0){
            secs = 0;
        }
        
        final long seconds = secs % 60;
        final long minutes = (secs / 60) % 60;
        final long hours = secs / 60 / 60;
        final String remainingTimeText;

        if (hours == 0) {
            remainingTimeText = String.format("%02d:%02d", minutes, seconds);
        } else if (hours >= 24) {
            // From 24 hours on, the day count is whole days plus one, so exactly 86400 seconds
            // gives "2 " followed by dayText, and 25 hours also gives 2.
            final int days = (int) (hours / 24) + 1;
            remainingTimeText = String.valueOf(days) + " " + dayText;
        } else {
            remainingTimeText = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        
        return remainingTimeText;
    }

    /**
     * Splits the seconds into 365-day years, days, hours, minutes and seconds. Years appear
     * whenever they are above zero, whatever the flags say, and zero parts are always left out.
     * For example, 90061 gives "1 day, 1 hour, 1 minute and 1 second".
     */
    public static String prettifySeconds(long secs, boolean includeDays, boolean includeHours, boolean includeMinutes, boolean includeSeconds) {
        
        if(secs < 0){
            secs = 0l;
        }
        
        final long seconds = secs % 60;
        final long minutes = (secs / 60) % 60;
        final long hours = ((secs / 60) / 60) % 24;
        final long days = (((secs / 60) / 60) / 24) % 365;
        final long years = (((secs / 60) / 60) / 24) / 365;
        
        final String year = "year";
        final String day = "day";
        final String hour = "hour";
        final String minute = "minute";
        final String second = "second";
        
        List<String> times = new ArrayList<String>();
        if (years > 0) {
            times.add(getTimeAsPrettyString(years, year));
        }
        if (days > 0 && includeDays) {
            times.add(getTimeAsPrettyString(days, day));
        }
        if (hours > 0 && includeHours) {
            times.add(getTimeAsPrettyString(hours, hour));
        }
        if (minutes > 0 && includeMinutes) {
            times.add(getTimeAsPrettyString(minutes, minute));
        }
        if (seconds > 0 && includeSeconds) {
            times.add(getTimeAsPrettyString(seconds, second));
        }
        
        String s;
        // The last part is joined with " and " and the earlier parts with ", ". With no parts the
        // result is "" from join.
        if(times.size() > 1){
            final String lastOne = times.remove(times.size()-1);
            final String previousOnes = TextUtils.join(times, ", ");
            s = previousOnes + " and " + lastOne;
        }else{
            s = TextUtils.join(times, ", ");
        }
        
        return s;
    }

    private static String getTimeAsPrettyString(long times, String name) {
        final StringBuilder builder = new StringBuilder();
        builder.append(times).append(" ").append(name);
        // The plural "s" is added only for counts above one.
        if (times > 1) {
            builder.append("s");
        }
        return builder.toString();
    }

}
