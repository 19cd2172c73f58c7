/*
 * Runs the sign-in and sign-up screen: a two-page ViewPager holds an inflated login form and an
 * inflated register form. Button clicks and tab switches are routed through one onClick handler
 * and two tab listeners, which keep loginType, codeType and the password/code toggle in step with
 * what is shown. Requests go to a DataUser instance, and its callback hides the spinner, shows a
 * toast, and either starts a 60-second resend countdown or closes the activity. The countdowns are
 * delayed runnables on mHander, and onDestroy clears them all.
 */
package com.cyririo.fgo.fgowiki;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private TabLayout loginTab, registerTab;
    private ViewPager viewPager;

    /**
     * Made visible by each request method and hidden again in both onSuccess and onFailed, so it
     * stays up until DataUser reports back.
     */
    private ProgressBar loginSpinner;
    private EditText loginUsername, loginPassword, loginCode;
    private EditText registerCode, registerUsername, registerPassword;
    private TextView btnBack, btnToLogin, btnToRegister, btnLogin, btnForget;
    private TextView btnRegisterCode, btnRegister, btnLoginCode;
    private TextView loginTitle;

    private LayoutInflater inflater;
    private RelativeLayout loginCodeContainer;
    private View loginView, registerView;
    /**
     * Cooldown flags for the two send-code buttons; onClick skips sendCode while the matching flag
     * is true, and the last countdown tick clears it.
     */
    private boolean loginCodeCD = false;
    private boolean registerCodeCD = false;
    /**
     * "forgot" for page 0 and "register" for page 1; onPageSelected sets it, and the default
     * matches the login page the pager starts on.
     */
    private String codeType = "forgot";
    private String sentCodeType = "forgot";
    /**
     * "loc" for login tab 0 and "umo" for any other tab; doLogin picks the DataUser call from this
     * value.
     */
    private String loginType = "loc";

    private DataUser dataUser;
    /**
     * Created along with the activity, so its runnables run on the main thread and may touch the
     * views directly.
     */
    private Handler mHander = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // init runs before setStatusBarColor.
        init();
        setStatusBarColor();
    }

    /**
     * The DataUser listener is attached before any button can send a request. initLogin and
     * initRegister must run before initPager, because the adapter hands out the loginView and
     * registerView fields they fill.
     */
    public void init() {
        dataUser = new DataUser();
        inflater = LayoutInflater.from(this);
        loginSpinner = (ProgressBar) findViewById(R.id.login_spinner);
        viewPager = (ViewPager) findViewById(R.id.login_pager);
        btnBack = (TextView) findViewById(R.id.login_back);
        loginTitle = (TextView) findViewById(R.id.login_title);
        btnLogin = (TextView) findViewById(R.id.btn_login);
        btnRegister = (TextView) findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        // Responses arrive through this single listener, whichever page sent the request.
        dataUser.setOnFinishListener(new DataUser.OnFinishListener() {
            @Override
            public void onSuccess(int status, int total) {
                switch (status) {
                    // sentCodeType holds codeType as it was when the request was sent, so the
                    // countdown starts on the button of the page that asked for the code.
                    case 28:
                        if (sentCodeType.equals("register")) {
                            registerCodeCd();
                        }
                        if (sentCodeType.equals("forgot")) {
                            loginCodeCd();
                        }
                        makeToast(getResources().getString(R.string.text_code_sent));
                        break;
                    // Statuses 25 and 29 both show the login success text and finish the activity.
                    // Any other success status only hides the spinner below.
                    case 25:
                        makeToast(getResources().getString(R.string.text_login_success));
                        finish();
                        break;
                    case 29:
                        makeToast(getResources().getString(R.string.text_login_success));
                        finish();
                        break;
                }
                loginSpinner.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFailed(int statusCode, String msg, String errMsg) {
                loginSpinner.setVisibility(View.INVISIBLE);
                // On failure the page stays as it is, so the user can correct the input and try
                // again.
                makeToast(errMsg);
            }

            @Override
            public void onFinished() {

            }
        });
        initLogin();
        initRegister();
        initPager();
    }

    private void initLogin() {
        // Inflated with no parent; the pager's instantiateItem attaches it later.
        loginView = inflater.inflate(R.layout.content_login, null);
        loginCodeContainer = (RelativeLayout) loginView.findViewById(R.id.login_code_container);
        btnForget = (TextView) loginView.findViewById(R.id.btn_forget);
        btnLoginCode = (TextView) loginView.findViewById(R.id.btn_logincode);
        btnToRegister = (TextView) loginView.findViewById(R.id.btn_to_register);
        loginUsername = (EditText) loginView.findViewById(R.id.login_username);
        loginPassword = (EditText) loginView.findViewById(R.id.login_password);
        loginCode = (EditText) loginView.findViewById(R.id.login_code);
        loginTab = (TabLayout) loginView.findViewById(R.id.login_type);

        btnForget.setOnClickListener(this);
        btnToRegister.setOnClickListener(this);
        btnLoginCode.setOnClickListener(this);

        loginTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 uses "loc" and keeps the forget-password toggle on screen. Any other tab
                // uses "umo" and hides the toggle.
                if (tab.getPosition() == 0) {
                    loginType = "loc";
                    btnForget.setVisibility(View.VISIBLE);
                } else {
                    loginType = "umo";
                    btnForget.setVisibility(View.INVISIBLE);
                    // If the form was in code mode (toggle not selected), it is put back into
                    // password mode, the same way the btn_forget branch in onClick does. This way
                    // "umo" never shows a code field it does not send.
                    if (!btnForget.isSelected()) {
                        loginPassword.setVisibility(View.VISIBLE);
                        loginCodeContainer.setVisibility(View.GONE);
                        btnForget.setSelected(true);
                        btnForget.setText(getResources().getString(R.string.text_forget_pwd));
                        loginUsername.setHint(getResources().getString(R.string.text_login_username));
                        btnForget.setPadding(0, 0, 0, 0);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void initRegister() {
        registerView = inflater.inflate(R.layout.content_register, null);
        btnToLogin = (TextView) registerView.findViewById(R.id.btn_to_login);
        btnRegisterCode = (TextView) registerView.findViewById(R.id.btn_registercode);
        registerTab = (TabLayout) registerView.findViewById(R.id.register_type);
        registerCode = (EditText) registerView.findViewById(R.id.register_code);
        registerUsername = (EditText) registerView.findViewById(R.id.register_username);
        registerPassword = (EditText) registerView.findViewById(R.id.register_password);

        btnToLogin.setOnClickListener(this);
        btnRegisterCode.setOnClickListener(this);

        registerTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 sets the username field up for a phone number; any other tab sets it up
                // for an email address.
                if (tab.getPosition() == 0) {
                    registerUsername.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_icon_phone), null,
                            null, null);
                    registerUsername.setHint(getResources().getString(R.string.text_phone));
                    registerUsername.setInputType(InputType.TYPE_CLASS_PHONE);
                    // Both fields are cleared on every switch, so a phone number and its code are
                    // not left behind in email mode, or the reverse.
                    registerUsername.getText().clear();
                    registerCode.getText().clear();
                } else {
                    registerUsername.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_icon_email), null,
                            null, null);
                    registerUsername.setHint(getResources().getString(R.string.text_email));
                    registerUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    registerUsername.getText().clear();
                    registerCode.getText().clear();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void initPager() {
        // A fixed two-page adapter that serves the two pre-inflated views instead of building
        // pages.
        PagerAdapter adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so identity comparison
                // is enough here.
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {

            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = null;
                // Position 0 is the login form and 1 is the register form; btn_to_login and
                // btn_to_register rely on this order.
                if (position == 0) view = loginView;
                if (position == 1) view = registerView;
                container.addView(view);
                return view;
            }
        };

        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    loginTitle.setText(getResources().getString(R.string.text_login_title));
                    btnRegister.setVisibility(View.GONE);
                    btnLogin.setVisibility(View.VISIBLE);
                    codeType = "forgot";
                }
                if (position == 1) {
                    loginTitle.setText(getResources().getString(R.string.text_new_register));
                    btnRegister.setVisibility(View.VISIBLE);
                    btnLogin.setVisibility(View.GONE);
                    codeType = "register";
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * The username is read from the field of the current page, as chosen by codeType. If codeType
     * were neither value, an empty username would be sent.
     */
    public void sendCode() {
        String username = "";
        if (codeType.equals("forgot")) {
            username = loginUsername.getText().toString();
        }
        if (codeType.equals("register")) {
            username = registerUsername.getText().toString();
        }
        loginSpinner.setVisibility(View.VISIBLE);
        // Saved before the request goes out, so the reply starts the countdown for the page that
        // asked even if the user swipes away meanwhile.
        sentCodeType = codeType;
        dataUser.code(username, codeType);
    }

    /**
     * Reads all three login fields every time. The code field is passed only for "loc"; "umo"
     * sends just username and password.
     */
    public void doLogin() {
        loginSpinner.setVisibility(View.VISIBLE);
        String username = loginUsername.getText().toString();
        String password = loginPassword.getText().toString();
        String code = loginCode.getText().toString();
        if (loginType.equals("loc")) {
            dataUser.locLogin(username, password, code);
        }
        if (loginType.equals("umo")) {
            dataUser.umoLogin(username, password);
        }
    }

    /**
     * Sends the register fields as they are, with no checks here; errors come back through
     * onFailed as a toast.
     */
    public void doRegister() {
        loginSpinner.setVisibility(View.VISIBLE);
        String username = registerUsername.getText().toString();
        String password = registerPassword.getText().toString();
        String code = registerCode.getText().toString();
        dataUser.register(username, password, code);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id, since the activity is the click listener for the views of both
        // pages and the shared header.
        switch (v.getId()) {
            case R.id.btn_to_login:
                viewPager.setCurrentItem(0, true);
                break;
            case R.id.btn_to_register:
                viewPager.setCurrentItem(1, true);
                break;
            case R.id.btn_login:
                doLogin();
                break;
            case R.id.btn_registercode:
                // While the register countdown is running, clicks on its button do nothing.
                if (!registerCodeCD) {
                    sendCode();
                }
                break;
            case R.id.btn_logincode:
                if (!loginCodeCD) {
                    sendCode();
                }
                break;
            case R.id.btn_register:
                doRegister();
                break;
            case R.id.btn_forget:
                // Selected means password mode. A click there swaps the password field for the
                // code row, relabels the toggle, widens the username hint to email or phone, and
                // adds 15dp of right padding. A click in code mode restores all of these.
                if (btnForget.isSelected()) {
                    loginPassword.setVisibility(View.GONE);
                    loginCodeContainer.setVisibility(View.VISIBLE);
                    btnForget.setSelected(false);
                    btnForget.setText(getResources().getString(R.string.text_usepassword));
                    loginUsername.setHint(getResources().getString(R.string.text_emailphone));
                    btnForget.setPadding(0, 0, dp2px(15), 0);
                } else {
                    loginPassword.setVisibility(View.VISIBLE);
                    loginCodeContainer.setVisibility(View.GONE);
                    btnForget.setSelected(true);
                    btnForget.setText(getResources().getString(R.string.text_forget_pwd));
                    loginUsername.setHint(getResources().getString(R.string.text_login_username));
                    btnForget.setPadding(0, 0, 0, 0);
                }
                break;
            case R.id.login_back:
                finish();
                break;
        }
    }

    /**
     * Greys the button and posts 60 runnables at delays of 1000 to 60000 ms. For example, the
     * runnable at 1000 ms shows text_resend_code formatted with 59, the one at 59000 ms shows 1,
     * and the one at 60000 ms clears registerCodeCD and restores the send label and color.
     */
    public void registerCodeCd() {
        registerCodeCD = true;
        final String text = getResources().getString(R.string.text_resend_code);
        btnRegisterCode.setTextColor(getResources().getColor(R.color.textLightGray));
        // one tick per second from 59 down to 0; the 0 tick re-enables the button
        for (int seconds = 59, delay = 1000; seconds >= 0; seconds--, delay += 1000) {
            // Copied into a final local so each anonymous runnable keeps its own count.
            final int remaining = seconds;
            mHander.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (remaining <= 0) {
                        registerCodeCD = false;
                        btnRegisterCode.setText(getResources().getString(R.string.text_send_code));
                        btnRegisterCode.setTextColor(getResources().getColor(R.color.textColor));
                    } else {
                        String string = String.format(text, remaining);
                        btnRegisterCode.setText(string);
                    }
                }
            }, delay);
        }
    }

    /**
     * Works like registerCodeCd but drives btnLoginCode and loginCodeCD, so the two countdowns run
     * independently.
     */
    public void loginCodeCd() {
        loginCodeCD = true;
        final String text = getResources().getString(R.string.text_resend_code);
        btnLoginCode.setTextColor(getResources().getColor(R.color.textLightGray));
        // one tick per second from 59 down to 0; the 0 tick re-enables the button
        for (int seconds = 59, delay = 1000; seconds >= 0; seconds--, delay += 1000) {
            final int remaining = seconds;
            mHander.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (remaining <= 0) {
                        loginCodeCD = false;
                        btnLoginCode.setText(getResources().getString(R.string.text_send_code));
                        btnLoginCode.setTextColor(getResources().getColor(R.color.textColor));
                    } else {
                        String string = String.format(text, remaining);
                        btnLoginCode.setText(string);
                    }
                }
            }, delay);
        }
    }

    /**
     * Helper that starts this screen from any Context, with no extras.
     */
    public static void openActivity(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null drops every pending runnable and message on mHander, so countdown ticks
        // left over do not update the views of a destroyed activity.
        mHander.removeCallbacksAndMessages(null);
    }
}
