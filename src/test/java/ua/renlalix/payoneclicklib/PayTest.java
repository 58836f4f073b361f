package ua.renlalix.payoneclicklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bravatra.sanavto.Loop;
import stubs.PayApiServer;
import ua.renlalix.framework.api.Api.ApiEventListener;
import ua.renlalix.framework.api.Message;
import ua.renlalix.framework.network.NetDevice;
import ua.renlalix.payoneclicklib.model.Card;
import ua.renlalix.payoneclicklib.model.PayData;
import ua.renlalix.payoneclicklib.model.Session;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    private static final String PHONE = "380501234567";

    /**
     * Event log shared by all callbacks; awaited texts are matched exactly, so "cards" waits for
     * an empty card list only.
     */
    private final List<String> calls = new ArrayList<>();
    private Application app;
    private PayApiServer server;
    private Pay pay;
    /**
     * Set from onApiError, so tests can read the server's failure text after an error.
     */
    private Api api;
    private ApiEventListener<Api> listener;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PayExample.prepareHost(app);
        server = new PayApiServer();
        server.start();
        listener = new ApiEventListener<Api>() {
            public void onApiStartRequest() {
            }

            public void onApiFinishRequest() {
            }

            // Errors are logged as "error " plus the code name, for example "error
            // CODE_SERVER_ERROR".
            public void onApiError(Api errorApi, Message.ErrorCode code) {
                api = errorApi;
                calls.add("error " + code);
            }
        };
        // A random id per test keeps sessions apart.
        pay = new Pay(app, listener, UUID.randomUUID().toString(), "merchant-1");
    }

    @After
    public void tearDown() {
        // The stub's fields are static, so leaving them set would change how later tests are
        // answered.
        PayApiServer.paidStatus = null;
        PayApiServer.cardCheck = true;
        server.stop();
    }

    private void await(String call) {
        Loop.until(() -> calls.contains(call));
    }

    /**
     * Logs "cards" and, for each card, a space, its id and "*" when it is the default: one default
     * card with id card-2 gives "cards card-2*".
     */
    private Pay.CardListCallBack cardList() {
        return new Pay.CardListCallBack() {
            public void onGetCardListSuccess(List<Card> cards) {
                StringBuilder text = new StringBuilder("cards");
                for (Card card : cards) {
                    text.append(' ').append(card.getCard_id()).append(card.getDefault_card() ? "*" : "");
                }
                calls.add(text.toString());
            }

            public void onGetCardListFailed() {
                calls.add("cards failed");
            }
        };
    }

    private Pay.OtpCallBack otp() {
        return new Pay.OtpCallBack() {
            public void onOtpSuccess() {
                calls.add("otp ok");
            }

            public void onOtpFailed() {
                calls.add("otp failed");
            }
        };
    }

    private Pay.PaymentCallBack payment() {
        return new Pay.PaymentCallBack() {
            public void onPaymentProcessing() {
                calls.add("processing");
            }

            public void onPaymentFailed() {
                calls.add("failed");
            }

            public void onPaymentSuccess() {
                calls.add("success");
            }

            // Answers the payment OTP with the code the stub sent for the "pay" action to the
            // phone with a leading plus.
            public void onReceiveOtpSend(Pay.OtpCheckListener listener) {
                calls.add("otp sent");
                listener.onOtpCheck(PHONE, server.sentOtp("pay", "+" + PHONE), otp());
            }

            public void onBackPressed() {
                calls.add("back");
            }
        };
    }

    private PayData payData() {
        PayData data = new PayData();
        data.setAmount("120.00");
        data.setCcy("UAH");
        data.setDescription("Ticket");
        data.setPhone(PHONE);
        return data;
    }

    /** Waits for BrowserActivity and gives it the page's answer. */
    private void answerPage(String answer) {
        // Polls until an activity start is recorded, then consumes it, so the next answerPage sees
        // only newer starts.
        Loop.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        // The page must be the API's 3ds address, built from the payoneclick.api.url system
        // property.
        assertTrue(intent.getStringExtra("url").startsWith(System.getProperty("payoneclick.api.url") + "3ds?"));
        PayExample.answerPage(intent, answer);
    }

    /** Adds a card, answering the browser check with the page given, or with none. */
    private void addCard(String page) {
        pay.addCard(PHONE, new Pay.AddCardCallBack() {
            public void onAddCardSuccess() {
                calls.add("card added");
            }

            public void onAddCardFailed() {
                calls.add("card failed");
            }

            public void onReceiveOtpSend(Pay.OtpCheckListener listener) {
                listener.onOtpCheck(PHONE, server.sentOtp("add_card", "+" + PHONE), otp());
            }

            public void onBackPressed() {
                calls.add("back");
            }
        });
        // Order matters: the OTP is confirmed first, the browser check comes after, and only then
        // is the card reported added.
        await("otp ok");
        if (page != null) {
            answerPage(page);
        }
        await("card added");
    }

    @Test
    public void addedCardIsListedAndCanBeMadeDefault() {
        // The list starts empty; after adding, it holds one card, card-2, marked default.
        pay.getCards(cardList());
        await("cards");
        addCard("paypb://status=success&transaction_id=1&");
        pay.getCards(cardList());
        await("cards card-2*");

        // Setting an unknown card as default fails, reports a server error through the listener
        // and leaves the stub's text as the last fail code.
        pay.setDefaultCard("card-9", new Pay.SetDefaultCardCallBack() {
            public void onSetDefCardSuccess() {
                calls.add("default set");
            }

            public void onSetDefCardFailed() {
                calls.add("default failed");
            }
        });
        await("default failed");
        assertTrue(calls.contains("error CODE_SERVER_ERROR"));
        assertEquals("card not found", api.getLastServerFailCode());
    }

    @Test
    public void addCardAndDelLinkConfirmTheirOtpOnOnePay() {
        addCard("paypb://status=success&transaction_id=1&");
        pay.delLink(new Pay.DelLinkCallBack() {
            public void onDelLinkSuccess() {
                calls.add("link deleted");
            }

            public void onDelLinkFailed() {
                calls.add("link failed");
            }

            public void onReceiveOtpSend(Pay.OTPListener listener) {
                // A wrong code, chosen to differ from the sent one, is tried before the right one;
                // it logs "otp failed" without ending the flow, and after deletion the card list
                // is empty again.
                listener.onOtpCheck("0000".equals(server.sentOtp("delete_user", pay.getSession().imei)) ? "1111" : "0000", otp());
                listener.onOtpCheck(server.sentOtp("delete_user", pay.getSession().imei), otp());
            }
        });
        await("link deleted");
        assertTrue(calls.contains("otp failed"));
        pay.getCards(cardList());
        await("cards");
    }

    @Test
    public void payChecksItsArgumentsAndAnUnpaidPaymentFails() {
        // Each case nulls one field of otherwise valid data; pay must throw NullArgumentException
        // at once with that field's message.
        String[][] cases = {{"amount", "amount_is_null"}, {"ccy", "ccy_is_null"}, {"description", "description_is_null"}};
        for (String[] missing : cases) {
            PayData data = payData();
            if (missing[0].equals("amount")) data.setAmount(null);
            if (missing[0].equals("ccy")) data.setCcy(null);
            if (missing[0].equals("description")) data.setDescription(null);
            try {
                pay.pay(data, payment());
                fail(missing[0]);
            } catch (NullArgumentException e) {
                assertEquals(missing[1], e.getMessage());
            }
        }
        try {
            pay.pay(null, payment());
            fail();
        } catch (NullArgumentException e) {
            assertEquals("payDada_object_is_null", e.getMessage());
        }

        // Valid data with the stub's default status ends in onPaymentFailed, with the decline text
        // kept as the last fail code.
        pay.pay(payData(), payment());
        await("failed");
        assertEquals("payment declined: unpaid", api.getLastServerFailCode());
    }

    @Test
    public void paidStatusesReachTheirCallbacks() {
        // Each status maps to a callback: success to success, send to processing, OTP_send to an
        // OTP round then success, need_check to the browser check.
        PayApiServer.paidStatus = "success";
        pay.pay(payData(), payment());
        await("success");

        PayApiServer.paidStatus = "send";
        pay.pay(payData(), payment());
        await("processing");

        PayApiServer.paidStatus = "OTP_send";
        // calls is cleared so the awaits below cannot match events from earlier payments.
        calls.clear();
        pay.pay(payData(), payment());
        await("otp ok");
        await("success");

        PayApiServer.paidStatus = "need_check";
        calls.clear();
        pay.pay(payData(), payment());
        answerPage("paypb://status=success&transaction_id=2&");
        await("success");

        calls.clear();
        pay.pay(payData(), payment());
        answerPage("paypb://status=failed&transaction_id=3&");
        await("failed");

        calls.clear();
        pay.pay(payData(), payment());
        // An error answer is reported through onApiError with CODE_SERVER_ERROR, and its
        // description becomes the last fail code.
        answerPage("paypb://status=error&description=Card expired&trans_id=4");
        await("error CODE_SERVER_ERROR");
        assertEquals("Card expired", api.getLastServerFailCode());
    }

    @Test
    public void browserAnswersComeOnceFromThisAppAloneUntilDestroy() {
        PayApiServer.paidStatus = "need_check";
        pay.pay(payData(), payment());
        // An answer without a transaction id still counts as success.
        answerPage("paypb://status=success");
        await("success");
        pay.pay(payData(), payment());
        answerPage("paypb://status=failed&transaction_id=2&");
        await("failed");

        // A broadcast with this action sent from outside the browser flow must not complete the
        // payment that starts next.
        app.sendBroadcast(new Intent("pay_need_check").putExtra("enum", BrowserActivity.BrowsStatus.success));
        pay.pay(payData(), payment());
        Loop.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent browser = shadowOf(app).getNextStartedActivity();
        // After destroy the browser's answer must reach no callback; idling the main looper runs
        // anything it posted before the counts are checked, which must be exactly one success and
        // one failure.
        pay.destroy();
        PayExample.answerPage(browser, "paypb://status=success&");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Collections.frequency(calls, "success"));
        assertEquals(1, Collections.frequency(calls, "failed"));
    }

    @Test
    public void aCardCheckedBeforeIsAddedWithoutTheBrowser() {
        // With cardCheck off the stub answers as if the card was checked before, so the card is
        // added with no browser start.
        PayApiServer.cardCheck = false;
        addCard(null);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void payMadeOnAThreadWithoutALooperAnswersOnTheMainOne() throws Exception {
        Pay[] made = new Pay[1];
        // Pay is built on a thread with no Looper; its callbacks must still arrive where await,
        // which idles the main looper, sees them.
        Thread thread = new Thread(() -> made[0] = new Pay(app, listener, UUID.randomUUID().toString(), "merchant-1"));
        thread.start();
        thread.join();
        made[0].getCards(cardList());
        await("cards");
    }

    @Test(timeout = 20000)
    public void syncWithMessageReturnsForARequestAlreadyAnswered() throws Exception {
        // Api is used directly: get_card_list returns its Message, whose thread is joined so the
        // request has finished before syncWithMessage is called; the timeout fails the test if
        // that call blocks.
        Api direct = new Api(app, new NetDevice(app), new Session(false, UUID.randomUUID().toString(), "merchant-1"), listener);
        Message request = direct.get_card_list(null);
        request.getCurrentThread().join();
        direct.syncWithMessage(request);
    }

    @Test
    public void parkedRequestsAreSentAgainByDropErrorFlags() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Offline, the request fails with CODE_NETWORK_ACCESS; dropErrorFlags sends it again,
        // failing a second time as the second entry shows, and once online the same call delivers
        // the card list.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pay.getCards(cardList());
        await("error CODE_NETWORK_ACCESS");
        pay.dropErrorFlags();
        Loop.until(() -> calls.size() == 2);
        assertEquals("error CODE_NETWORK_ACCESS", calls.get(1));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        pay.dropErrorFlags();
        await("cards");
    }

    @Test
    public void destroyEndsPayAndResetForgetsThePhone() {
        pay.getSession().setPhone(PHONE);
        // reset clears the phone held in the session.
        pay.reset();
        assertNull(pay.getSession().getPhone());
        pay.getCards(cardList());
        // A request made before destroy is still answered; after destroy a new call throws
        // IllegalStateException.
        pay.destroy();
        await("cards");
        try {
            pay.getHistory(null);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
