/*
 * Stand-in for the 360 Matrix SDK's screens (a billing and sign-in service, not rebuilt here):
 * one plain screen for each function_code that Matrix.invokeActivity opens, whose buttons answer
 * the caller's callback in the JSON that the SDK's callers read, then close the screen. Sign-in
 * and account switch give a fresh authorization code; payment never completes (no billing here).
 */
package com.qihoopay.insdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoopay.insdk.matrix.Matrix;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Unlike the 360 SDK, whose screens ask for an account and go to 360's servers, no account is
 * asked for here: the sign-in code is a random UUID with its hyphens removed, made on the device,
 * and real-name registration only adds the user id to a set held in Matrix's memory, which starts
 * empty in each new process.
 */
public class ContainerActivity extends Activity {
    private LinearLayout screen;
    private String cancelAnswer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        setContentView(screen);
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        switch (extras.getInt("function_code", -1)) {
        case Matrix.FUNCTION_LOGIN:
        case Matrix.FUNCTION_SWITCH_ACCOUNT: {
            title(extras.getInt("function_code") == Matrix.FUNCTION_LOGIN ? "360 sign-in" : "360 switch account");
            JSONObject data = json("code", UUID.randomUUID().toString().replace("-", ""));
            button("Sign in", json("errno", 0, "data", data).toString());
            cancelAnswer = json("errno", -1, "errmsg", "cancelled").toString();
            button("Cancel", cancelAnswer);
            break;
        }
        case Matrix.FUNCTION_PAY:
            title("360 pay: " + extras.getString("product_name") + " x" + extras.getString("amount") + " (hundredths)");
            button("Pay", json("error_code", 1, "error_msg", "payment not completed: no billing service").toString());
            cancelAnswer = json("error_code", -1, "error_msg", "payment cancelled").toString();
            button("Cancel", cancelAnswer);
            break;
        case Matrix.FUNCTION_QUIT:
            title("Quit the game?");
            cancelAnswer = json("which", 0, "label", "continue").toString();
            button("Continue", cancelAnswer);
            button("Quit", json("which", 1, "label", "quit").toString());
            break;
        case Matrix.FUNCTION_BBS:
            title("360 forum");
            button("Close", null);
            break;
        case Matrix.FUNCTION_REAL_NAME_REGISTER: {
            final String userId = extras.getString("qihoo_user_id");
            title("Real-name registration for user " + userId);
            final String registered = json("error_code", 0, "content", userId).toString();
            button("Submit", registered).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Matrix.registerRealName(userId);
                    answer(registered);
                }
            });
            cancelAnswer = json("error_code", -1, "error_msg", "registration cancelled").toString();
            button("Cancel", cancelAnswer);
            break;
        }
        default:
            title("Unknown function_code");
            button("Close", json("error_code", -1, "error_msg", "unknown function_code").toString());
            break;
        }
    }

    @Override
    public void onBackPressed() {
        answer(cancelAnswer);
    }

    private void title(String text) {
        TextView title = new TextView(this);
        title.setText(text);
        screen.addView(title);
    }

    private Button button(String label, final String answer) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(answer);
            }
        });
        screen.addView(button);
        return button;
    }

    private void answer(String data) {
        IDispatcherCallback callback = Matrix.takeCallback(getIntent());
        if (callback != null && data != null) {
            callback.onFinished(data);
        }
        finish();
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
