package com.elrimex.enginemanager.utils;

import org.apache.commons.lang3.StringEscapeUtils;

public class StringParseUtils {

    /**
     * Escapes non-ASCII characters as \\u sequences while leaving quotes, control characters
     * and backslashes unescaped.
     */
    public static String encodeUnicode(String stringIn) {
        String stringOut = StringEscapeUtils.escapeJava(stringIn);

        // An escaped backslash is set aside first as NUL, which escapeJava never leaves raw, so
        // that a typed backslash before n, t, r, b or f is not read as an escape below.
        stringOut = stringOut.replace("\\\\", "\u0000");
        // Undoes escapeJava's quote and control character escaping so they come back as plain
        // characters.
        stringOut = stringOut.replace("\\\"", "\"");
        stringOut = stringOut.replace("\\b", "\b");
        stringOut = stringOut.replace("\\n", "\n");
        stringOut = stringOut.replace("\\t", "\t");
        stringOut = stringOut.replace("\\r", "\r");
        stringOut = stringOut.replace("\\f", "\f");
        stringOut = stringOut.replace("\u0000", "\\");

        return stringOut;
    }

    /**
     * Replaces valid \\u sequences with their characters; other text is kept as is.
     */
    public static String decodeUnicode(String stringIn) {
        String stringOut = "";

        while(stringIn != "") {
            int index = stringIn.indexOf("\\u");

            if(index != -1) {
                stringOut += stringIn.substring(0, index);
                stringIn = stringIn.substring(index, stringIn.length());

                // A full escape is a backslash, 'u' and four digits, six characters; a shorter
                // tail is copied unchanged.
                if(stringIn.length() >= 6) {
                    if(stringIn.substring(2, 6).matches("-?[0-9a-fA-F]+")) {
                        stringOut += StringEscapeUtils.unescapeJava(stringIn.substring(0, 6));
                    } else {
                        stringOut += stringIn.substring(0, 6);
                    }
                    stringIn = stringIn.substring(6, stringIn.length());
                } else {
                    stringOut += stringIn;
                    stringIn = "";
                }
            } else {
                stringOut += stringIn;
                stringIn = "";
            }
        }

        return stringOut;
    }
}
