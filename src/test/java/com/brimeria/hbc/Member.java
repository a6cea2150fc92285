/*
 * Gives native-screen tests a member of their own, with no shared fixture. Phone numbers come from
 * a counter seeded by the clock. register posts an encrypted, md5-hashed form straight to the
 * server. loggedIn goes through a real LoginActivity and waits on UserData.isLogin. It needs a
 * Robolectric environment and drains the started-activity queue, so call it before a test reads
 * that queue.
 */
package com.brimeria.hbc;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import com.brimeria.hbc.data.UserData;
import com.brimeria.hbc.tools.Function;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import host.Host;
import parkserver.ParkServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper shared by the native screens' tests: a fresh member, registered as RegisterActivity
 * registers (api/Member/Register through Function.postBody) and logged in through LoginActivity
 * itself, so data.UserData and the saved credentials are what the app sets after a login.
 */
public final class Member {

    /** The password every fresh member gets. */
    public static final String PASSWORD = "abc123";

    /**
     * Seeded from nanoTime so runs start from different numbers; atomic, so no two calls in a run
     * share a value.
     */
    private static final AtomicInteger next = new AtomicInteger((int) (System.nanoTime() % 1000000));

    private Member() {
    }

    /** A phone number no member has used in this run. */
    public static String freshPhone() {
        // Counter 123457 gives "13900123457": "139" plus eight zero-padded digits, always eleven
        // characters, so substring(7) in register takes the last four.
        return String.format("139%08d", next.incrementAndGet() % 100000000);
    }

    /** Registers phone with PASSWORD as RegisterActivity does; the server's answer. */
    public static JSONObject register(String phone) throws Exception {
        ParkServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The password goes out as Function.md5 of PASSWORD, and the name is "会员" plus the last
        // four digits; JSONObject.quote escapes each value.
        String parameter = "{\"Phone\":" + JSONObject.quote(phone)
                + ",\"Password\":" + JSONObject.quote(Function.md5(PASSWORD))
                + ",\"Name\":" + JSONObject.quote("会员" + phone.substring(7)) + "}";
        String body = "{\"JsonValue\":\"" + Function.encrypt(parameter) + "\"}";
        return new JSONObject(Function.postBody(app.getString(R.string.service_url) + "api/Member/Register", body, app));
    }

    /**
     * Registers a fresh phone and logs it in through LoginActivity: afterwards data.UserData holds
     * the member (isLogin "true", id, hbToken...) and the credentials are saved. The queue of
     * started activities is emptied (the login starts MainActivity). Returns the phone number.
     */
    public static String loggedIn(Host host) throws Exception {
        String phone = freshPhone();
        JSONObject answer = register(phone);
        // Any Status but "1" aborts with the server's whole answer in the message.
        if (!"1".equals(answer.getString("Status"))) throw new IllegalStateException(answer.toString());
        // Reset so the wait below only ends on this login, not on a login an earlier test left
        // set.
        UserData.isLogin = "false";
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText(phone);
        ((EditText) login.findViewById(R.id.et_psd)).setText(PASSWORD);
        login.findViewById(R.id.login_login).performClick();
        // Gives the login at most 100 rounds of settle(50) to set isLogin.
        for (int i = 0; i < 100 && !"true".equals(UserData.isLogin); i++) {
            Host.settle(50);
        }
        if (!"true".equals(UserData.isLogin)) throw new IllegalStateException("login failed for " + phone);
        // Each call removes one queued start, so the empty loop ends once the queue is empty.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop MainActivity's start (and any before it)
        }
        login.finish();
        return phone;
    }
}
