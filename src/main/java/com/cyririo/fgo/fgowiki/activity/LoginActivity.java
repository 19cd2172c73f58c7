/*
 * Hosts a two-page sign-in screen in which a ViewPager swaps between an inflated login page and a
 * register page, while the shared header title and the login or register button follow the
 * selected page. Button clicks read the text fields and hand them to one DataUser. Its finish
 * listener hides the spinner, shows a toast, and then either closes the activity or starts a
 * 60-second resend countdown. Two string fields steer the work: codeType follows the visible page
 * and picks the field that feeds a code request, and loginType follows the login tab and picks
 * which DataUser login call runs. Countdown ticks are posted on one Handler, which onDestroy
 * clears.
 */
package com.cyririo.fgo.fgowiki.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.cyririo.fgo.fgowiki.R;
import com.cyririo.fgo.fgowiki.data.DataUser;
import com.cyririo.fgo.fgowiki.utils.StringUtils;
import com.cyririo.fgo.fgowiki.widget.MyClickableSpan;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private LayoutInflater inflater;

    private TabLayout loginTab;
    private EditText loginUsername, loginPassword, loginCode;
    private TextView btnForget, btnToRegister, btnLoginCode, loginTitle, btnLogin, btnRegister, btnBack, loginPrivacy;
    private View loginView, registerView;
    private TextView btnToLogin, btnRegisterCode;
    private EditText registerCode, registerUsername, registerPassword;
    private TabLayout registerTab;
    private TextView registerPrivacy;

    private ViewPager viewPager;
    private RelativeLayout loginCodeContainer;
    /**
     * Cooldown flags are true from the moment a countdown starts until its final tick, and while
     * one is true, clicks on the matching send-code button do nothing.
     */
    private boolean loginCodeCD = false;
    private boolean registerCodeCD = false;

    /**
     * Set to "forgot" on the login page and "register" on the register page; it picks both the
     * input field read by sendCode and the type passed to DataUser.code. The initial "forgot"
     * matches page 0, because onPageSelected only fires on a change.
     */
    private String codeType = "forgot";
    /**
     * The codeType of the last code request, so the cooldown goes to the button that sent it.
     */
    private String sentCodeType = "forgot";
    /**
     * Set to "loc" at login tab position 0 and "umo" at any other position; doLogin dispatches on
     * it.
     */
    private String loginType = "loc";

    private ProgressBar loginSpinner;
    private DataUser dataUser;
    /**
     * Every countdown tick is posted here, so one call in onDestroy can drop all pending ticks.
     */
    private Handler mHander = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // init must run after setContentView, because it looks up views in that layout.
        init();
        setStatusBarColor();
    }

    public void init(){
        Log.e("login", "LoginActivity init");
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

        // This listener handles every request made through this DataUser, and each success and
        // failure branch hides the spinner shown when the request started.
        dataUser.setOnFinishListener(new DataUser.OnFinishListener() {
            @Override
            public void onFinished() {

            }

            @Override
            public void onSuccess(int api, int action) {
                switch (api){
                    // The countdown starts here; the two equals checks are independent, so a
                    // sentCodeType other than "register" or "forgot" starts no countdown but still
                    // shows the code-sent toast.
                    case 28:
                        // The countdown goes to the button of the page that sent the request.
                        if(sentCodeType.equals("register")){
                            registerCodeCd();
                        }
                        if(sentCodeType.equals("forgot")){
                            loginCodeCd();
                        }
                        loginSpinner.setVisibility(View.INVISIBLE);
                        makeToast( getResources().getString(R.string.text_code_sent));
                        break;
                    // This api value and the next one take the same path: success toast, then the
                    // activity closes.
                    case 25:
                        loginSpinner.setVisibility(View.INVISIBLE);
                        makeToast(getResources().getString(R.string.text_login_success));
                        finish();
                        break;
                    case 29:
                        loginSpinner.setVisibility(View.INVISIBLE);
                        makeToast(getResources().getString(R.string.text_login_success));
                        finish();
                        break;
                    // Any other api value only hides the spinner, with no toast.
                    default:
                        loginSpinner.setVisibility(View.INVISIBLE);
                        break;
                }
            }

            @Override
            public void onFailed(int api, String errno, String msg) {
                loginSpinner.setVisibility(View.INVISIBLE);
                makeToast(msg);
            }
        });


        // Both pages must be inflated before initPager, since instantiateItem hands out the
        // loginView and registerView fields.
        initLogin();
        initRegister();
        initPager();
    }

    private void initLogin(){
        loginView = inflater.inflate(R.layout.content_login,null);
        loginCodeContainer = (RelativeLayout) loginView.findViewById(R.id.login_code_container);

        btnForget = (TextView) loginView.findViewById(R.id.btn_forget);
        btnToRegister = (TextView) loginView.findViewById(R.id.btn_to_register);
        btnLoginCode = (TextView) loginView.findViewById(R.id.btn_logincode);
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
                // At position 0 the forgot/use-password toggle stays visible; any other position
                // hides it.
                if(tab.getPosition() == 0){
                    loginType = "loc";
                    btnForget.setVisibility(View.VISIBLE);
                }else {
                    loginType = "umo";
                    btnForget.setVisibility(View.INVISIBLE);
                    // An unselected btnForget means code mode is showing, so this forces password
                    // mode back, because this tab hides the toggle and its login call takes no
                    // code.
                    if(btnForget.isSelected() == false){
                        loginPassword.setVisibility(View.VISIBLE);
                        loginCodeContainer.setVisibility(View.GONE);
                        btnForget.setSelected(true);
                        btnForget.setText(getResources().getString(R.string.text_forget_pwd));
                        loginUsername.setHint(getResources().getString(R.string.text_login_username));
                        btnForget.setPadding(0,0,0,0);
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


        loginPrivacy = (TextView) loginView.findViewById(R.id.tv_login_privacy);
        SpannableStringBuilder spanBuilder =new SpannableStringBuilder();

        // The touch listener and LinkMovementMethod together make the clickable span below respond
        // to taps.
        loginPrivacy.setOnTouchListener(new StringUtils.LinkMovementMethodOverride());
        loginPrivacy.setMovementMethod(LinkMovementMethod.getInstance());

        String firstLine = "登录即同意FGOwiki《隐私政策》";
        spanBuilder.append(firstLine);
        // The string is 18 characters long, so indices 12 to 18 cover the bracketed title at its
        // end; only that part opens the privacy page.
        spanBuilder.setSpan(new MyClickableSpan(false, false) {
            @Override
            public void onClick(View widget) {
                WebviewActivity.openActivity(LoginActivity.this,getString(R.string.privacy_url));
            }
        }, 12, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        loginPrivacy.setText(spanBuilder);

    }

    private void initRegister(){
        registerView = inflater.inflate(R.layout.content_register,null);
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
                // Position 0 configures the username field for phone input and any other position
                // for email. Both fields are cleared on each switch, so a value typed for one kind
                // is not sent as the other.
                if(tab.getPosition() == 0){
                    registerUsername.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_icon_phone), null, null, null);
                    registerUsername.setHint(getResources().getString(R.string.text_phone));
                    registerUsername.setInputType(InputType.TYPE_CLASS_PHONE);
                    registerUsername.getText().clear();
                    registerCode.getText().clear();
                }else{
                    registerUsername.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_icon_email), null, null, null);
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

        registerPrivacy = (TextView) registerView.findViewById(R.id.tv_register_privacy);
        SpannableStringBuilder spanBuilder =new SpannableStringBuilder();

        registerPrivacy.setOnTouchListener(new StringUtils.LinkMovementMethodOverride());
        registerPrivacy.setMovementMethod(LinkMovementMethod.getInstance());

        String firstLine = "注册即同意FGOwiki《隐私政策》";
        spanBuilder.append(firstLine);
        // Same span range as on the login page: 12 to 18 of an 18-character string, covering the
        // trailing bracketed title.
        spanBuilder.setSpan(new MyClickableSpan(false, false) {
            @Override
            public void onClick(View widget) {
                WebviewActivity.openActivity(LoginActivity.this,getString(R.string.privacy_url));
            }
        }, 12, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        registerPrivacy.setText(spanBuilder);

    }

    private void initPager(){
        // The two pages are views built once in initLogin and initRegister; the adapter adds those
        // same objects to the container rather than inflating new ones.
        PagerAdapter pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // Valid because instantiateItem returns the page view itself as its key object.
                return arg0 == arg1;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object arg2) {
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {

                View pagerView = null;
                if(position == 0) {
                    pagerView = loginView;
                }

                if(position == 1) {
                    pagerView = registerView;
                }

                container.addView(pagerView);
                return (pagerView);
            }
        };

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageSelected(int position) {
                if(position == 0){
                    loginTitle.setText(getResources().getString(R.string.text_login_title));
                    btnRegister.setVisibility(View.GONE);
                    btnLogin.setVisibility(View.VISIBLE);
                    codeType = "forgot";
                }
                if(position == 1){
                    loginTitle.setText(getResources().getString(R.string.text_new_register));
                    btnRegister.setVisibility(View.VISIBLE);
                    btnLogin.setVisibility(View.GONE);
                    codeType = "register";
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    /**
     * Both send-code buttons land here, and the page-driven codeType decides whether the login or
     * register username is sent; if codeType held any other value, an empty string would be sent.
     */
    public void sendCode(){
        String email = "";
        if(codeType.equals("forgot")){
            email = loginUsername.getText().toString();
        }
        if(codeType.equals("register")){
            email = registerUsername.getText().toString();
        }
        loginSpinner.setVisibility(View.VISIBLE);
        // Copied at send time so that, if the user swipes pages before the reply, the countdown
        // still lands on the button that sent the request.
        sentCodeType = codeType;
        dataUser.code(email,codeType);
    }

    public void doLogin(){
        loginSpinner.setVisibility(View.VISIBLE);
        String username = loginUsername.getText().toString();
        String password = loginPassword.getText().toString();
        String code = loginCode.getText().toString();
        // Only the "loc" call passes the code field; the "umo" call takes just username and
        // password.
        if(loginType.equals("loc")){
            dataUser.locLogin(username,password,code);
        }
        if(loginType.equals("umo")){
            dataUser.umoLogin(username,password);
        }
    }

    public void doRegister(){
        // The spinner stays visible until the DataUser listener reports success or failure.
        loginSpinner.setVisibility(View.VISIBLE);
        String username = registerUsername.getText().toString();
        String password = registerPassword.getText().toString();
        String code = registerCode.getText().toString();
        dataUser.register(username,password,code);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_forget:
                // A selected btnForget means password mode is showing; a click switches to code
                // mode and clears the selection, and a second click reverses every step.
                if(btnForget.isSelected()){
                    loginPassword.setVisibility(View.GONE);
                    loginCodeContainer.setVisibility(View.VISIBLE);
                    btnForget.setSelected(false);
                    btnForget.setText(getResources().getString(R.string.text_usepassword));
                    loginUsername.setHint(getResources().getString(R.string.text_emailphone));
                    // Code mode adds 15 dp of right padding, converted by dp2px; password mode
                    // resets it to zero.
                    btnForget.setPadding(0,0,dp2px(15),0);
                }else {
                    loginPassword.setVisibility(View.VISIBLE);
                    loginCodeContainer.setVisibility(View.GONE);
                    btnForget.setSelected(true);
                    btnForget.setText(getResources().getString(R.string.text_forget_pwd));
                    loginUsername.setHint(getResources().getString(R.string.text_login_username));
                    btnForget.setPadding(0,0,0,0);
                }
                break;
            case R.id.btn_to_register:
                viewPager.setCurrentItem(1,true);
                break;
            case R.id.btn_to_login:
                viewPager.setCurrentItem(0,true);
                break;
            case R.id.login_back:
                finish();
                break;
            case R.id.btn_register:
                doRegister();
                break;
            case R.id.btn_login:
                doLogin();
                break;
            case R.id.btn_logincode:
                // Ignored while the cooldown runs, so no second request goes out before the
                // countdown ends.
                if(loginCodeCD){
                    break;
                }
                sendCode();
                break;
            case R.id.btn_registercode:
                if(registerCodeCD){
                    break;
                }
                sendCode();
                break;
        }
    }

    /**
     * All 60 ticks are queued at once rather than rescheduled: ct 59 runs at 1 s, ct 58 at 2 s,
     * and ct 0 at 60 s, where the label, color and flag are reset. For example, the tick at 10 s
     * has mind 10 and ct 50.
     */
    public void registerCodeCd(){
        registerCodeCD = true;
        // The resource is used as a format string with the remaining seconds as its only argument.
        final String format = getResources().getString(R.string.text_resend_code);
        int mind = 1;
        // The gray color marks the cooldown; only the final tick restores the normal text color.
        btnRegisterCode.setTextColor(getResources().getColor(R.color.textLightGray));
        // One tick per second, counting 59 down to 0; the last tick re-enables the button
        for(int i = 59; i>=0; i--){
            final int ct = i;
            mHander.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(ct <= 0){
                        registerCodeCD = false;
                        btnRegisterCode.setText(getResources().getString(R.string.text_send_code));
                        btnRegisterCode.setTextColor(getResources().getColor(R.color.textColor));
                    }else {
                        String text = String.format(format,ct);
                        btnRegisterCode.setText(text);
                    }
                }
            }, mind*1000);
            mind++;
        }
    }

    /**
     * Same 60-tick countdown as registerCodeCd, applied to the login page's send-code button and
     * its loginCodeCD flag.
     */
    public void loginCodeCd(){
        loginCodeCD = true;
        final String format = getResources().getString(R.string.text_resend_code);
        int mind = 1;
        btnLoginCode.setTextColor(getResources().getColor(R.color.textLightGray));
        // One tick per second, counting 59 down to 0; the last tick re-enables the button
        for(int i = 59; i>=0; i--){
            final int ct = i;
            mHander.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(ct <= 0){
                        loginCodeCD = false;
                        btnLoginCode.setText(getResources().getString(R.string.text_send_code));
                        btnLoginCode.setTextColor(getResources().getColor(R.color.textColor));
                    }else {
                        String text = String.format(format,ct);
                        btnLoginCode.setText(text);
                    }
                }
            }, mind*1000);
            mind++;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Passing null removes every pending countdown tick, so none runs against this activity's
        // views after it is destroyed.
        mHander.removeCallbacksAndMessages(null);    }


    /**
     * Launches this screen from any Context with a plain explicit Intent and no extras.
     */
    public static void openActivity(Context context) {
        Intent intent = new Intent(context,LoginActivity.class);
        context.startActivity(intent);
    }
}
