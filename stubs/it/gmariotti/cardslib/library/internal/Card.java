package it.gmariotti.cardslib.library.internal;

import android.content.Context;

/**
 * Stand-in for the cardslib library's Card (not served here): a card knows its context.
 */
public class Card {
    private final Context context;

    public Card(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
