package com.elrifen.library.strings;

public final class StringBuilders {
    /**
     * A null text appends the four characters "null".
     */
    public static StringBuilder newBuilder(String text) {
        return new StringBuilder().append(text);
    }
}
