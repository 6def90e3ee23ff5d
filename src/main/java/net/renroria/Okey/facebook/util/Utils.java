/*
 * Static helpers for price percentages, map and stack-trace text, regex match counts,
 * null-or-empty checks, distinct random indices and lenient integer parsing; no method keeps state
 * between calls.
 */
package net.renroria.Okey.facebook.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    public static final BigDecimal BIG_DECIMAL_HUNDRED = new BigDecimal("100");
    /**
     * Two significant digits with banker's rounding, applied at each step of
     * getSavePercentageValue, so 1234 becomes 1.2E+3.
     */
    public static final MathContext MC = new MathContext(2, RoundingMode.HALF_EVEN);

    /**
     * Returns the rise from base to actual as a rounded percent of actual: base 80, actual 100
     * gives (20 * 100) / 100 = 20; a zero actual price returns 0 instead of dividing.
     */
    public static int getPercentageValue(double baseItemPrice, double actualItemPrice) {
        if (actualItemPrice == 0) {
            return 0;
        } else {
            return (int) Math.round(((actualItemPrice - baseItemPrice) * 100) / actualItemPrice);
        }
    }

    /**
     * Computes how much cheaper each chip is in the actual offer than in the base one. Example:
     * base 1000 chips for 1.0, actual 5000 chips for 4.0 gives multiplier 4.0, then 1000 * 4.0 =
     * 4.0E+3, divided by 5000 is 0.80, 1 - 0.80 = 0.20, and times 100 is 20.
     */
    public static int getSavePercentageValue(long baseItemChipCount, double baseItemRealMoneyPrice,
                                             long actualItemChipCount, double actualItemRealMoneyPrice) {
        int percentage = 0;

        try {
            BigDecimal baseValue = new BigDecimal(baseItemChipCount);
            BigDecimal actualValue = new BigDecimal(actualItemChipCount);

            BigDecimal multiplier = BigDecimal.valueOf(actualItemRealMoneyPrice / baseItemRealMoneyPrice);
            BigDecimal bdMultipliedValue = baseValue.multiply(multiplier, MC);

            BigDecimal division = bdMultipliedValue.divide(actualValue, MC);

            BigDecimal betweenZeroAndOne = BigDecimal.ONE.subtract(division, MC);
            BigDecimal finalBigDecimal = BIG_DECIMAL_HUNDRED.multiply(betweenZeroAndOne, MC);

            percentage = finalBigDecimal.intValue();

        } catch (Exception e) {
            return percentage;
        }

        return percentage;
    }

    /**
     * Formats as {[k1:v1],[k2:v2]} in the map's iteration order; an empty map gives {}.
     */
    public static String stringMapToString(Map<String, String> map) {
        if (map == null) {
            return "map was null";
        } else {
            StringBuilder sb = new StringBuilder();

            sb.append("{");
            for (String key : map.keySet()) {
                sb.append("[").append(key).append(":").append(map.get(key)).append("],");
            }

            if (!map.isEmpty()) {
                sb.deleteCharAt(sb.length() - 1);
            }

            sb.append("}");

            return sb.toString();
        }
    }

    /**
     * subString is compiled as a regex, so characters like . or * act as pattern syntax; matches
     * do not overlap, so "aaaa" with "aa" counts 2, and an invalid pattern or null argument
     * returns -1.
     */
    public static int substringCountInString(String mainString, String subString) {

        int count;

        try {
            Pattern p = Pattern.compile(subString);
            Matcher m = p.matcher(mainString);
            count = 0;

            while (m.find()) {
                count++;
            }
        } catch (Exception e) {
            count = -1;
        }
        return count;

    }

    public static boolean stringIsNullOrEmpty(String s) {
        return (s == null || s.length() < 1);
    }

    public static <T> boolean collectionIsNullOrEmpty(Collection<T> collection) {
        return (collection == null || collection.isEmpty());
    }

    public static <K, V> boolean mapIsNullOrEmpty(Map<K, V> map) {
        return (map == null || map.isEmpty());
    }

    /**
     * Returns distinct ints in [0, generateFrom), with the count clamped to that range and to
     * zero; when every value is requested it returns 0..n-1 in order instead of sampling.
     */
    public static int[] generateDistinctRandomNumbers(int numbersToBeGenerated, int generateFrom) {
        Random rand = new Random(System.nanoTime());
        if (numbersToBeGenerated > generateFrom) {
            numbersToBeGenerated = generateFrom;
        }

        if (numbersToBeGenerated < 0) {
            numbersToBeGenerated = 0;
        }

        int ans[] = new int[numbersToBeGenerated];
        if (numbersToBeGenerated == generateFrom) {
            for (int i = 0; i < numbersToBeGenerated; i++) {
                ans[i] = i;
            }
        } else {
            HashSet<Integer> set = new HashSet<Integer>();

            while (set.size() < numbersToBeGenerated) {
                set.add(rand.nextInt(generateFrom));
            }

            Iterator<Integer> iterator = set.iterator();

            for (int i = 0; i < numbersToBeGenerated; i++) {
                ans[i] = iterator.next();
            }
        }

        return ans;
    }

    public static String concatenateStrings(String... strings) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strings.length; i++) {
            sb.append(strings[i]);
        }

        return sb.toString();
    }

    public static String getStackTrace(Throwable throwable) {
        if (throwable == null) {
            return "N/A";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Unparsable text, including null, throws NumberFormatException and yields orValue: "42" gives
     * 42, "4.2" gives orValue.
     */
    public static int integerValueOf(String mayBeNumeric, int orValue) {
        try {
            return Integer.valueOf(mayBeNumeric);
        } catch (NumberFormatException e) {
            return orValue;
        }
    }
}
