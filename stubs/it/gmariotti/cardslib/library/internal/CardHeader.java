package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the cardslib library's CardHeader (not served here): a title and the layout that
 * CardViewNative inflates for the header, handed to setupInnerViewElements to fill.
 */
public class CardHeader {
    protected String mTitle;
    private final Context context;
    private final int innerLayout;

    public CardHeader(Context context, int innerLayout) {
        this.context = context;
        this.innerLayout = innerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getInnerLayout() {
        return innerLayout;
    }

    public Context getContext() {
        return context;
    }

    /**
     * This does nothing here, while cardslib's version writes mTitle into the header's title view.
     */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
