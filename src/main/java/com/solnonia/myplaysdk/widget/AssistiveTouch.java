/*
 * Adds a floating button over the activity's content and runs a two-step flow when it is tapped.
 * showButtonbar fetches the button bar in the background and lists the button names in a dialog.
 * Choosing one calls openButtonPage, which fetches a coop token for the current pgid, builds that
 * button's URL and shows it as the member page. Both steps do their network work on AsyncTask
 * background threads and handle dialogs in onPostExecute.
 */
package com.solnonia.myplaysdk.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.solnonia.myplaysdk.app.MyplaySdk;
import com.solnonia.myplaysdk.business.LoginInfo;
import com.solnonia.myplaysdk.service.MyplayService;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The floating myPlay1 button over the game. Tapping it lists the backend's button bar; a chosen
 * button opens its page in the member page dialog.
 */
public class AssistiveTouch {
    public static final String TAG = "AssistiveTouch";

    private final Activity activity;
    private final Button button;

    public AssistiveTouch(Activity activity) {
        this.activity = activity;
        button = new Button(activity);
        button.setText("myPlay1");
        // The tag lets other code find this button in the view tree by TAG.
        button.setTag(TAG);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showButtonbar();
            }
        });
    }

    public void show() {
        // A view can have only one parent, so calling show twice without dismiss in between throws
        // IllegalStateException.
        activity.addContentView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
    }

    public void dismiss() {
        ViewGroup parent = (ViewGroup) button.getParent();
        // If the button was never shown or is already dismissed, there is nothing to remove.
        if (parent != null) {
            parent.removeView(button);
        }
    }

    private void showButtonbar() {
        new AsyncTask<Void, Void, JSONArray>() {
            @Override
            protected JSONArray doInBackground(Void... params) {
                try {
                    JSONObject jo = MyplayService.getInstance().getButtonbar();
                    // Only RETURN_CODE "-100" yields the BUTTONS array; any other code shows
                    // RETURN_MSG and returns null. A reply without BUTTONS also returns null.
                    if ("-100".equals(jo.optString("RETURN_CODE"))) {
                        return jo.optJSONArray("BUTTONS");
                    }
                    MyplaySdk.getInstance().showAlert(activity, jo.optString("RETURN_MSG"));
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(final JSONArray buttons) {
                // On any failure no list is shown.
                if (buttons == null) return;
                String[] names = new String[buttons.length()];
                for (int i = 0; i < names.length; i++) {
                    // Names and SEQ values are read at the same index, so for BUTTONS
                    // [{NAME:A,SEQ:7},{NAME:B,SEQ:9}] choosing the second row opens seq 9.
                    names[i] = buttons.optJSONObject(i).optString("NAME");
                }
                new AlertDialog.Builder(activity)
                        .setItems(names, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                openButtonPage(buttons.optJSONObject(which).optString("SEQ"));
                            }
                        })
                        .show();
            }
        }.execute();
    }

    private void openButtonPage(final String seq) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                MyplayService mps = MyplayService.getInstance();
                String token = "";
                try {
                    JSONObject jo = mps.getCoopToken(LoginInfo.getPgid());
                    if ("-100".equals(jo.optString("RETURN_CODE"))) {
                        // If there is no successful token reply, the token stays empty and the URL
                        // is still built and shown.
                        token = jo.optString("TOKEN");
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                }
                return mps.getUrlToButtonMapping(seq, token);
            }
            @Override
            protected void onPostExecute(String url) {
                MyplaySdk.getInstance().showMemberPageWith(url);
            }
        }.execute();
    }
}
