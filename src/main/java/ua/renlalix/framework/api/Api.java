/*
 * Runs requests, each an instance of a Message subclass, on a new background thread per request,
 * and delivers the results to ResponseListeners on the handler's looper. makeRequestWide builds
 * the message by reflection, records its listener in mResponceTable and starts the thread. The
 * thread encodes the message, sends it through NetDevice, parses the reply and reports through the
 * message back into makeResponceOk or makeResponceFailed. Requests that fail for network or
 * geolocation reasons are queued in mMsgNet, and wakeNetMsg replays them. Start and finish events
 * are debounced with delayed handler messages.
 */
package ua.renlalix.framework.api;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

import ua.renlalix.framework.network.NetDevice;

public abstract class Api<A extends Api> {

	private static final int MSG_API_START_REQUEST 						= 1;
	private static final int MSG_API_FINISH_REQUEST 					= 2;
	private static final int MSG_API_CATCH_ERROR 						= 3;

	private final Context mContext;
	/**
	 * Holds the constructor found for each message class; it is reused only while its parameter
	 * count still equals init params plus request params.
	 */
	private final Map<Class, Constructor> mCache 						= new HashMap<Class, Constructor>();
	/**
	 * Maps each pending message to its listener. The table's size drives the start and finish
	 * events. An entry stays after a network or geolocation failure so the replayed message can
	 * still find its listener.
	 */
	private final Map<Message, ResponseListener> mResponceTable 		= new HashMap<Message, ResponseListener>();
	private final ApiEventListener mEventListener;
	private final Handler mHandler;
	/**
	 * Filled by createInitParams during construction and used only when matching constructors.
	 */
	private final Object[] mInitParams;

	protected final Session mSession;
	private final NetDevice mNetDevice;
    private final LocationManager locationManager;

	/**
	 * Holds messages whose callers are blocked in syncWithMessage; the worker thread removes its
	 * message in its finally block.
	 */
	private final List<Message<Session, Response>> mSyncMessages 		= new LinkedList<Message<Session, Response>>();

	public interface ApiEventListener<A extends Api> {
		public void onApiStartRequest();
		public void onApiFinishRequest();
		public void onApiError(A api, Message.ErrorCode code);
	}
	
	public static class InvalidRequestException extends IllegalArgumentException {

		public InvalidRequestException(String msg) {
			super(msg);
		}
	}

	public static class InvalidParametersException extends IllegalArgumentException {

		public InvalidParametersException(String msg) {
			super(msg);
		}
	}

	/**
	 * Written from worker threads when a ServerError or JSONException is caught.
	 */
	private String mLastServerFailCode;

	public String getLastServerFailCode() {
		return mLastServerFailCode;
	}

	/**
	 * Set by the first network failure so only that one is reported, and cleared by wakeNetMsg;
	 * both flags are read and written under the mMsgNet lock.
	 */
	private boolean mIsNetCalled = false;
    private boolean isNoGeolocation = false;

	public boolean hasNetProblem() {
		synchronized (mMsgNet) {
			return mIsNetCalled;
		}
	}

    public boolean hasGeolocationProblem() {
        synchronized (mMsgNet) {
            return isNoGeolocation;
        }
    }
	
	/**
	 * If the network is off or no geolocation provider is enabled, the error goes straight to the
	 * listener on the calling thread. Otherwise, when either flag is set, every queued message is
	 * restarted and the queue and flags are cleared.
	 */
	public void wakeNetMsg() {
        if (!mNetDevice.isSwitchedOn()) {
            mEventListener.onApiError(this, Message.ErrorCode.CODE_NETWORK_ACCESS);
        }
        else if (!isGeolocationAllowed()) {
            mEventListener.onApiError(this, Message.ErrorCode.CODE_GEOLOCATION_DISABLED);
        }
		else {
			synchronized (mMsgNet) {
                if (mIsNetCalled || isNoGeolocation) {
                    for (Message m : mMsgNet) {
                        // notify is false, so a replay does not schedule another start event.
                        onMessageAlive(m, false);
                    }
                    mMsgNet.clear();
                    if (mIsNetCalled)
                        mIsNetCalled = false;
                    if (isNoGeolocation)
                        isNoGeolocation = false;
                }
			}
		}
	}

	/**
	 * Drops the queued messages and every pending listener without replaying anything, so results
	 * still arriving for them find no listener.
	 */
	public void wakeNetMsgManual() {
		synchronized (mMsgNet) {
			mIsNetCalled = false;
			mMsgNet.clear();
			synchronized (mResponceTable) {
				mResponceTable.clear();
			}
		}
	}

	/**
	 * Any later result for a forgotten message throws IllegalStateException in onFinishRequest,
	 * which is printed and ignored.
	 */
	public void drain() {
		synchronized (mResponceTable) {
			mResponceTable.clear();
		}
	}

	/**
	 * The message must still be pending in mResponceTable, or a RuntimeException is thrown before
	 * anything blocks.
	 */
	public void syncWithMessage(Message<Session, Response> message) {
		synchronized (mResponceTable) {
			if (!mResponceTable.containsKey(message)) {
				throw new RuntimeException("Message not found for sync");
			}
		}
		synchronized (mSyncMessages) {
			mSyncMessages.add(message);
		}
		// Loops on wakeups until the worker has removed the message from mSyncMessages, or its thread
		// has ended before the message was added; the check is made under the message's lock, so a
		// wakeup cannot come between it and the wait, and the wait is timed for a thread that ends.
		do {
			try {
				synchronized (message) {
					synchronized (mSyncMessages) {
						if (!mSyncMessages.contains(message) || !message.getCurrentThread().isAlive()) {
							mSyncMessages.remove(message);
							break;
						}
					}
					message.wait(100);
				}
			} catch (InterruptedException e) {}
		} while (true);
	}

	private final List<Message> mMsgNet = new LinkedList<Message>();

	protected Message makeRequestWide(ResponseListener pListener, Class<? extends Message> pMessageClass, boolean pGet, Object... pParams) throws InvalidRequestException, InvalidParametersException {
		Message lMessage = null;
		try {
			Constructor lConstructor = null;
			boolean lCached;
			synchronized (mCache) {
				// A cached constructor counts only if its parameter count still matches the
				// current argument count.
				lCached = mCache.containsKey(pMessageClass)
						&& mCache.get(pMessageClass).getParameterTypes().length == mInitParams.length + pParams.length;
			}
			if (lCached) {
				synchronized (mCache) {
					lConstructor = mCache.get(pMessageClass);
				}
			} else {
				Constructor<?>[] lConstructors = pMessageClass.getConstructors();
				boolean lFound = false;
				// the last matching constructor is used
				for (Constructor lConstr : lConstructors) {
					Class[] lClasses = lConstr.getParameterTypes();
					if (lClasses.length != mInitParams.length + pParams.length) {
						continue;
					}
					lFound = true;
					for (int i = 0; i < mInitParams.length; i++) {
						// A null argument matches any parameter type, so only non-null arguments
						// are checked with isInstance.
						if (mInitParams[i] == null || lClasses[i].isInstance(mInitParams[i])) {
							continue;
						}
						lFound = false;
						break;
					}
					if (lFound)
						for (int i = 0; i < pParams.length; i++) {
							if (pParams[i] == null || lClasses[mInitParams.length + i].isInstance(pParams[i])) {
								continue;
							}
							lFound = false;
							break;
						}
					if (lFound) {
						lConstructor = lConstr;
					}
				}
				if (lConstructor == null) {
					throw new Exception("Message constructor not found");
				}
				synchronized (mCache) {
					mCache.put(pMessageClass, lConstructor);
				}
			}
			// The arguments are this api and the session followed by the request params, so params
			// ("a", 5) give [api, session, "a", 5].
			Object[] lParams = new Object[pParams.length + 2];
			lParams[0] = this;
			lParams[1] = mSession;

			System.arraycopy(pParams, 0, lParams, 2, pParams.length);
			lMessage = (Message) lConstructor.newInstance(lParams);
			synchronized (mResponceTable) {
				mResponceTable.put(lMessage, pListener);
			}
			// The running thread is stored so that syncWithMessage can check whether it is still
			// alive.
			lMessage.setCurrentThread(onMessageAlive(lMessage, true));
		} catch (Exception e) {
			if (mSession.debug) {
				e.printStackTrace();
			}
			throw new InvalidParametersException(pMessageClass.getSimpleName());
		}
		return lMessage;
	}
	
	protected Thread onMessageAlive(final Message message, final boolean notify) {
		Thread lThread = new Thread() {
			@Override
			public void run() {
				try {
					// The mock-location check comes first, so while it is on every request fails
					// with CODE_GEOLOCATION_EMULATION_WORKS.
					if (isGeolocationEmulationUsed()) {
						throw new GeolocationEmulationException();
					}
					if (!mNetDevice.isSwitchedOn()) {
						// This plain Exception reaches the final catch, which queues the message
						// as a network failure.
						throw new Exception();
					}
					final String lEnc = message.encode();
					if (mSession.debug) {
						Log.i("Api: send to " + message.getUrl(), lEnc);
					}
					if (notify) {
						synchronized (mResponceTable) {
							// The start event is scheduled only when this is the only pending
							// request. If the request finishes within 100 ms, onFinishRequest
							// removes the pending start, so the listener sees only the finish,
							// which comes 600 ms later.
							if (mResponceTable.size() == 1) {
								if (mHandler.hasMessages(MSG_API_START_REQUEST)) {
									mHandler.removeMessages(MSG_API_START_REQUEST);
								}
							    if (mHandler.hasMessages(MSG_API_FINISH_REQUEST)) {
									mHandler.removeMessages(MSG_API_FINISH_REQUEST);
								}
								mHandler.sendEmptyMessageDelayed(MSG_API_START_REQUEST, 100);
							}
						}
					}
					final String lRec = mNetDevice.http(message.getUrl(), lEnc, message.isGet(), message.getMimeType());
					if (mSession.debug) {
						Log.i("Api: receive from " + message.getUrl(), lRec);
					}
					onReceiveByMessage(message, lRec);
				} catch (Message.ServerError e) {
					if (mSession.debug) {
						e.printStackTrace();
					}
					mLastServerFailCode = e.fail;
					message.performFinishFailed(Message.ErrorCode.CODE_SERVER_ERROR);
				} catch (TimeoutException e) {
					message.performFinishFailed(Message.ErrorCode.CODE_TIMEOUT);
				} catch (FileNotFoundException e) {
					message.performFinishFailed(Message.ErrorCode.CODE_PAGE_NOT_FOUND);
				} catch (JSONException e) {
					mLastServerFailCode = "failure response";
					message.performFinishFailed(Message.ErrorCode.CODE_SERVER_ERROR);
				} catch (GeolocationDisabledException e) {
                    onGeolocationDisabled(message);
                } catch (GeolocationEmulationException e) {
                    onGeolocationEmulationWorks(message);
                } catch (Exception e) {
					if (mSession.debug) {
						e.printStackTrace();
					}
                    onNetworkDisabled(message);
				} finally {
					// Removes the message so the wait loop in syncWithMessage exits, then wakes
					// its caller.
					boolean lSync;
					synchronized (mSyncMessages) {
						lSync = mSyncMessages.remove(message);
					}
					if (lSync) {
						message.goSync();
					}
				}
			}
		};
		lThread.start();
		return lThread;
	}

    /**
     * Queues the message for replay, under the mMsgNet lock like the other failure paths.
     */
    private void onGeolocationEmulationWorks(Message message) {
        synchronized (mMsgNet) {
            mMsgNet.add(message);
        }
        message.performFinishFailed(Message.ErrorCode.CODE_GEOLOCATION_EMULATION_WORKS);
    }

    /**
     * Each message is queued, but only the first one reports an error until wakeNetMsg clears the
     * flag.
     */
    protected void onGeolocationDisabled(Message message) {
        synchronized (mMsgNet) {
            mMsgNet.add(message);
            if (!isNoGeolocation) {
                isNoGeolocation = true;
                message.performFinishFailed(Message.ErrorCode.CODE_GEOLOCATION_DISABLED);
            }
        }
    }

    /**
     * As with geolocation, only the first network failure is reported; later ones are queued
     * silently.
     */
    protected void onNetworkDisabled(Message message) {
        synchronized (mMsgNet) {
            mMsgNet.add(message);
            if (!mIsNetCalled) {
                mIsNetCalled = true;
                message.performFinishFailed(Message.ErrorCode.CODE_NETWORK_ACCESS);
            }
        }
    }

    /**
     * Exceptions from onReceive propagate to the worker's catch blocks, which pick the error code.
     */
    protected void onReceiveByMessage(Message message, String rec) throws Exception{
		message.performFinishOk(message.onReceive(rec));
	}
	
	/**
	 * Called from the Api constructor, so it runs before the subclass's field initializers and
	 * cannot rely on them.
	 */
	abstract protected Object[] createInitParams();
	
	protected Api(Context context, NetDevice netDevice, Session sessionInner, ApiEventListener<A> eventListener){
		mSession = sessionInner;
		mNetDevice = netDevice;
		mInitParams = createInitParams();
		mEventListener = eventListener;
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        mContext = context;

        try {
            // A single location update is requested to warm up providers, on the main looper since
            // the constructing thread may have none; an IllegalArgumentException, such as no
            // matching provider, is ignored.
            locationManager.requestSingleUpdate(new Criteria(), locationListener, Looper.getMainLooper());

        }
        catch (IllegalArgumentException ignored) {

        }

		// The handler uses the constructing thread's looper, or the main looper if that thread has
		// none; all listener callbacks run there.
		Looper looper = Looper.myLooper();
        if (looper==null)
            looper = Looper.getMainLooper();

		mHandler = new Handler(looper) {
			@Override
			public void handleMessage(android.os.Message msg) {
				switch(msg.what) {
					case MSG_API_START_REQUEST: {
						mEventListener.onApiStartRequest();
						break;
					}
					case MSG_API_FINISH_REQUEST: {
						mEventListener.onApiFinishRequest();
						break;
					}
					case MSG_API_CATCH_ERROR: {
						mEventListener.onApiError(Api.this, (Message.ErrorCode) msg.obj);
						break;
					}
				}
			}
		};
	}
	
	/**
	 * Throws IllegalStateException when the message has no listener, for example after drain. A
	 * failure passed with success false keeps the entry. Once the table is empty, any pending
	 * start or finish is cancelled and the finish is posted 600 ms later.
	 */
	private ResponseListener onFinishRequest(Message<Session, Response> message, boolean success) throws IllegalStateException{
		synchronized (mResponceTable) {
			ResponseListener lListener = mResponceTable.get(message);
			if (lListener == null) {
				throw new IllegalStateException();
			}
			if (success) {
				mResponceTable.remove(message);
			}
			if (mResponceTable.isEmpty()) {
				if (mHandler.hasMessages(MSG_API_START_REQUEST)) {
					mHandler.removeMessages(MSG_API_START_REQUEST);
				}
				if (mHandler.hasMessages(MSG_API_FINISH_REQUEST)) {
					mHandler.removeMessages(MSG_API_FINISH_REQUEST);
				}
				mHandler.sendEmptyMessageDelayed(MSG_API_FINISH_REQUEST, 600);
			}
			return lListener;
		}
	}
	
	/**
	 * Runs the listener on the handler's thread and removes the message's entry.
	 */
	void makeResponceOk(final Message<Session, Response> message, final Response responce) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					onFinishRequest(message, true).onResponseOk(responce);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	void makeResponceFailed(final Message<Session, Response> message, final Message.ErrorCode code) {
		// Show message
		mHandler.sendMessage(mHandler.obtainMessage(MSG_API_CATCH_ERROR, code));
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// Network and geolocation-disabled failures keep the entry and call
					// onInternetAccessError; every other code removes it and calls
					// onResponseError.
					if (Message.ErrorCode.CODE_NETWORK_ACCESS != code && Message.ErrorCode.CODE_GEOLOCATION_DISABLED != code) {
						onFinishRequest(message, true).onResponseError();
                    }
					else {
						onFinishRequest(message, false).onInternetAccessError();
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	protected Message makeRequest(ResponseListener callback, Class<? extends Message> pMessageClass, Object... params) throws InvalidRequestException, InvalidParametersException {
		// Delegates with pGet set to true.
		return makeRequestWide(callback, pMessageClass, true, params);
	}

	private final LocationListener locationListener =  new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

	public boolean isGeolocationEmulationUsed() {
		String res = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
	    // Any setting other than "0" counts as mock locations being allowed; an absent one does not.
	    return res != null && !res.equals("0");
	}

    /**
     * Picks the best enabled provider other than the passive one and requests one update on the
     * main looper. It returns that provider's last known fix right away, which can be null or
     * older than the update; it returns null when there is no such provider.
     */
    public Location getDeviceLocation() {
        Criteria lCriteria = new Criteria();
        String lBestProvider = locationManager.getBestProvider(lCriteria, true);
        Location lLocation = null;
        if (lBestProvider != null && !lBestProvider.equals(LocationManager.PASSIVE_PROVIDER)) {
            locationManager.requestSingleUpdate(lBestProvider, locationListener, Looper.getMainLooper());
            lLocation = locationManager.getLastKnownLocation(lBestProvider);
        }
        return lLocation;
    }

    /**
     * True as soon as any enabled provider with a non-empty name other than the passive one is
     * found.
     */
    public boolean isGeolocationAllowed() {
        List<String> lProviderList = locationManager.getProviders(true);
        if (null != lProviderList && !lProviderList.isEmpty()) {
            for (String lProvider : lProviderList)
                if (!TextUtils.isEmpty(lProvider) && !lProvider.equals(LocationManager.PASSIVE_PROVIDER))
                    return true;
        }
        return false;
    }

	protected void setLastServerFailCode(String lastServerFailCode) {
		this.mLastServerFailCode = lastServerFailCode;
	}

    @Override
    protected void finalize() throws Throwable {
        // Unregisters the location listener added in the constructor and in getDeviceLocation.
        locationManager.removeUpdates(locationListener);
        super.finalize();
    }

}
