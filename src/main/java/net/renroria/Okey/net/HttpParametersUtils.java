/*
 * Builds URL query strings from maps, appends them to URLs and parses query strings back into
 * maps.
 */
package net.renroria.Okey.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HttpParametersUtils {

    public static final String HTTP_PARAM_START = "?";

    public static final String HTTP_DELIMITER = "&";

    public static final String HTTP_NAME_VALUE = "=";

    public static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Encodes each name and value as UTF-8 in the map's iteration order, joins the pairs with &
     * and drops the trailing one. A map of a to "1 2" gives a=1+2, and an empty map gives an empty
     * string.
     */
    public static String convertHttpParameters(Map<String, String> parameters) {
        Set<String> keySet = parameters.keySet();
        StringBuffer convertedParameters = new StringBuffer();
        for (String name : keySet) {
            convertedParameters.append(encode(name, DEFAULT_ENCODING));
            convertedParameters.append(HTTP_NAME_VALUE);
            convertedParameters.append(encode(parameters.get(name), DEFAULT_ENCODING));
            convertedParameters.append(HTTP_DELIMITER);
        }
        if (convertedParameters.length() > 0) {
            convertedParameters.deleteCharAt(convertedParameters.length() - 1);
        }
        return convertedParameters.toString();
    }

    /**
     * Joins with & if the URL already contains an equals sign, otherwise with ?, so path?a=1 plus
     * b=2 gives path?a=1&b=2. The URL comes back unchanged when TextUtils.isNullOrEmpty accepts
     * the parameters.
     */
    public static String bindUrlWithParameters(String url, String parameters) {
        if (!TextUtils.isNullOrEmpty(parameters)) {
            if (hasParametersInURL(url)) {
                url += HTTP_DELIMITER + parameters;
            } else {
                url += HTTP_PARAM_START + parameters;
            }
        }
        return url;
    }

    public static String bindUrlWithParameters(String url, Map<String, String> parameters) {
        return bindUrlWithParameters(url, convertHttpParameters(parameters));
    }

    private static boolean hasParametersInURL(String url) {
        return url.contains(HTTP_NAME_VALUE);
    }

    private static String encode(String content, String encoding) {
        try {
            return URLEncoder.encode(content, encoding);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Keeps only pieces with exactly one key and a non-empty value. a and a=b=c are dropped, and
     * so is a= because split discards the trailing empty string. Values are not URL-decoded, and a
     * repeated key keeps its last value.
     */
    public static Map<String, String> generateParameterMapFromQuery(String query) {
        Map<String, String> parameterMap = new HashMap<String, String>();
        String[] paramKeyValuePairArray = query.split(HttpParametersUtils.HTTP_DELIMITER);
        for (String paramKeyValuePair : paramKeyValuePairArray) {
            String[] keyAndValue = paramKeyValuePair.split(HttpParametersUtils.HTTP_NAME_VALUE);
            if (keyAndValue.length == 2) {
                parameterMap.put(keyAndValue[0], keyAndValue[1]);
            }
        }
        return parameterMap;
    }
}
