/*
 * Shows the user's check-in figures and lets them exchange check-ins for one of 23 seal items,
 * each behind a confirm dialog. Every request goes to the same check-in endpoint through
 * ExecuteTaskManager, tagged with a unique ID. The shared jsonCallback reads that ID to either
 * fill the three count views (71) or show success and reload them (72). Within this class,
 * exchange is called only from the confirm dialog's OK button.
 */
package com.cyririo.fgo.fgowiki;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.json.JSONObject;

public class CheckinActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Count views that the ID 71 reply fills, plus the back button that closes the activity.
     */
    private TextView checkinTotal, checkinNums, checkinScore, btnBack;
    /**
     * These references are kept only so init can attach the listener; onClick tells buttons apart
     * by view ID, not by these fields.
     */
    private TextView btnSeal0, btnSeal1, btnSeal2, btnSeal3, btnSeal4, btnSeal5, btnSeal6,
            btnSeal7, btnSeal8, btnSeal9, btnSeal10, btnSeal11, btnSeal12, btnSeal13, btnSeal14,
            btnSeal15, btnSeal16, btnSeal17, btnSeal18, btnSeal19, btnSeal20, btnSeal21, btnSeal99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin);
        setStatusBarColor();
        // init must run after setContentView, so that findViewById finds the layout's views, and
        // before loadInfo, so that the reply handler writes into views that are already assigned.
        init();
        loadInfo();
    }

    /**
     * Registers this activity as the click listener for the back button and all 23 seal buttons; a
     * button left out here never reaches onClick.
     */
    public void init() {
        checkinTotal = (TextView) findViewById(R.id.checkin_total);
        checkinNums = (TextView) findViewById(R.id.checkin_nums);
        checkinScore = (TextView) findViewById(R.id.checkin_score);
        btnBack = (TextView) findViewById(R.id.checkin_back);
        btnBack.setOnClickListener(this);

        btnSeal0 = (TextView) findViewById(R.id.btn_seal_0);
        btnSeal0.setOnClickListener(this);
        btnSeal1 = (TextView) findViewById(R.id.btn_seal_1);
        btnSeal1.setOnClickListener(this);
        btnSeal2 = (TextView) findViewById(R.id.btn_seal_2);
        btnSeal2.setOnClickListener(this);
        btnSeal3 = (TextView) findViewById(R.id.btn_seal_3);
        btnSeal3.setOnClickListener(this);
        btnSeal4 = (TextView) findViewById(R.id.btn_seal_4);
        btnSeal4.setOnClickListener(this);
        btnSeal5 = (TextView) findViewById(R.id.btn_seal_5);
        btnSeal5.setOnClickListener(this);
        btnSeal6 = (TextView) findViewById(R.id.btn_seal_6);
        btnSeal6.setOnClickListener(this);
        btnSeal7 = (TextView) findViewById(R.id.btn_seal_7);
        btnSeal7.setOnClickListener(this);
        btnSeal8 = (TextView) findViewById(R.id.btn_seal_8);
        btnSeal8.setOnClickListener(this);
        btnSeal9 = (TextView) findViewById(R.id.btn_seal_9);
        btnSeal9.setOnClickListener(this);
        btnSeal10 = (TextView) findViewById(R.id.btn_seal_10);
        btnSeal10.setOnClickListener(this);
        btnSeal11 = (TextView) findViewById(R.id.btn_seal_11);
        btnSeal11.setOnClickListener(this);
        btnSeal12 = (TextView) findViewById(R.id.btn_seal_12);
        btnSeal12.setOnClickListener(this);
        btnSeal13 = (TextView) findViewById(R.id.btn_seal_13);
        btnSeal13.setOnClickListener(this);
        btnSeal14 = (TextView) findViewById(R.id.btn_seal_14);
        btnSeal14.setOnClickListener(this);
        btnSeal15 = (TextView) findViewById(R.id.btn_seal_15);
        btnSeal15.setOnClickListener(this);
        btnSeal16 = (TextView) findViewById(R.id.btn_seal_16);
        btnSeal16.setOnClickListener(this);
        btnSeal17 = (TextView) findViewById(R.id.btn_seal_17);
        btnSeal17.setOnClickListener(this);
        btnSeal18 = (TextView) findViewById(R.id.btn_seal_18);
        btnSeal18.setOnClickListener(this);
        btnSeal19 = (TextView) findViewById(R.id.btn_seal_19);
        btnSeal19.setOnClickListener(this);
        btnSeal20 = (TextView) findViewById(R.id.btn_seal_20);
        btnSeal20.setOnClickListener(this);
        btnSeal21 = (TextView) findViewById(R.id.btn_seal_21);
        btnSeal21.setOnClickListener(this);
        btnSeal99 = (TextView) findViewById(R.id.btn_seal_99);
        btnSeal99.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each seal button passes an item code equal to the number in its view ID, so btn_seal_7
        // sends "7" and btn_seal_99 sends "99"; clicks from any other view match no case and do
        // nothing.
        switch (v.getId()) {
            case R.id.btn_seal_0:
                dialogConfirm("0");
                break;
            case R.id.btn_seal_1:
                dialogConfirm("1");
                break;
            case R.id.btn_seal_2:
                dialogConfirm("2");
                break;
            case R.id.btn_seal_3:
                dialogConfirm("3");
                break;
            case R.id.btn_seal_4:
                dialogConfirm("4");
                break;
            case R.id.btn_seal_5:
                dialogConfirm("5");
                break;
            case R.id.btn_seal_6:
                dialogConfirm("6");
                break;
            case R.id.btn_seal_7:
                dialogConfirm("7");
                break;
            case R.id.btn_seal_8:
                dialogConfirm("8");
                break;
            case R.id.btn_seal_9:
                dialogConfirm("9");
                break;
            case R.id.btn_seal_10:
                dialogConfirm("10");
                break;
            case R.id.btn_seal_11:
                dialogConfirm("11");
                break;
            case R.id.btn_seal_12:
                dialogConfirm("12");
                break;
            case R.id.btn_seal_13:
                dialogConfirm("13");
                break;
            case R.id.btn_seal_14:
                dialogConfirm("14");
                break;
            case R.id.btn_seal_15:
                dialogConfirm("15");
                break;
            case R.id.btn_seal_16:
                dialogConfirm("16");
                break;
            case R.id.btn_seal_17:
                dialogConfirm("17");
                break;
            case R.id.btn_seal_18:
                dialogConfirm("18");
                break;
            case R.id.btn_seal_19:
                dialogConfirm("19");
                break;
            case R.id.btn_seal_20:
                dialogConfirm("20");
                break;
            case R.id.btn_seal_21:
                dialogConfirm("21");
                break;
            case R.id.btn_seal_99:
                dialogConfirm("99");
                break;
            case R.id.checkin_back:
                finish();
                break;
        }
    }


    /**
     * Sends the exchange for one item under ID 72. That ID makes the callback show a success toast
     * and reload the displayed counts.
     */
    public void exchange(String item) {
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(72);
        jsonTask.setUri("/user/checkin");
        // The item code from the button goes out as the item parameter beside action=exchange, on
        // the same endpoint that loadInfo uses.
        jsonTask.setParam("action", "exchange");
        jsonTask.setParam("item", item);
        // As in loadInfo, init() is called on the shared manager before every getData.
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, new jsonCallback());
    }

    /**
     * Requests the current check-in figures under ID 71; it runs at start-up and again after each
     * successful exchange.
     */
    public void loadInfo() {
        JsonTask jsonTask = new JsonTask();
        jsonTask.setUniqueID(71);
        jsonTask.setUri("/user/checkin");
        jsonTask.setParam("action", "info");
        ExecuteTaskManager.getInstance().init();
        ExecuteTaskManager.getInstance().getData(jsonTask, new jsonCallback());
    }


    /**
     * A non-static inner class, so the handler can reach the activity's views, makeToast and
     * loadInfo; each request gets a new instance, and it keeps no state of its own.
     */
    public class jsonCallback implements ExecuteTaskManager.GetExcuteTaskCallback {

        @Override
        public void onDataLoaded(ExecuteTask task) {
            // A null task is dropped without any message.
            if (null == task) {
                return;
            }
            // A negative status or a missing result counts as a network failure and shows the
            // generic HTTP error toast.
            if (task.getStatus() < 0 || task.getResult() == null) {
                CheckinActivity.this.makeToast(CheckinActivity.this.getResources().getString(R.string.text_http_error));
                return;
            }

            JSONObject resJSON = (JSONObject) task.getResult();
            try {
                // A "c" value of "1000" marks success; any other code shows the server's "m" text
                // instead. A missing key makes org.json throw JSONException, which the catch below
                // turns into the HTTP error toast.
                if (resJSON.getString("c").equals("1000")) {
                    // IDs other than 71 and 72 succeed silently.
                    switch (task.getUniqueID()) {
                        case 71:
                            JSONObject dataJSON = resJSON.getJSONObject("data");
                            // The reply keys map to views by position, not by name: "checkin" goes
                            // to checkinNums, "total" to checkinTotal and "scores" to
                            // checkinScore.
                            checkinNums.setText(dataJSON.getString("checkin"));
                            checkinTotal.setText(dataJSON.getString("total"));
                            checkinScore.setText(dataJSON.getString("scores"));
                            break;
                        case 72:
                            makeToast(getResources().getString(R.string.text_action_success));
                            // Reloading sends a second request under ID 71, so the counts shown
                            // reflect the server after the exchange.
                            loadInfo();
                            break;
                    }
                } else {
                    CheckinActivity.this.makeToast(resJSON.getString("m"));
                    return;
                }
            } catch (Exception e) {
                // Any exception raised while reading the reply ends in the same HTTP error toast
                // as a failed request.
                CheckinActivity.this.makeToast(CheckinActivity.this.getResources().getString(R.string.text_http_error));
            }
        }
    }


    /**
     * The info text is the same for every item, so the item code appears only in the OK listener,
     * which captures it.
     */
    private void dialogConfirm(final String item) {
        final AlertDialog confirmDlg = new AlertDialog.Builder(this).create();
        // show() must come before the window's content is replaced, because AlertDialog installs
        // its default content when first shown and would overwrite a layout set earlier.
        confirmDlg.show();
        Window window = confirmDlg.getWindow();
        window.setContentView(R.layout.dialog_confirm);
        // The transparent background hides the default dialog frame, so only the custom layout is
        // visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView info = (TextView) window.findViewById(R.id.confirm_info);
        TextView btnCancel = (TextView) window.findViewById(R.id.dialog_cancel);
        TextView btnOk = (TextView) window.findViewById(R.id.dialog_ok);
        String infoText = getResources().getString(R.string.text_checkin_exchange);
        info.setText(infoText);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The exchange request is sent first, then the dialog closes; its result arrives
                // through jsonCallback.
                exchange(item);
                confirmDlg.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog, and no request is sent.
                confirmDlg.dismiss();
            }
        });
    }


    /**
     * Starts this screen from any Context without passing extras.
     */
    public static void openActivity(Context context) {
        context.startActivity(new Intent(context, CheckinActivity.class));
    }


}
