/*
 * Holds one saved card's identifier plus two flags, whether it is the default card and whether it
 * is verified, as a plain mutable holder with no checks.
 */
package ua.renlalix.payoneclicklib.model;

public class Card {
    private boolean mDefaultCard;
    private String mCardId;
    private boolean mIsVerify;

    public boolean getDefault_card() {
        return mDefaultCard;
    }

    public void setDefault_card(boolean default_card) {
        this.mDefaultCard = default_card;
    }

    public String getCard_id() {
        return mCardId;
    }

    public void setCard_id(String card_id) {
        this.mCardId = card_id;
    }

    /**
     * Both flags are primitives, so a card whose setters were never called reads false for each
     * rather than null.
     */
    public boolean isIsVerify() {
        return mIsVerify;
    }

    public void setIsVerify(boolean isVerify) {
        this.mIsVerify = isVerify;
    }

}
