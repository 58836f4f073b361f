/*
 * The payment library's example, under Robolectric (the host here). The host's part: network on,
 * a location provider with a fix, the mock-location setting "0" and the permissions the library
 * checks. Against the payment stand-in it calls each public call of Pay and prints each callback.
 */
package ua.renlalix.payoneclicklib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PayApiServer;
import ua.renlalix.framework.api.Api.ApiEventListener;
import ua.renlalix.framework.api.Message;
import ua.renlalix.payoneclicklib.model.Card;
import ua.renlalix.payoneclicklib.model.PayData;
import ua.renlalix.payoneclicklib.model.Transaction;

/**
 * Calls run for each step, and run waits until a callback calls finish. The done flag and cardId
 * carry state between steps, so the steps must stay in this order: cardId comes from the card list
 * fetched after addCard.
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

    /**
     * Passed to addCard as is, and looked up with a leading "+" when the OTP the server sent is
     * fetched.
     */
    private static final String PHONE = "380501234567";
    /**
     * run clears it before each call and finish sets it; it is atomic because callbacks may set it
     * from another thread.
     */
    private final AtomicBoolean done = new AtomicBoolean();
    private PayApiServer server;
    /**
     * Overwritten by each successful card list with the id of its last card, and read later by
     * setDefaultCard and by the payment data; it stays null until a list with at least one card
     * arrives.
     */
    private String cardId;

    @Test
    public void example() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions, the mock-location setting and a location fix are in place before any Pay is
        // built.
        prepareHost(app);
        // Kept in a field because the OTP callbacks read the codes the server recorded.
        server = new PayApiServer();
        server.start();

        // Only errors are printed, with the library's last server fail code; the start and finish
        // hooks do nothing.
        ApiEventListener<Api> events = new ApiEventListener<Api>() {
            public void onApiStartRequest() {
            }

            public void onApiFinishRequest() {
            }

            public void onApiError(Api api, Message.ErrorCode code) {
                System.out.println("onApiError " + code + " " + api.getLastServerFailCode());
            }
        };
        final Pay pay = new Pay(app, events, UUID.randomUUID().toString(), "merchant-1");
        // Built without the random UUID argument; the next line prints the imei value its session
        // holds.
        Pay bySerial = new Pay(app, events, "merchant-1");
        System.out.println("device serial: " + bySerial.getSession().imei);

        run(() -> bySerial.getCards(cardList("getCards (by serial)")));
        run(() -> pay.getCards(cardList("getCards")));

        run(() -> pay.addCard(PHONE, new Pay.AddCardCallBack() {
            public void onAddCardSuccess() {
                finish("onAddCardSuccess");
            }

            public void onAddCardFailed() {
                finish("onAddCardFailed");
            }

            // No finish here, so run keeps waiting. The OTP the server sent for "add_card" is
            // passed back, and the wait ends with onAddCardSuccess, onAddCardFailed or
            // onBackPressed, or with onOtpFailed.
            public void onReceiveOtpSend(Pay.OtpCheckListener otpCheckListener) {
                System.out.println("addCard: onReceiveOtpSend");
                otpCheckListener.onOtpCheck(PHONE, server.sentOtp("add_card", "+" + PHONE), otp("addCard"));
            }

            public void onBackPressed() {
                finish("onBackPressed");
            }
        }));
        // Fetched again so that cardId picks up the card just added.
        run(() -> pay.getCards(cardList("getCards")));

        // The lambda reads cardId when run calls it, after the refresh above.
        run(() -> pay.setDefaultCard(cardId, new Pay.SetDefaultCardCallBack() {
            public void onSetDefCardSuccess() {
                finish("onSetDefCardSuccess " + cardId);
            }

            public void onSetDefCardFailed() {
                finish("onSetDefCardFailed");
            }
        }));

        PayData payData = new PayData();
        payData.setAmount("120.00");
        payData.setCcy("UAH");
        payData.setDescription("Ticket Kyiv - Zhytomyr");
        payData.setCardId(cardId);
        // Every payment callback calls finish, onReceiveOtpSend included, so that one ends the
        // wait without answering the OTP. Meanwhile, run's loop answers any 3-D Secure page that
        // is opened.
        run(() -> pay.pay(payData, payment("pay")));
        // Called outside run, so only a NullArgumentException thrown at once is reported here;
        // nothing waits for a callback.
        try {
            pay.pay(new PayData(), payment("pay"));
        } catch (NullArgumentException e) {
            System.out.println("pay without an amount: NullArgumentException " + e.getMessage());
        }

        run(() -> pay.getHistory(new Pay.GetHistoryCallBack() {
            public void onGetHistorySuccess(List<Transaction> transactions) {
                for (Transaction t : transactions) {
                    System.out.println("  " + t.getDate() + " " + t.getAmount() + " " + t.getCcy() + " "
                            + t.getDtStatus() + " " + t.getDescription());
                }
                finish("onGetHistorySuccess " + transactions.size());
            }

            public void onGetHistoryFailed() {
                finish("onGetHistoryFailed");
            }
        }));

        // Here the OTP is looked up under "delete_user" by the session's imei, not by the phone.
        run(() -> pay.delLink(new Pay.DelLinkCallBack() {
            public void onDelLinkSuccess() {
                finish("onDelLinkSuccess");
            }

            public void onDelLinkFailed() {
                finish("onDelLinkFailed");
            }

            public void onReceiveOtpSend(Pay.OTPListener otpListener) {
                System.out.println("delLink: onReceiveOtpSend");
                otpListener.onOtpCheck(server.sentOtp("delete_user", pay.getSession().imei), otp("delLink"));
            }
        }));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved so it can be put back; setting null makes the
        // ConnectivityManager report no network.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        System.out.println("network off");
        // Called outside run, and its answer is not awaited. The "(parked)" label marks its
        // callback if it shows up later in the output.
        pay.getCards(cardList("getCards (parked)"));
        idle(1000);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        System.out.println("network on: dropErrorFlags");
        // dropErrorFlags takes no callback, so run ends on whichever pending callback calls
        // finish, or prints "no answer" after the limit.
        run(pay::dropErrorFlags);

        // Both instances are destroyed before the server stops.
        pay.reset();
        pay.destroy();
        bySerial.destroy();
        System.out.println("destroyed");
        server.stop();
    }

    /**
     * The host's part: the permissions the library checks, the mock-location setting "0" and a
     * location provider with a fix (the network is on in Robolectric).
     */
    public static void prepareHost(Application app) {
        // Grants the location and phone-state permissions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.45);
        fix.setLongitude(30.52);
        // Enables GPS and gives it a fix at 50.45, 30.52.
        shadowOf(locationManager).simulateLocation(fix);
    }

    /**
     * The WebView's part, which the host plays here: BrowserActivity is started from the intent and
     * the page's answer, a paypb: link, is handed to its WebViewClient.
     */
    public static void answerPage(Intent intent, String answer) {
        // setup() makes BrowserActivity create its views from the intent.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        // Expects the WebView to be the first child of the content view.
        WebView webView = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        // shouldOverrideUrlLoading is called directly with the answer, as if the page had
        // navigated to that link.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, answer);
    }

    /**
     * Every card in the list overwrites cardId, so the last one remains. For example, cards A and
     * B, with B the default, print " A B (default)" and leave cardId at B.
     */
    private Pay.CardListCallBack cardList(final String call) {
        return new Pay.CardListCallBack() {
            public void onGetCardListSuccess(List<Card> cards) {
                StringBuilder text = new StringBuilder();
                for (Card card : cards) {
                    cardId = card.getCard_id();
                    text.append(" ").append(card.getCard_id()).append(card.getDefault_card() ? " (default)" : "");
                }
                finish(call + ": onGetCardListSuccess" + text);
            }

            public void onGetCardListFailed() {
                finish(call + ": onGetCardListFailed");
            }
        };
    }

    private Pay.PaymentCallBack payment(final String call) {
        return new Pay.PaymentCallBack() {
            public void onPaymentProcessing() {
                finish(call + ": onPaymentProcessing");
            }

            public void onPaymentFailed() {
                finish(call + ": onPaymentFailed");
            }

            public void onPaymentSuccess() {
                finish(call + ": onPaymentSuccess");
            }

            public void onReceiveOtpSend(Pay.OtpCheckListener otpCheckListener) {
                finish(call + ": onReceiveOtpSend");
            }

            public void onBackPressed() {
                finish(call + ": onBackPressed");
            }
        };
    }

    /**
     * onOtpSuccess only prints, so the wait goes on until the outer callback reports; onOtpFailed
     * ends it.
     */
    private Pay.OtpCallBack otp(final String call) {
        return new Pay.OtpCallBack() {
            public void onOtpSuccess() {
                System.out.println(call + ": onOtpSuccess");
            }

            public void onOtpFailed() {
                finish(call + ": onOtpFailed");
            }
        };
    }

    /**
     * Once BrowserActivity is started, its 3-D Secure page is fetched and the page's link answered.
     */
    private void openBrowserIfStarted() {
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // handled once; with none started, nothing happens.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra("url");
        System.out.println("BrowserActivity started with " + url);
        try (InputStream in = new URL(url).openStream()) {
            // The "\\A" delimiter makes the whole stream one token; an empty page throws, and the
            // exception is rethrown below.
            String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            // The page must contain "paypb:" followed later by "\">". For href="paypb:ok?x=1">
            // this passes paypb:ok?x=1; if either marker is missing, substring throws.
            answerPage(intent, page.substring(page.indexOf("paypb:"), page.indexOf("\">")));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void run(Runnable call) throws InterruptedException {
        done.set(false);
        call.run();
        // At most 200 rounds of idle(50), about ten seconds plus the looper's work. Each round
        // also answers a BrowserActivity that may have been started.
        for (int i = 0; i < 200 && !done.get(); i++) {
            idle(50);
            openBrowserIfStarted();
        }
        if (!done.get()) {
            System.out.println("no answer");
        }
    }

    private void finish(String text) {
        System.out.println(text);
        done.set(true);
    }

    /**
     * The looper is idled before and after the sleep, so tasks posted by background threads during
     * the pause run before this returns.
     */
    private static void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
