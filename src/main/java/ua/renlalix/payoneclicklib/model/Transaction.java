/*
 * Describes one transaction as text fields for currency, description, amount, date, dt status and
 * id, each stored exactly as set with no parsing or checks.
 */
package ua.renlalix.payoneclicklib.model;

public class Transaction {

	private String mCcy;

	private String mDescription;

	private String mAmount;

	private String mDate;

	private String mDtStatus;

	private String mId;

	public String getCcy() {
		return mCcy;
	}

	public void setCcy(String ccy) {
		mCcy = ccy;
	}

	public String getDescription() {
		return mDescription;
	}

	/**
	 * Writes the same field that getDescription reads.
	 */
	public void setDesription(String description) {
		mDescription = description;
	}

	public String getAmount() {
		return mAmount;
	}

	public void setAmount(String amount) {
		mAmount = amount;
	}

	/**
	 * The date is a plain string, so its format is whatever the caller supplied.
	 */
	public String getDate() {
		return mDate;
	}

	public void setDate(String date) {
		mDate = date;
	}

	public String getDtStatus() {
		return mDtStatus;
	}

	public void setDtStatus(String dtStatus) {
		mDtStatus = dtStatus;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

}
