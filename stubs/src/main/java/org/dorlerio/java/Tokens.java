/*
 * Stand-in for the host framework: splits Java source into tokens, each with the whitespace and
 * comments before it, so that the parser can hand every character of the file to some node.
 */
package org.dorlerio.java;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dorlerio.java.tree.Space;

final class Tokens {
    private static final String[] OPERATORS = {
            "<<=", "...", "->", "::", "++", "--", "&&", "||", "==", "!=", "<=", ">=", "+=", "-=", "*=",
            "/=", "%=", "&=", "|=", "^=", "<<"
    };

    final int[] start;
    final int[] end;
    final String[] text;
    final Space[] space;

    private Tokens(List<int[]> bounds, List<Space> spaces, String source) {
        int n = bounds.size();
        start = new int[n];
        end = new int[n];
        text = new String[n];
        space = spaces.toArray(new Space[0]);
        for (int i = 0; i < n; i++) {
            start[i] = bounds.get(i)[0];
            end[i] = bounds.get(i)[1];
            text[i] = source.substring(start[i], end[i]);
        }
    }

    /**
     * The tokens of {@code source}; the last one is empty and holds the space at the end of the
     * file.
     */
    static Tokens lex(String source) {
        List<int[]> bounds = new ArrayList<>();
        List<Space> spaces = new ArrayList<>();
        int n = source.length();
        int i = 0;
        while (true) {
            int spaceStart = i;
            i = skipSpace(source, i);
            spaces.add(Space.format(source.substring(spaceStart, i)));
            if (i >= n) {
                bounds.add(new int[]{n, n});
                break;
            }
            int tokenEnd = tokenEnd(source, i);
            bounds.add(new int[]{i, tokenEnd});
            i = tokenEnd;
        }
        return new Tokens(bounds, spaces, source);
    }

    int size() {
        return start.length;
    }

    /**
     * The token that starts at {@code position}, or the first one after it.
     */
    int at(int position) {
        int i = Arrays.binarySearch(start, position);
        return i >= 0 ? i : -i - 1;
    }

    /**
     * The last token that ends at or before {@code position}.
     */
    int lastBefore(int position) {
        int i = Arrays.binarySearch(end, position);
        if (i >= 0) {
            // The empty end-of-file token shares its end with the last real token.
            while (i > 0 && end[i - 1] == position) {
                i--;
            }
            return i;
        }
        return -i - 2;
    }

    /**
     * The first token from {@code from} whose text is {@code wanted}, or -1.
     */
    int find(int from, String wanted) {
        for (int i = Math.max(from, 0); i < size(); i++) {
            if (text[i].equals(wanted)) {
                return i;
            }
        }
        return -1;
    }

    private static int skipSpace(String s, int i) {
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (s.startsWith("//", i)) {
                while (i < n && s.charAt(i) != '\n' && s.charAt(i) != '\r') {
                    i++;
                }
            } else if (s.startsWith("/*", i)) {
                int close = s.indexOf("*/", i + 2);
                i = close < 0 ? n : close + 2;
            } else {
                break;
            }
        }
        return i;
    }

    private static int tokenEnd(String s, int i) {
        int n = s.length();
        char c = s.charAt(i);
        if (Character.isJavaIdentifierStart(c)) {
            int j = i + 1;
            while (j < n && Character.isJavaIdentifierPart(s.charAt(j))) {
                j++;
            }
            return j;
        }
        if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1))) {
            boolean hex = s.startsWith("0x", i) || s.startsWith("0X", i);
            int j = i + 1;
            while (j < n) {
                char d = s.charAt(j);
                char previous = s.charAt(j - 1);
                boolean exponentSign = (d == '+' || d == '-')
                        && (!hex && (previous == 'e' || previous == 'E') || hex && (previous == 'p' || previous == 'P'));
                if (Character.isLetterOrDigit(d) || d == '_' || d == '.' || exponentSign) {
                    j++;
                } else {
                    break;
                }
            }
            return j;
        }
        if (s.startsWith("\"\"\"", i)) {
            int j = i + 3;
            while (j < n && !s.startsWith("\"\"\"", j)) {
                j += s.charAt(j) == '\\' ? 2 : 1;
            }
            return Math.min(n, j + 3);
        }
        if (c == '"' || c == '\'') {
            int j = i + 1;
            while (j < n && s.charAt(j) != c) {
                j += s.charAt(j) == '\\' ? 2 : 1;
            }
            return Math.min(n, j + 1);
        }
        // A '>' stands alone, so that the end of nested type arguments falls between tokens.
        if (c == '>') {
            return s.startsWith(">=", i) ? i + 2 : i + 1;
        }
        for (String operator : OPERATORS) {
            if (s.startsWith(operator, i)) {
                return i + operator.length();
            }
        }
        return i + 1;
    }
}
