/*
 * Adds a fixed imei and merch_id, set once in the constructor, and a changeable phone to the
 * framework session.
 */
package ua.renlalix.payoneclicklib.model;

public class Session extends ua.renlalix.framework.api.Session {

	public final String imei;

	public final String merch_id;

	private String mPhone;


	public Session(boolean debug, String imei, String merch_id) {
		super(debug);
		this.imei = imei;
		this.merch_id = merch_id;
	}

	public String getPhone() {
		return mPhone;
	}

	public void setPhone(String phone) {
		this.mPhone = phone;
	}

	/**
	 * Clears only the phone; the final imei and merch_id keep their values.
	 */
	public void reset() {
		mPhone = null;
	}
}
