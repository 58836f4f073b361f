/*
 * Pay is the client-facing entry point for one merchant session: it lists cards and history, pays,
 * adds or makes default a card, and unlinks the user. Each reply goes to a callback the caller
 * supplies. Each request method checks that the instance is not destroyed, validates its
 * arguments, starts an Api call and keeps that call's thread in mThreads so destroy can join it.
 * Payment and card addition can go on through an OTP step, and its confirmation may return a URL
 * opened in BrowserActivity. The result of that browser step comes back as a local broadcast
 * handled by mReceiver. After destroy, every request method throws IllegalStateException.
 */
package ua.renlalix.payoneclicklib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;

import ua.renlalix.framework.api.Api.ApiEventListener;
import ua.renlalix.framework.api.Message;
import ua.renlalix.framework.api.Response;
import ua.renlalix.framework.api.ResponseListener;
import ua.renlalix.framework.network.NetDevice;
import ua.renlalix.framework.utils.SerialUtils;
import ua.renlalix.payoneclicklib.BrowserActivity.BrowsStatus;
import ua.renlalix.payoneclicklib.api.ResponseStub;
import ua.renlalix.payoneclicklib.api.nano.add_card;
import ua.renlalix.payoneclicklib.api.nano.get_card_list;
import ua.renlalix.payoneclicklib.api.nano.history;
import ua.renlalix.payoneclicklib.api.nano.otp_confirm;
import ua.renlalix.payoneclicklib.api.nano.pay;
import ua.renlalix.payoneclicklib.model.Card;
import ua.renlalix.payoneclicklib.model.PayData;
import ua.renlalix.payoneclicklib.model.Session;
import ua.renlalix.payoneclicklib.model.Transaction;

public final class Pay {
	/**
	 * Used to read package info, build the NetDevice, reach LocalBroadcastManager and start
	 * BrowserActivity.
	 */
	private final Context mContext;
	/**
	 * Handed to the receiver so server errors reported by the browser step reach the same
	 * listener; the constructor's Api wrapper uses the constructor argument directly instead.
	 */
	private ApiEventListener<Api> mApiEventListener;
	private final Api mApi;
	private final Session mSession;
	/**
	 * Synchronized because threads are added by request calls and drained by destroy; finished
	 * threads stay here until destroy joins them, which returns at once for them.
	 */
	private final List<Thread> mThreads = Collections
			.synchronizedList(new LinkedList<Thread>());
	private boolean mFlagDestroyed = false;
	/**
	 * Holds the callback of the latest pay call and is replaced by each new one, so a browser
	 * result always reaches the most recent payment's callback.
	 */
	private PaymentCallBack mPaymentCallBack;
	/**
	 * Same role as mPaymentCallBack for the latest addCard call.
	 */
	private AddCardCallBack mAddCardCallBack;
	/**
	 * Tracks which actions mReceiver is already registered for.
	 */
	private final EnumSet<BROAD_CAST_ACTION> mRegisteredActions = EnumSet.noneOf(BROAD_CAST_ACTION.class);

	public static interface CardListCallBack {
		void onGetCardListSuccess(List<Card> arrayList);

		void onGetCardListFailed();
	}

	public static interface OtpCallBack {
		void onOtpSuccess();

		void onOtpFailed();
	}

	/**
	 * Used by pay and addCard, whose OTP confirmation sends a phone number; delLink uses
	 * OTPListener, which takes only the code.
	 */
	public static interface OtpCheckListener {
		void onOtpCheck(String phone, String otp, OtpCallBack otpCallBack);
	}

	public static interface PaymentCallBack {
		void onPaymentProcessing();

		void onPaymentFailed();

		void onPaymentSuccess();

		void onReceiveOtpSend(OtpCheckListener otpCheckListener);

		void onBackPressed();
	}

	public interface AddCardCallBack {
		void onAddCardSuccess();

		void onAddCardFailed();

		void onReceiveOtpSend(OtpCheckListener otpCheckListener);

		void onBackPressed();
	}

	public static interface SetDefaultCardCallBack {
		void onSetDefCardSuccess();

		void onSetDefCardFailed();
	}

	public static interface GetHistoryCallBack {
		void onGetHistorySuccess(List<Transaction> arrayList);

		void onGetHistoryFailed();
	}

	public interface OTPListener {
		void onOtpCheck(String otp, OtpCallBack otpCallBack);
	}

	public static interface DelLinkCallBack {
		void onDelLinkSuccess();

		void onDelLinkFailed();

		void onReceiveOtpSend(OTPListener otpListener);
	}

	/**
	 * Builds the Session with a debug flag taken from the host application, then creates an Api
	 * over a NetDevice whose timeout is set to 20000.
	 */
	public Pay(Context context, ApiEventListener<Api> apiEventListener,
			String UUID, String merch_id) {
		mApiEventListener = apiEventListener;
		mContext = context;
		String packageName = mContext.getPackageName();
		boolean debug = false;
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(
					packageName, 0);
			// Example: if the host app is built debuggable, flags contains FLAG_DEBUGGABLE, the
			// AND is nonzero and debug is true; if the package lookup throws, debug stays false.
			debug = 0 != (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);
		} catch (Exception e) {
		}
		mSession = new Session(debug, UUID, merch_id);

		NetDevice device = new NetDevice(context);
		device.setTimeout(20000);

		// The anonymous listener forwards each Api event unchanged to the listener given to this
		// constructor.
		mApi = new Api(mContext, device, mSession,
				new ApiEventListener<Api>() {
					@Override
					public void onApiStartRequest() {
						apiEventListener.onApiStartRequest();
					}

					@Override
					public void onApiFinishRequest() {
						apiEventListener.onApiFinishRequest();
					}

					@Override
					public void onApiError(Api api, Message.ErrorCode code) {
						apiEventListener.onApiError(api, code);
					}
				});
	}

	/**
	 * Uses the device serial from SerialUtils as the UUID.
	 */
	public Pay(Context context, ApiEventListener<Api> apiEventListener,
			String merch_id) {
		this(context, apiEventListener, SerialUtils.getPhoneSerial(context),
				merch_id);
	}

	public void reset() {
		mSession.reset();
	}

	public Session getSession() {
		return mSession;
	}

	/**
	 * Each constant's name is the broadcast action string: it is put in the browser intent, used
	 * in the IntentFilter and mapped back with valueOf in mReceiver, so renaming a constant
	 * changes the action on both sides.
	 */
	protected enum BROAD_CAST_ACTION {
		pay_need_check {
			@Override
			protected void process(BrowsStatus status,
					final PaymentCallBack paymentCallBack,
					AddCardCallBack addCallBack,
					ApiEventListener<Api> apiEventListener, Api api,
					Intent intent) {
				status.process(paymentCallBack);
				// For an error or send status, the "error" extra is stored as the server fail code
				// before CODE_SERVER_ERROR is reported, so the listener can read it from the Api.
				if (status == BrowsStatus.error || status == BrowsStatus.send) {
					api.setLastServerFailCode(intent
							.getStringExtra("error"));
					apiEventListener.onApiError(api,
							Message.ErrorCode.CODE_SERVER_ERROR);
				}
			}
		},
		add_card_otp_sent {
			@Override
			protected void process(BrowsStatus status,
					PaymentCallBack paymentCallBack,
					AddCardCallBack addCallBack,
					ApiEventListener<Api> apiEventListener, Api api,
					Intent intent) {
				// Identical handling to pay_need_check, but the status is given to the add-card
				// callback.
				status.process(addCallBack);
				if (status == BrowsStatus.error || status == BrowsStatus.send) {
					api.setLastServerFailCode(intent
							.getStringExtra("error"));
					apiEventListener.onApiError(api,
							Message.ErrorCode.CODE_SERVER_ERROR);
				}
			}
		};

		protected abstract void process(BrowsStatus status,
				PaymentCallBack paymentCallBack, AddCardCallBack addCallBack,
				ApiEventListener<Api> apiEventListener, Api api, Intent intent);
	}

	/**
	 * Constant names become the messages of the NullArgumentException thrown on bad arguments.
	 */
	private enum FieldException {
		amount_is_null, ccy_is_null, description_is_null, phone_is_null, cardId_is_null, callBack_is_null, payDada_object_is_null, otpCode_is_null
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action picks the enum constant and the "enum" extra must hold a BrowsStatus; an
			// action outside this enum would make valueOf throw, but the receiver is only
			// registered with this enum's actions.
			BROAD_CAST_ACTION
					.valueOf(intent.getAction())
					.process(
							(BrowsStatus) intent
									.getSerializableExtra("enum"),
							mPaymentCallBack, mAddCardCallBack,
							mApiEventListener, mApi, intent);
		}
	};

	/**
	 * The "url" extra tells BrowserActivity what to load, and "broad_cast_action" tells it which
	 * action to broadcast back. FLAG_ACTIVITY_NEW_TASK lets mContext start it even when that
	 * context is not an Activity.
	 */
	private void startActivity(String url, String callBackAction) {
		Intent intent = new Intent(mContext, BrowserActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("broad_cast_action", callBackAction);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	// The answer comes from BrowserActivity in this process alone; each action is listened for once.
	private void registerReceiver(BROAD_CAST_ACTION action) {
		// EnumSet.add returns false for an action already present, so repeated payments do not
		// register mReceiver twice. Registrations last until destroy unregisters the receiver for
		// all actions.
		if (mRegisteredActions.add(action)) {
			LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, new IntentFilter(action.toString()));
		}
	}

	public void getCards(final CardListCallBack callBack) {
		checkDestroy();
		if (callBack == null) {
			throw new NullArgumentException(
					FieldException.callBack_is_null.toString());
		}

		// The CardListResponse is passed straight to the callback as the List<Card>.
		mThreads.add(mApi.get_card_list(new ResponseListener<get_card_list.CardListResponse>() {

			@Override
			public void onResponseOk(get_card_list.CardListResponse responce) {
				callBack.onGetCardListSuccess(responce);
			}

			@Override
			public void onResponseError() {
				callBack.onGetCardListFailed();
			}
		}).getCurrentThread());
	}

	public void getHistory(final GetHistoryCallBack callBack) {
		checkDestroy();
		if (callBack == null) {
			throw new NullArgumentException(
					FieldException.callBack_is_null.toString());
		}
		mThreads.add(mApi.history(new ResponseListener<history.ArchivResponse>() {

			@Override
			public void onResponseOk(history.ArchivResponse responce) {
				callBack.onGetHistorySuccess(responce);
			}

			@Override
			public void onResponseError() {
				callBack.onGetHistoryFailed();
			}
		}).getCurrentThread());
	}

	/**
	 * The payment status picks the callback: "success" means paid, "send" means processing,
	 * "OTP_send" means an OTP is needed, and "need_check" opens the browser. Any other status
	 * produces no callback.
	 */
	public void pay(final PayData payData, final PaymentCallBack callBack) {
		checkDestroy();
		mPaymentCallBack = callBack;
		if (callBack == null) {
			throw new NullArgumentException(
					FieldException.callBack_is_null.toString());
		}
		if (payData == null) {
			throw new NullArgumentException(
					FieldException.payDada_object_is_null.toString());
		}
		if (payData.getAmount() == null) {
			throw new NullArgumentException(
					FieldException.amount_is_null.toString());
		}
		if (payData.getCcy() == null) {
			throw new NullArgumentException(
					FieldException.ccy_is_null.toString());
		}
		if (payData.getDescription() == null) {
			throw new NullArgumentException(
					FieldException.description_is_null.toString());
		}
		// mPaymentCallBack is set before the request starts, so the receiver already has it when
		// the browser step reports back.
		mThreads.add(mApi.pay(payData, new ResponseListener<pay.PayResponce>() {
			@Override
			public void onResponseOk(pay.PayResponce responce) {
				if (responce.getPaymentStatus().equals("success")) {
					callBack.onPaymentSuccess();
				} else if (responce.getPaymentStatus().equals(
						"send")) {
					callBack.onPaymentProcessing();
				} else if (responce.getPaymentStatus().equals(
						"OTP_send")) {
					// The listener is handed to the caller, who calls onOtpCheck with the user's
					// phone and code; its null checks throw on the caller's thread, before any
					// request is made.
					callBack.onReceiveOtpSend(new OtpCheckListener() {

						@Override
						public void onOtpCheck(final String phone,
								final String otp, final OtpCallBack otpCallBack) {
							if (otpCallBack == null) {
								throw new NullArgumentException(
										FieldException.callBack_is_null
												.toString());
							}
							if (phone == null) {
								throw new NullArgumentException(
										FieldException.phone_is_null.toString());
							}
							if (otp == null) {
								throw new NullArgumentException(
										FieldException.otpCode_is_null
												.toString());
							}
							// "pay" names the operation being confirmed.
							mApi.otp_confirm("pay", phone, otp,
									new ResponseListener<otp_confirm.OtpResponse>() {

										@Override
										public void onResponseOk(
												otp_confirm.OtpResponse responce) {
											// OTP success is reported first. A non-empty URL means
											// the payment still needs the browser step, whose
											// outcome comes through the pay_need_check broadcast.
											// A null or empty URL counts as a finished payment.
											otpCallBack.onOtpSuccess();
											if (responce
													.getUrl() != null
													&& responce
															.getUrl().length() != 0) {
												startActivity(
														responce
																.getUrl(),
														BROAD_CAST_ACTION.pay_need_check
																.toString());
												registerReceiver(BROAD_CAST_ACTION.pay_need_check);
											} else {
												callBack.onPaymentSuccess();
											}

										}
										@Override
										public void onResponseError() {
											otpCallBack.onOtpFailed();
										}
									});
						}
					});
				} else if (responce.getPaymentStatus().equals(
						"need_check")) {
					startActivity(responce.getUrl(),
							BROAD_CAST_ACTION.pay_need_check.toString());
					registerReceiver(BROAD_CAST_ACTION.pay_need_check);
				}
			}

			@Override
			public void onResponseError() {
				callBack.onPaymentFailed();
			}
		}).getCurrentThread());
	}

	/**
	 * Every successful add_card reply leads to the OTP step; the card is only reported added after
	 * confirmation, directly or through the browser.
	 */
	public void addCard(String phone, final AddCardCallBack callBack) {
		checkDestroy();
		mAddCardCallBack = callBack;
		if (callBack == null) {
			throw new NullArgumentException(
					FieldException.callBack_is_null.toString());
		}
		if (phone == null) {
			throw new NullArgumentException(
					FieldException.phone_is_null.toString());
		}
		mThreads.add(mApi.add_card(phone,
				new ResponseListener<add_card.CardResponse>() {
					@Override
					public void onResponseOk(add_card.CardResponse responce) {
						callBack.onReceiveOtpSend(new OtpCheckListener() {

							@Override
							public void onOtpCheck(String phone,
									final String otp,
									final OtpCallBack otpCallBack) {
								if (otpCallBack == null) {
									throw new NullArgumentException(
											FieldException.callBack_is_null
													.toString());
								}
								if (phone == null) {
									throw new NullArgumentException(
											FieldException.phone_is_null
													.toString());
								}
								if (otp == null) {
									throw new NullArgumentException(
											FieldException.otpCode_is_null
													.toString());
								}
								// "add_card" names the operation being confirmed.
								mApi.otp_confirm("add_card", phone, otp,
										new ResponseListener<otp_confirm.OtpResponse>() {

											@Override
											public void onResponseOk(
													otp_confirm.OtpResponse responce) {
												otpCallBack.onOtpSuccess();
												// Same rule as in pay: a non-empty URL leads to the
												// browser and the add_card_otp_sent broadcast,
												// otherwise the card counts as added.
												if (responce
														.getUrl() != null
														&& responce
																.getUrl()
																.length() != 0) {
													startActivity(
															responce
																	.getUrl(),
															BROAD_CAST_ACTION.add_card_otp_sent
																	.toString());
													registerReceiver(BROAD_CAST_ACTION.add_card_otp_sent);
												} else {
													callBack.onAddCardSuccess();
												}
											}

											@Override
											public void onResponseError() {
												otpCallBack.onOtpFailed();
											}
										});
							}
						});
					}

					@Override
					public void onResponseError() {
						callBack.onAddCardFailed();
					}
				}).getCurrentThread());
	}

	public void setDefaultCard(String cardId, final SetDefaultCardCallBack callBack) {
		checkDestroy();
		if (callBack == null) {
			throw new NullArgumentException(
					FieldException.callBack_is_null.toString());
		}
		if (cardId == null) {
			throw new NullArgumentException(
					FieldException.cardId_is_null.toString());
		}
		// The reply carries no data; only success or failure reaches the callback.
		mThreads.add(mApi.set_default_card(cardId, new ResponseListener<ResponseStub>() {

			@Override
			public void onResponseOk(ResponseStub responce) {
				callBack.onSetDefCardSuccess();
			}

			@Override
			public void onResponseError() {
				callBack.onSetDefCardFailed();
			}
		}).getCurrentThread());
	}

	/**
	 * Unlinking always needs an OTP. A successful del_link reply hands the caller an OTPListener,
	 * and only a confirmed code reports the unlink as done.
	 */
	public void delLink(final DelLinkCallBack callBack) {
		checkDestroy();
		if (callBack == null) {
			throw new NullArgumentException(
					FieldException.callBack_is_null.toString());
		}
		mThreads.add(mApi.del_link(new ResponseListener<Response>() {
			@Override
			public void onResponseOk(Response responce) {
				callBack.onReceiveOtpSend(new OTPListener() {

					@Override
					public void onOtpCheck(final String otp,
							final OtpCallBack otpCallBack) {
						if (otpCallBack == null) {
							throw new NullArgumentException(
									FieldException.callBack_is_null.toString());
						}
						if (otp == null) {
							throw new NullArgumentException(
									FieldException.otpCode_is_null.toString());
						}
						// This overload of otp_confirm takes no phone; "delete_user" names the
						// operation.
						mApi.otp_confirm("delete_user", otp,
								new ResponseListener<otp_confirm.OtpResponse>() {

									@Override
									public void onResponseOk(
											otp_confirm.OtpResponse responce) {
										// Both callbacks fire on success, OTP first and then the
										// unlink.
										otpCallBack.onOtpSuccess();
										callBack.onDelLinkSuccess();
									}

									@Override
									public void onResponseError() {
										otpCallBack.onOtpFailed();
									}
								});
					}
				});
			}

			@Override
			public void onResponseError() {
				callBack.onDelLinkFailed();
			}
		}).getCurrentThread());
	}

	public void destroy() {
		// Locks on Pay.class, so destroy calls on all instances run one at a time.
		synchronized (Pay.class) {
			// A second destroy throws here, because the flag is already set.
			checkDestroy();
			mFlagDestroyed = true;
			// Unregistered before joining, so no browser result reaches the callbacks once
			// teardown starts.
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
			// Threads are joined oldest first. On interrupt the thread stays at index 0 and the
			// next pass joins it again, so the loop ends only when every recorded thread has
			// finished.
			while (!mThreads.isEmpty()) {
				Thread t = mThreads.get(0);
				try {
					t.join();
					mThreads.remove(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Called first by each request method and by destroy.
	 */
	private final void checkDestroy() {
		if (mFlagDestroyed) {
			throw new IllegalStateException("Pay already destroyed");
		}
	}

	/**
	 * Delegates to Api.wakeNetMsg; unlike the request methods it does not check for destroy.
	 */
	public void dropErrorFlags() {
		mApi.wakeNetMsg();
	}

}
