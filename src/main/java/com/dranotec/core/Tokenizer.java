/*
 * Splits a string on a literal delimiter, a single space by default, into a queue of tokens that
 * next and the typed readers consume in order. Changing the delimiter re-splits the whole source.
 * It then skips tokens until about as many characters as were already read have been consumed
 * again.
 */
package com.dranotec.core;

import java.util.LinkedList;

/**
 * String tokenizer class.
 */
public final class Tokenizer {
    private String source;
    private LinkedList tokens;
    private String delimiter;
    private int tokenCount;
    private int consumedLength;

    public Tokenizer(final String source) {
        this.source = source;
        this.delimiter = " ";
        tokenCount = 0;
        consumedLength = 0;
        tokens = new LinkedList();
        split();
    }

    public Tokenizer(final String source, final String delimiter) {
        this.source = source;
        this.delimiter = delimiter;
        tokenCount = 0;
        consumedLength = 0;
        tokens = new LinkedList();
        split();
    }

    private void split() {
        int delimiterPos = 0;

        tokens.clear();

        // Each delimiter ends a token, so adjacent delimiters give empty tokens and a trailing one
        // gives none: "a,,b," split on "," yields a, an empty token, and b. An empty source yields
        // no tokens.
        for (int pos = 0; pos < source.length(); pos = delimiterPos + delimiter.length()) {
            delimiterPos = source.indexOf(delimiter, pos);
            if (delimiterPos == -1) delimiterPos = source.length();
            String token = source.substring(pos, delimiterPos);
            tokens.add(token);
        }

        // Replays reading up to the earlier consumed length under the new delimiter, e.g. "1 2 3"
        // after one next has consumed 2, so a re-split on space skips "1" again.
        if (tokenCount != 0) {
            int targetLength = consumedLength;
            tokenCount = 0;
            consumedLength = 0;

            while (consumedLength < targetLength && hasNext()) {
                next();
            }
        }
    }

    public final boolean hasNext() {
        if (tokens.size() == 0) return false;
        else return true;
    }

    /**
     * When exhausted it returns an empty string, which the typed readers below turn into 0, 0.0 or
     * false, as they do for empty tokens.
     */
    public final String next() {
        if (hasNext()) {
            String token = (String) tokens.poll();
            tokenCount++;
            consumedLength += token.length() + delimiter.length();
            return token;
        } else return "";
    }

    public final int nextInt() {
        String next = next();

        return next.equals("") ? 0 : Integer.parseInt(next);
    }

    private double nextDouble() {
        String next = next();

        return next.equals("") ? 0.0 : Double.parseDouble(next);
    }

    public final float nextFloat() {
        String next = next();

        return next.equals("") ? 0.0f : Float.parseFloat(next);
    }

    public final boolean nextBoolean() {
        String next = next();

        return next.equals("") ? false : Boolean.parseBoolean(next);
    }

    public final void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
        split();
    }

    private String getDelimiter() {
        return delimiter;
    }

    private int getTokenCount() {
        return tokenCount;
    }

    private int getConsumedLength() {
        return consumedLength;
    }
}
