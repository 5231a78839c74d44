package app.util;

import app.pack.cache.PackLoader;

import java.util.Locale;

public abstract class Alphabet {

    /**
     * Holds 52 letters: the lowercase half, then the same letters upper-cased with the root
     * locale.
     */
    public static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz" + "abcdefghijklmnopqrstuvwxyz".toUpperCase(Locale.ROOT);

}
