/*
 * Carries the state of one payment as plain mutable fields: transaction id and status,
 * description, url, phone, amount, currency and card id, plus four flags for extra steps. Each
 * value is kept exactly as given, with no parsing, checks or defaults, so any field stays null
 * until its setter is called.
 */
package ua.renlalix.payoneclicklib.model;

public class PayData {

    private String mTransactionId;

    private String mPaymentStatus;

    private String mDescription;

    private String mUrl;

    private String mPhone;

    /**
     * Amount is held as text, so no rounding or numeric format is applied here and callers parse
     * or format it themselves.
     */
    private String mAmount;

    private String mCcy;

    private String mCardId;

    /**
     * The flag fields use boxed Boolean, so each can be null, meaning not set, as well as true or
     * false; unboxing a null flag into a boolean throws NullPointerException.
     */
    private Boolean mNeedCvv2Flag;

    private Boolean mNeed3DSFlag;

    private Boolean mNeedOtpFlag;

    private Boolean mDefCardFlag;

    /**
     * Returns the default-card flag written by setDefCardFlag, or null if that setter was never
     * called.
     */
    public Boolean getGetDefCardFlag() {
        return mDefCardFlag;
    }

    public void setDefCardFlag(Boolean defCard) {
        this.mDefCardFlag = defCard;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public void setTransactionId(String transactionId) {
        this.mTransactionId = transactionId;
    }

    public String getPaymentStatus() {
        return mPaymentStatus;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.mPaymentStatus = paymentStatus;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        this.mPhone = phone;
    }

    public String getAmount() {
        return mAmount;
    }

    public void setAmount(String amount) {
        this.mAmount = amount;
    }

    public String getCcy() {
        return mCcy;
    }

    public void setCcy(String ccy) {
        this.mCcy = ccy;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getCardId() {
        return mCardId;
    }

    public void setCardId(String cardId) {
        this.mCardId = cardId;
    }

    public Boolean getNeedCvv2Flag() {
        return mNeedCvv2Flag;
    }

    public void setNeedCvv2Flag(Boolean cvv2Flag) {
        this.mNeedCvv2Flag = cvv2Flag;
    }

    public Boolean getNeed3DSFlag() {
        return mNeed3DSFlag;
    }

    public void setNeed3DSFlag(Boolean m3DSFlag) {
        this.mNeed3DSFlag = m3DSFlag;
    }

    public Boolean getNeedOtpFlag() {
        return mNeedOtpFlag;
    }

    public void setNeedOtpFlag(Boolean otpFlag) {
        this.mNeedOtpFlag = otpFlag;
    }
}
