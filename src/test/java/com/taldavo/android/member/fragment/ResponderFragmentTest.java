package com.taldavo.android.member.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.taldavo.android.member.entities.MemberAppData;
import com.taldavo.android.member.entities.creditcard.CreatePaymentRequest;
import com.taldavo.android.member.entities.creditcard.PaymentMethod;
import com.taldavo.android.member.entities.member.Member;
import com.taldavo.android.member.entities.participant.VideoParticipant;
import com.taldavo.android.member.entities.practices.PracticeList;
import com.taldavo.android.member.host.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Responders of each family through RestClientResponderFragment, RestClientService and the
 * replacement server back to their listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponderFragmentTest {

    public static class Host extends FragmentActivity implements
            LoginResponderFragment.OnLoginListener,
            GetAccountInfoResponderFragment.OnAccountInfoRetrievedListener,
            PracticesResponderFragment.OnPracticesUpdatedListener,
            CancelAppointmentResponderFragment.onCancelAppointmentListener,
            UpdateMemberPaymentResponderFragment.OnUpdatedMemberPaymentListener,
            GetVideoParticipantResponderFragment.OnVideoParticipantRetrievedListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onLoginSuccess(String accountKey, String deviceToken) {
            MemberAppData.getInstance().setAccountKey(accountKey);
            MemberAppData.getInstance().setDeviceToken(deviceToken);
            calls.add("login");
        }

        @Override
        public void onLoginError(int code) {
            calls.add("login error " + code);
        }

        @Override
        public void onAccountInfoRetrieved(Member memberInfo) {
            calls.add("member " + memberInfo.getUsername());
        }

        @Override
        public void onPracticeSearchResultResponse(PracticeList practiceList, String searchTerm) {
            calls.add("search " + searchTerm + " " + practiceList.getPractices().size());
        }

        @Override
        public void onPracticesUpdated(PracticeList practiceList) {
            calls.add("practices " + practiceList.getPractices().size());
        }

        @Override
        public void onCancelAppointmentResponse() {
            calls.add("cancelled");
        }

        @Override
        public void onCancelAppointmentErrorResponse() {
            calls.add("cancel error");
        }

        @Override
        public void onUpdatedMemberPayment(PaymentMethod paymentMethod) {
            calls.add("card " + paymentMethod.getLastDigits());
        }

        @Override
        public void onUpdatedMemberPaymentError() {
            calls.add("card error");
        }

        @Override
        public void onVideoParticipantRetrieved(VideoParticipant videoParticipant) {
            calls.add("guest " + videoParticipant.getConferenceId());
        }

        @Override
        public void onVideoParticipantRetrievedError() {
            calls.add("guest error");
        }
    }

    private AndroidHost system;
    private Host host;

    @Before
    public void setUp() throws Exception {
        system = new AndroidHost();
        host = Robolectric.setupActivity(Host.class);
    }

    @After
    public void tearDown() {
        system.stop();
    }

    private String send(Fragment responder) {
        host.getSupportFragmentManager().beginTransaction().add(responder, null).commit();
        system.run();
        return host.calls.isEmpty() ? null : host.calls.remove(0);
    }

    private void signIn(String user, String password) {
        assertEquals("login", send(LoginResponderFragment.newInstance(user, password)));
        assertEquals("member " + user, send(GetAccountInfoResponderFragment.newInstance(MemberAppData.getInstance().getAccountKey())));
    }

    @Test
    public void signsInAndListsAndSearchesTheMembersPractices() {
        assertEquals("login error 401", send(LoginResponderFragment.newInstance("member", "wrong")));
        signIn("member", "password1");

        assertEquals("practices 3", send(PracticesResponderFragment.newInstance()));
        assertTrue(send(PracticesResponderFragment.newInstance("harbor")).startsWith("search harbor "));
    }

    @Test
    public void cancelsAnEarlyAppointmentOnceAndRefusesAnUnknownOne() {
        signIn("member", "password1");

        assertEquals("cancelled", send(CancelAppointmentResponderFragment.newInstance("eng-appt-later")));
        assertEquals("cancel error", send(CancelAppointmentResponderFragment.newInstance("eng-appt-later")));
        assertEquals("cancel error", send(CancelAppointmentResponderFragment.newInstance("no-such-visit")));
    }

    @Test
    public void savesAValidCardAsJsonAndRefusesAnInvalidOne() {
        signIn("solo", "password1");
        CreatePaymentRequest card = new CreatePaymentRequest();
        card.setNameOnCard("Solo Member");
        card.setCreditCardNumber("4111111111111111");
        card.setCreditCardMonth(11);
        card.setCreditCardYear(2030);
        card.setCreditCardZip("02139");
        card.setCreditCardSecCode("123");
        card.setAddress1("1 Main St");
        card.setCity("Boston");
        card.setState("MA");
        card.setCountry("US");
        assertEquals("card 1111", send(UpdateMemberPaymentResponderFragment.newInstance(card)));

        card.setCreditCardNumber("123");
        assertEquals("card error", send(UpdateMemberPaymentResponderFragment.newInstance(card)));
    }

    @Test
    public void findsAnInvitedGuestAnonymously() {
        MemberAppData.getInstance().clearAccount();

        assertEquals("guest room-eng-live-1", send(GetVideoParticipantResponderFragment.newInstance("inv-guest-1")));
        assertEquals("guest error", send(GetVideoParticipantResponderFragment.newInstance("inv-unknown")));
    }
}
