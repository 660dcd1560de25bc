package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

/**
 * Stand-in for the cardslib library's CardViewNative (not served here): shows a CardWithList as
 * its header's inner layout (filled by setupInnerViewElements) over one row a child (the child
 * layout, filled by setupChildView); a tap on a row calls that row's listener.
 */
public class CardViewNative extends LinearLayout {
    private Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        replaceCard(card);
    }

    public void replaceCard(Card card) {
        this.card = card;
        removeAllViews();
        // The cast throws ClassCastException for any card that is not a CardWithList, while
        // cardslib's CardViewNative accepts any Card.
        CardWithList listCard = (CardWithList) card;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View header = inflater.inflate(listCard.getCardHeader().getInnerLayout(), this, false);
        listCard.getCardHeader().setupInnerViewElements(this, header);
        addView(header);
        final LinearListView list = new LinearListView(getContext());
        for (int i = 0; i < listCard.getChildren().size(); i++) {
            final int position = i;
            final CardWithList.ListObject object = listCard.getChildren().get(i);
            final View row = listCard.setupChildView(i, object, inflater.inflate(listCard.getChildLayoutId(), list, false), list);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (object.getOnItemClickListener() != null) {
                        object.getOnItemClickListener().onItemClick(list, row, position, object);
                    }
                }
            });
            list.addView(row);
        }
        addView(list);
    }
}
