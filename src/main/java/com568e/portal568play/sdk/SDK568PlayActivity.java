package com568e.portal568play.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Google client callbacks, the Facebook login callback, list item clicks and in-app
 * purchase completion itself, so this instance is passed directly as the listener in
 * showLoginRegister, showPaymentGoogle and each purchase launch.
 */
@SuppressLint({"SetJavaScriptEnabled", "InflateParams", "InlinedApi"})
public class SDK568PlayActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        FacebookCallback<LoginResult>,
        AdapterView.OnItemClickListener,
        SDKIabHelper.OnIabPurchaseFinishedListener {
    // Per-instance progress dialog, created in onCreate for every mode except hide_loading;
    // hideLoading checks it for null but showLoading does not, so showLoading may only run after
    // onCreate has built it.
    private ProgressDialog loading;
    // Holds the instance that was started with show_loading, so that a later instance started with
    // hide_loading can dismiss its dialog and finish it; it is set back to null once used.
    private static SDK568PlayActivity loadingScreen;
    
    // Mode flags read by onStart, onStop, closeUserForm and changeLanguage; they decide whether
    // the Google client is connected and which close callback fires.
    private boolean showLogin;
    private boolean showRegister;
    // True when the stored preference selects the long registration form; only
    // showFullRegisterOrNot sets it, and showLoginView clears it.
    private boolean showFullRegisterForm;    
    // Set from the show_payment extra or by the OK button of the confirm dialog, so that closing
    // the form reports a closed payment view.
    private boolean showPayment;
    
    // webview
    private View webviewContainer;
    // The progress bar and web view belong to whichever web layout was set up last, either the
    // overlay from setupWebDialog or the assistive-touch screen from setupASWeb; the page clients
    // move the bar from 0 to 100.
    private ProgressBar progressBar;
    private WebView webView;
    
    // assistive touch
    private ArrayList<ASWebButton> asButtons;
    // Added to the button row but not to asButtons, so the deselect loop in ASWebButton.onClick
    // never touches it.
    private GameCenterASWebButton gcButton;
    
    // facebook
    private CallbackManager callbackManager;   

    // google
    private static final int RC_SIGN_IN = 2015;
    // Built only in showLoginRegister; onStart and onStop use it only when a login or register
    // flag is set.
    private GoogleApiClient mGoogleApiClient;
    // True while a Google sign-in resolution screen is open; onConnectionFailed ignores new
    // failures until onActivityResult clears the flag.
    private boolean mIntentInProgress;
    // Set when the user taps the Google button, so that a later connection failure goes straight
    // to resolveSignInError instead of only being stored.
    private boolean mSignInClicked;
    // Last failure stored by onConnectionFailed; resolveSignInError can start a resolution only
    // when this is non-null and has one.
    private ConnectionResult mConnectionResult;
    
    // payment
    private String icon_money;
    // Balance values from the balance request, written on the UI thread; exu is displayed
    // multiplied by 100.
    private int exu;
    // Stored next to exu but only written to the log in this class.
    private int gold;
    // Flag from the payment-method reply; it decides whether setupPaymentView shows the card
    // payment button.
    private boolean cardPaymentEnabled;
    // Chosen in the card dialog; paymentCard treats a non-empty card type text as proof that this
    // has been set.
    private CardItem selectedCard;
    // Pairs of card id and label, filled by getCardList on the request thread and shown by
    // CardListAdapter.
    private ArrayList<CardItem> cardItems = new ArrayList<CardItem>();
    // Set together with its visible label by the sex dialog; the long registration submit reads
    // its id.
    private SexItem selectedSex;
    // hasListSex and hasListCity become true once their list has been filled completely, so
    // setting up the long form a second time does not append duplicates to these instance lists.
    private boolean hasListSex = false;
    private ArrayList<SexItem> sexItems = new ArrayList<SexItem>();
    private CityItem selectedCity;
    private boolean hasListCity = false;
    private ArrayList<CityItem> cityItems = new ArrayList<CityItem>();
    // Request code passed to the purchase flow of the billing helper; results come back through
    // onActivityResult to inAppHelper.handleActivityResult.
    private static final int RC_IN_APP_PURCHASE = 11102;
    // Reset to false when the billing setup fails, which also hides the payment row.
    private boolean inAppPaymentEnabled;
    // Set only after a successful billing setup; onDestroy disposes the helper only when this is
    // true.
    private boolean inAppHelperEstablished;
    // When true, showPaymentGoogle buys the product whose amount matches PaymentData directly
    // instead of listing the products.
    private boolean inAppPaymentQuickCharge;
    // Last product chosen; refreshItemIAP reads its product id, so it must be set before that
    // call.
    private InAppItem selectedInAppItem;
    // Products from the payment-method reply, in reply order; a list position equals the index
    // that onItemClick uses.
    private ArrayList<InAppItem> inAppItems = new ArrayList<InAppItem>();
    // Billing key from the payment-method reply, handed to SDKIabHelper when it is created.
    private String base64Key;
    // Created in setupPaymentView when in-app payment is enabled and null otherwise;
    // onActivityResult skips it while it is null.
    private SDKIabHelper inAppHelper;
    // Random 50-character payload sent with each purchase; onIabPurchaseFinished drops any result
    // whose payload differs.
    private String inAppPayload;
    
	// overlay permission
    private static final int RC_MANAGE_OVERLAY_PERMISSION = 1103;

    // Picks exactly one mode from the boolean extras of the launching intent, checked in a fixed
    // order; the first true extra wins and returns, and an intent with none of them finishes at
    // once. For example, an intent with both show_login and show_payment opens the login form.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.getInstance().log("[SDK568PlayActivity] onCreate: 1");
        
        super.onCreate(savedInstanceState);

        // update language
        LanguageUtils.getInstance(this).updateLang();
        
        LogUtil.getInstance().log("[SDK568PlayActivity] onCreate: 2");
        
        // check intent attributes
    	boolean hideLoading = getIntent().getBooleanExtra("hide_loading", false);
        // A hide_loading instance exists only to close the loading instance. It returns before
        // building its own dialog, which is why hideLoading accepts a null dialog when onDestroy
        // calls it.
        if (hideLoading) {
        	LogUtil.getInstance().log("[SDK568PlayActivity] onCreate: hideLoading");
        	
        	// Null when no show_loading instance is open, for example when it was already closed.
        	if (loadingScreen != null) {
        		loadingScreen.hideLoading();
        		loadingScreen.finish();
        		loadingScreen = null;
        	}
        	finish();
            return;
        }
        
        // Built before any mode that can call showLoading; it is not cancelable, so the user
        // cannot dismiss it while a request is running.
        loading = new ProgressDialog(this);
        loading.setTitle("");
        loading.setMessage(getString(R.string.sdk568_loading));
        loading.setCancelable(false);
        
        LogUtil.getInstance().log("[SDK568PlayActivity] onCreate: 3");
        
    	boolean showLoading = getIntent().getBooleanExtra("show_loading", false);
        if (showLoading) {
        	LogUtil.getInstance().log("[SDK568PlayActivity] onCreate: showLoading");
        	
        	// Only the standalone loading screen can be dismissed by the user; it stays open with
        	// no content until a hide_loading intent arrives.
        	loading.setCancelable(true);
        	loadingScreen = this;
        	showLoading();
        	return;
        }
        
    	// These flags stay on the instance, so onStart and onStop connect to Google only in the
    	// login and register modes.
    	showLogin = getIntent().getBooleanExtra("show_login", false);
    	showRegister = getIntent().getBooleanExtra("show_register", false);
    	    	
        if (showLogin || showRegister) {
        	LogUtil.getInstance().log("[SDK568PlayActivity] onCreate: showLoginRegister");
        	
        	showLoginRegister();
            return;
        }
        
    	showPayment = getIntent().getBooleanExtra("show_payment", false);
        if (showPayment) {
        	LogUtil.getInstance().log("[SDK568PlayActivity] onCreate: getPaymentMethod");
        	
        	getPaymentMethod();
            return;
        }
        
    	// Assistive-touch panel: button_index picks which button is selected and whose URL loads
    	// first; it defaults to the first button.
    	boolean showWebWithTitle = getIntent().getBooleanExtra("show_web_dialog", false);
        if (showWebWithTitle) {
        	LogUtil.getInstance().log("[SDK568PlayActivity] onCreate: setupASWeb");
        	
            final int buttonId = getIntent().getIntExtra("button_index", 0);
        	setupASWeb(buttonId);
            return;
        }
        
    	boolean showUpdateInfo = getIntent().getBooleanExtra("show_update_info", false);
        if (showUpdateInfo) {
        	LogUtil.getInstance().log("[SDK568PlayActivity] onCreate: setupUpdateInfoView");
        	
        	setupUpdateInfoView();
            return;
        }
        
    	boolean startFromNotification = getIntent().getBooleanExtra("start_from_notification", false);
        if (startFromNotification) {
        	LogUtil.getInstance().log("[SDK568PlayActivity] onCreate: showNotification");
        	
        	showNotification();
            return;
        }

    	boolean showError = getIntent().getBooleanExtra("show_error", false);
        if (showError) {
        	LogUtil.getInstance().log("[SDK568PlayActivity] onCreate: showErrorDialog");
        	
        	showErrorDialog();
            return;
        }
        
    	boolean showPaymentConfirm = getIntent().getBooleanExtra("show_payment_confirm", false);
        if (showPaymentConfirm) {
        	LogUtil.getInstance().log("[SDK568PlayActivity] onCreate: showPaymentConfirm");
        	
        	showPaymentConfirm();
            return;
        }
        
        // No recognised mode extra, so there is nothing to show.
        finish();
    }
    
    // With no web overlay open, back closes the whole form through closeUserForm, which fires the
    // close callbacks and finishes. closeWebview then either removes an open overlay and keeps the
    // form, or finishes.
    @Override
    public void onBackPressed() {        
        if (webviewContainer == null) {
            closeUserForm();
        }
        
    	closeWebview(null);
    }
    
    // Connects the Google client while a form with Google sign-in is shown; the outcome arrives in
    // onConnected or onConnectionFailed.
    @Override
    protected void onStart() {
        super.onStart();
        
        // Only showLoginRegister builds mGoogleApiClient, and onCreate runs it before onStart
        // whenever these flags come from the intent.
        if (showLogin || showRegister || showFullRegisterForm) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        if (showLogin || showRegister || showFullRegisterForm) {
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }
    }
    
    @Override
    public void onDestroy() {
    	LogUtil.getInstance().log("[SDK568PlayActivity] onDestroy");
    	
        super.onDestroy();

        if (inAppHelper != null && inAppHelperEstablished) {
        	inAppHelper.dispose();
        }
        
        inAppHelper = null;
        
        // Dismisses the dialog so that it does not outlive the activity; in the hide_loading mode
        // the dialog is null and is skipped.
        hideLoading();
    }
    
    // A failure that happens before the user taps Google is only stored; googleLogin resolves it
    // later.
    @Override
    public void onConnectionFailed(ConnectionResult result) {
    	hideLoading();
    	
    	LogUtil.getInstance().log("[SDK568PlayActivity] onConnectionFailed: Connection Failed");
    	
        // Ignored while a resolution screen is already open, so that a second one is not started.
        if (!mIntentInProgress) {
            // Store the ConnectionResult for later usage
            mConnectionResult = result;

            if (mSignInClicked) {
                // The user has already clicked 'sign-in' so we attempt to
                // resolve all
                // errors until the user is signed in, or they cancel.
                resolveSignInError();
            }
        }
    }

    // Reads the id of the current Plus profile for the social login, then clears the default
    // account, revokes access and disconnects, so the Google session is not kept once the id has
    // been sent.
    @Override
    public void onConnected(Bundle bundle) {
    	hideLoading();
    	
    	LogUtil.getInstance().log("[SDK568PlayActivity] Google: Connected");
    	
        mSignInClicked = false;

        // Get user's information
        if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
            // When there is no profile, no login request is sent, but the account is still cleared
            // below.
            Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
            loginSocial("google", currentPerson.getId());
        }

        Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
        Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient);

        mGoogleApiClient.disconnect();
    }

    // Reconnects straight away after a suspension.
    @Override
    public void onConnectionSuspended(int cause) {
    	LogUtil.getInstance().log("[SDK568PlayActivity] onConnectionSuspended: Connection Suspended");
    	
        mGoogleApiClient.connect();
    }

    // Passes each result on to the three flows; each flow filters by its own request code, so
    // Facebook and billing results go through here without entering the Google branch.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Facebook
        if (callbackManager != null) {
        	// Delivers Facebook login results to onSuccess, onCancel or onError.
        	callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        
        // Google
        if (requestCode == RC_SIGN_IN) {
        	// Shows loading while the client reconnects after the resolution screen; onConnected
        	// or onConnectionFailed hides it again.
        	showLoading();
        	
            // A cancelled resolution clears the click flag, so the next failure is only stored and
            // not resolved again automatically.
            if (resultCode != RESULT_OK) {
                mSignInClicked = false;
            }

            mIntentInProgress = false;

            // Avoids a second connect while one is already in progress.
            if (!mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            }
        }
        
        // In-App
        if (inAppHelper != null) {
        	// The helper checks the request code itself; results for RC_IN_APP_PURCHASE end up in
        	// onIabPurchaseFinished.
        	inAppHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    // Sends the Facebook user id to the social login; loginSocial also reads the current access
    // token to build the URL.
    @Override
    public void onSuccess(LoginResult result) {
        loginSocial("facebook", result.getAccessToken().getUserId());
        
        LogUtil.getInstance().log("[SDK568PlayActivity] Facebook: login successful");
    }

    @Override
    public void onCancel() {
        // DO NOTHING
    }

    // Logs the failure and logs out of Facebook, which clears the current token, so the next
    // facebookLogin asks for a new login instead of reusing a token.
    @Override
    public void onError(FacebookException error) {
        LogUtil.getInstance().log("[SDK568PlayActivity] Facebook: login fail");
        
        ErrorUtils.getInstance(this).logException(error);
        
        LoginManager.getInstance().logOut();
        showToast(R.string.sdk568_login_fail);
    }
    
    // in-app purchase
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	// Tapping a product in the list buys it. A fresh payload is stored first, so that
    	// onIabPurchaseFinished can match the result to this request.
    	selectedInAppItem = inAppItems.get(position);
		inAppPayload = StringUtils.getRandomString(50);
    	inAppHelper.launchPurchaseFlow(this, selectedInAppItem.getProductId(), RC_IN_APP_PURCHASE, this, inAppPayload);
    }
    
    // Queries the owned items and consumes selectedInAppItem if it is still owned, so the same
    // product can be bought again; selectedInAppItem must be set before the call, and the consume
    // result is ignored.
    public void refreshItemIAP() {
        SDKIabHelper.QueryInventoryFinishedListener mGotInventoryListener = new SDKIabHelper.QueryInventoryFinishedListener() {
        	public void onQueryInventoryFinished(SDKIabResult result,
        			SDKInventory inventory) {

        		// A failed query leaves any owned item unconsumed.
        		if (result.isFailure()) {
        			return;
        		}

        		boolean hasPurchased = inventory.hasPurchase(selectedInAppItem.getProductId());
        		if (hasPurchased) {
        			inAppHelper.consumeAsync(
        					inventory.getPurchase(selectedInAppItem.getProductId()),
        					new SDKIabHelper.OnConsumeFinishedListener() {
        						public void onConsumeFinished(
        								SDKPurchase info, SDKIabResult result) {
        						}
        					});
        		}
        	}
        };
        
        inAppHelper.queryInventoryAsync(mGotInventoryListener);
    }
    
    // Handles a finished purchase in three steps: it consumes the owned item, checks that the
    // payload matches the one sent, then sends the purchase data and signature with the pending
    // payment details to the charge endpoint, whose reply code picks the toast and the success
    // callback.
    @Override
	public void onIabPurchaseFinished(SDKIabResult result, final SDKPurchase info) {
    	LogUtil.getInstance().log("[SDK568PlayActivity][in-app purchase] result: " + result);
    	LogUtil.getInstance().log("[SDK568PlayActivity][in-app purchase] info: " + info);

		// A failed or cancelled purchase only shows the generic payment error.
		if (result.isFailure()) {
			showToast(R.string.sdk568_payment_error);
			
			return;      
		}
		
        // Consumes the purchased item once the inventory confirms it is owned; this runs
        // asynchronously and does not wait for the server charge below.
        if (info != null) { 
                SDKIabHelper.QueryInventoryFinishedListener mGotInventoryListener = new SDKIabHelper.QueryInventoryFinishedListener() {
                	public void onQueryInventoryFinished(SDKIabResult result,
                			SDKInventory inventory) {

                		if (result.isFailure()) {
                			return;
                		}

                		boolean hasPurchased = inventory.hasPurchase(info.getSku());
                		
                		if (hasPurchased) {
                        	inAppHelper.consumeAsync(
                        			info,
        							new SDKIabHelper.OnConsumeFinishedListener() {
        								public void onConsumeFinished(
        										SDKPurchase info, SDKIabResult result) {
        								}
        							});
                		}
                	}
                };
            inAppHelper.queryInventoryAsync(mGotInventoryListener);
        }
        
    	// A payload different from inAppPayload means the result does not belong to the purchase
    	// started here, so nothing is charged.
    	if (!info.getDeveloperPayload().equals(inAppPayload)) {
    		return;
    	}
    	
    	showLoading();

    	// Signature fields, in this order: user token, purchase JSON, purchase signature, amount,
    	// server id, character id, custom data.
    	StringBuilder sb = new StringBuilder();
    	sb.append(User.getInstance().getUserToken());
    	sb.append("|");
    	sb.append(info.getOriginalJson());
    	sb.append("|");
    	sb.append(info.getSignature());
    	sb.append("|");
    	sb.append(PaymentData.getInstance().getAmount());
    	sb.append("|");
    	sb.append(PaymentData.getInstance().getServerId());
    	sb.append("|");
    	sb.append(PaymentData.getInstance().getCharacterId());
    	sb.append("|");
    	sb.append(PaymentData.getInstance().getCustomData());
    	final String signature = StringUtils.encrypt(sb.toString());
    	
    	LogUtil.getInstance().log("[SDK568PlayActivity][in-app purchase] signature: " + signature);
		
    	RequestBody body = Utils.buildFormBody(getApplicationContext(), signature);
    	LogUtil.getInstance().log("[SDK568PlayActivity][in-app purchase] request body: " + Utils.getRequestBody(body));
    	
        Request.Builder rb = new Request.Builder();
        rb.url(ConfigUtils.getInstance(getApplicationContext()).getApiChargeGoogle());
        rb.post(body);

        OkHttpClient hc = new OkHttpClient();

        // OkHttp calls onResponse or onFailure off the main thread once the request completes.
        hc.newCall(rb.build()).enqueue(new SDKHttpCallback(getApplicationContext()) {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body().string();
                    LogUtil.getInstance().log("[SDK568PlayActivity][in-app purchase] response body: " + body);
                    response.body().close();

                    JSONObject json = new JSONObject(body);
                    int code = json.getInt("code");
                    
                    // A positive code means success. The toast text is looked up by name, so code
                    // 3 gives sdk568_payment_success_3; getIdentifier returns 0 when no such
                    // string exists, and the code then falls back to the _12 string.
                    if (code > 0) {
                    	String stringName = String.format(Locale.getDefault(), "sdk568_payment_success_%d", code);
                    	int stringId = getResources().getIdentifier(stringName, "string", getPackageName());
                    	if (stringId == 0) {
                    		// Default Success String Id
                    		stringId = R.string.sdk568_payment_success_12;
                    	}
                        showToast(stringId);

                        // The fields amount, orderId and userId are required; a missing one throws
                        // JSONException and ends in the catch with the generic error.
                        JSONObject result = json.getJSONObject("result");
                        
                        PaymentResult paymentResult = new PaymentResult();
                        paymentResult.setAmount(result.getInt("amount"));
                        paymentResult.setOrderId(result.getString("orderId"));
                        paymentResult.setUserId(result.getString("userId"));
                        
                        hideLoading();
                        
                        TrackingTool.getInstance(getContext()).payment(paymentResult.getAmount());
                        PaymentCallbackUtils.onPaymentSuccess(getContext(), paymentResult);
                        // Clears the pending payment only after the success callback has run.
                        PaymentData.getInstance().reset();
                    } else {
                        // Zero and negative codes are errors; negation turns code -4 into the
                        // lookup of sdk568_payment_error_4.
                        code *= (-1);
                    	String stringName = String.format(Locale.getDefault(), "sdk568_payment_error_%d", code);
                    	int stringId = getResources().getIdentifier(stringName, "string", getPackageName());
                    	if (stringId == 0) {
                    		// Default Error String Id
                    		stringId = R.string.sdk568_payment_error;
                    	}
                        showToast(stringId);
                    }
                } catch (Exception e) {
                	// Unreadable JSON or missing fields end here with the generic error toast.
                	ErrorUtils.getInstance(getContext()).logException(e);
                	LogUtil.getInstance().log("[SDK568PlayActivity][in-app purchase] Exception 1: " + e);
                    showToast(R.string.sdk568_payment_error);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                
                ErrorUtils.getInstance(getContext()).logException(e);
                LogUtil.getInstance().log("[SDK568PlayActivity][in-app purchase] Exception 2: " + e);
                showToast(R.string.sdk568_payment_error);
            }
        });
    }
    
    // Chooses the long or the short registration form from the show_register_full_passport
    // preference in the sdk568play store, defaulting to the short form, and sets showRegister and
    // showFullRegisterForm so that exactly one of them is true.
    public void showFullRegisterOrNot() {    	
    	final SharedPreferences pref = getSharedPreferences("sdk568play", MODE_PRIVATE);
    	showFullRegisterForm = pref.getBoolean("show_register_full_passport", false);
    	if(showFullRegisterForm) {
    		LogUtil.getInstance().log("[SDK568PlayActivity][showFullRegisterOrNot] Full Register Form");
    		
    		showRegister = false;
    		setupRegisterFullPassportView();
    	} else {
    		LogUtil.getInstance().log("[SDK568PlayActivity][showFullRegisterOrNot] Quick Register Form");
    		
    		showRegister = true;
    		setupRegisterView();
    	}
    }
    
    // Switches from the login form to the chosen registration form and writes the flags into the
    // intent extras of this activity, the same extras from which onCreate reads show_login and
    // show_register.
    public void showRegisterView(View v) {
    	showFullRegisterOrNot();
    	
    	showLogin = false;
        getIntent().putExtra("show_register", showRegister);
        getIntent().putExtra("show_register_full_passport", showFullRegisterForm);
        getIntent().putExtra("show_login", showLogin);
    }

    // A current, unexpired token is reused to log in at once; otherwise the Facebook login starts
    // for email, profile and friends, and its result reaches onSuccess through onActivityResult.
    public void facebookLogin(View v) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            loginSocial("facebook", accessToken.getUserId());
        } else {
            List<String> permission = Arrays.asList("email", "public_profile", "user_friends");
            LoginManager.getInstance().logInWithReadPermissions(this, permission);
        }

    }

    // When the client is already connected, the profile is read at once, as in onConnected;
    // otherwise the click is remembered and any stored failure is resolved, and a failure that
    // arrives later is resolved by onConnectionFailed.
    public void googleLogin(View v) {
        // Stops when Play services are unavailable; for the resolvable cases
        // checkGooglePlayServices has already shown its dialog.
        if (!checkGooglePlayServices()) {
            return;
        }

        if (mGoogleApiClient.isConnected()) {
            // Get user's information
            if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
                Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
                loginSocial("google", currentPerson.getId());
            }

            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient);

            mGoogleApiClient.disconnect();
        } else {
            // User has already clicked
            // 'sign-in' so we attempt to resolve all
            // errors until the user is signed in,
            // or they cancel.
            mSignInClicked = true;
            // Does nothing while no failure with a resolution has been stored.
            resolveSignInError();
        }
    }

    // Username and password login: both fields must be non-empty, the password is hashed with
    // StringUtils.md5 before it goes into the signature, and the request goes through login to the
    // plain login endpoint.
    public void game3Login(View v) {
        EditText txtUserName = (EditText) findViewById(R.id.sdk568_txt_username);
        String userName = txtUserName.getText().toString();
        if (TextUtils.isEmpty(userName)) {
            showToast(R.string.sdk568_username_empty);
            txtUserName.requestFocus();
            return;
        }

        EditText txtPassword = (EditText) findViewById(R.id.sdk568_txt_password);
        String password = txtPassword.getText().toString();

        if (TextUtils.isEmpty(password)) {
            showToast(R.string.sdk568_password_empty);
            txtPassword.requestFocus();
            return;
        }
        
        // Signature fields: username, password hash, Android id, client id.
        final StringBuilder sb = new StringBuilder();
        sb.append(userName);
        sb.append("|");
        sb.append(StringUtils.md5(SDK568PlayActivity.this, password));
        sb.append("|");
        sb.append(DeviceInfo.getInstance(this).getAndroidId());
        sb.append("|");
        sb.append(AppInfo.getInstance(this).getClientId());
        final String signature = StringUtils.encrypt(sb.toString());

        LogUtil.getInstance().log("[SDK568PlayActivity][game3Login] signature: " + signature);
        
        login(ConfigUtils.getInstance(this).getApiLogin(), signature);
    }

    // Checks the long registration form field by field in the order written, stopping at the first
    // problem with a toast and focus on that field, then posts the encrypted fields to the
    // full-register endpoint.
    @SuppressLint("SimpleDateFormat")
	public void game3FullRegisterPassport(View v) {
        EditText txtFullName = (EditText) findViewById(R.id.sdk568_txt_fullname_full_register_passport);
        String fullname = txtFullName.getText().toString();
        if (TextUtils.isEmpty(fullname)) {
            showToast(R.string.sdk568_fullname_empty);
            txtFullName.requestFocus();
            return;
        }
        
        EditText txtEmail = (EditText) findViewById(R.id.sdk568_txt_email_full_register_passport);
        String email = txtEmail.getText().toString().trim();
        // Requires some text before the @, then one or more dot-terminated labels made of letters,
        // digits or hyphens, and a final label of two or more letters; a host without a dot, or
        // one ending in a single letter, fails.
        Pattern emailPattern = Pattern.compile("^.+@([A-Za-z0-9-]+\\.)+[A-Za-z]{2}[A-Za-z]*$");
        Matcher emailMatcher = emailPattern.matcher(email);
        if (TextUtils.isEmpty(email) || !emailMatcher.matches()) {
            showToast(R.string.sdk568_email_full_register_passport_empty);
            txtEmail.requestFocus();
            return;
        }
        
        EditText txtUserName = (EditText) findViewById(R.id.sdk568_txt_username_full_register_passport);
        String username = txtUserName.getText().toString();
        if (TextUtils.isEmpty(username)) {
            showToast(R.string.sdk568_username_empty);
            txtUserName.requestFocus();
            return;
        }

        EditText txtPassword = (EditText) findViewById(R.id.sdk568_txt_password_full_register_passport);
        String password = txtPassword.getText().toString();
        if (TextUtils.isEmpty(password)) {
            showToast(R.string.sdk568_password_empty);
            txtPassword.requestFocus();
            return;
        }

        EditText txtRepassword = (EditText) findViewById(R.id.sdk568_txt_repassword_full_register_passport);
        String repassword = txtRepassword.getText().toString();
        if (TextUtils.isEmpty(repassword)) {
            showToast(R.string.sdk568_repassword_empty);
            txtRepassword.requestFocus();
            return;
        }
        
        if (!password.equals(repassword)) {
            showToast(R.string.sdk568_repassword_incorrect);
            txtRepassword.requestFocus();
            return;
        }
        
        EditText txtAddress = (EditText) findViewById(R.id.sdk568_txt_address_full_register_passport);
        String address = txtAddress.getText().toString();
        if (TextUtils.isEmpty(address)) {
            showToast(R.string.sdk568_address_full_register_passport_empty);
            txtAddress.requestFocus();
            return;
        }
        
        // These texts are filled by the showSexList and showCityList dialogs, which set
        // selectedSex and selectedCity at the same moment, so an empty text here stands for an
        // item not yet chosen.
        TextView txtSexList = (TextView) findViewById(R.id.sdk568_sex_list);
        String sexList = txtSexList.getText().toString();
        if (TextUtils.isEmpty(sexList)) {
            showToast(R.string.sdk568_sex_list_empty);
            txtSexList.requestFocus();
            return;
        }
        
        TextView txtCityList = (TextView) findViewById(R.id.sdk568_city_list);
        String cityList = txtCityList.getText().toString();
        if (TextUtils.isEmpty(cityList)) {
            showToast(R.string.sdk568_city_list_empty);
            txtCityList.requestFocus();
            return;
        }
        
        EditText txtIdentityNumber = (EditText) findViewById(R.id.sdk568_txt_identity_number_full_register_passport);
        String identityNumber = txtIdentityNumber.getText().toString().trim();
        // Only the trimmed length is checked: 9 or 12 characters pass, whatever the characters
        // are.
        int identityNumberLength = identityNumber.length();
        if (identityNumberLength != 9 && identityNumberLength != 12) {
            showToast(R.string.sdk568_identity_number_full_register_passport_error);
            txtIdentityNumber.requestFocus();
            return;
        }
        
        // DatePicker months start at 0, so the month is appended plus one before parsing with
        // yyyy-MM-dd; month and day parts with a single digit still parse.
        DatePicker datePickerBirthDay = (DatePicker) findViewById(R.id.sdk568_dpr_dayofbirth_full_register_passport);
        int dayBirthDay = datePickerBirthDay.getDayOfMonth();
        int monthBirthDay = datePickerBirthDay.getMonth();
        int yearBirthDay = datePickerBirthDay.getYear();
        StringBuilder sbBirthDay = new StringBuilder();
        sbBirthDay.append(yearBirthDay);
        sbBirthDay.append("-");
        sbBirthDay.append(monthBirthDay + 1);
        sbBirthDay.append("-");
        sbBirthDay.append(dayBirthDay);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date dateBirth = null;
        long birthdayMili = 0;
        try {
        	dateBirth = sdf.parse(sbBirthDay.toString());
        	birthdayMili = dateBirth.getTime();
        } catch (ParseException e1) {
            ErrorUtils.getInstance(this).logException(e1);
        }
        
        long now = System.currentTimeMillis();
        // 568025136000 ms equals 18 times 365.2425 days (6574.365 days times 86400000 ms); a birth
        // date at least that far before now passes and is reformatted as yyyy-MM-dd, while
        // anything later is refused with the date-of-birth toast.
        long ageIs18 = 568025136000L;
        long age = now - birthdayMili;        
        String birthday = null;
        
        if (age >= ageIs18) {
        	birthday = sdf.format(dateBirth);
        } else {
        	showToast(R.string.sdk568_date_of_birth_error);
        	return;
        }
                
        DatePicker datePickerIdentityDate = (DatePicker) findViewById(R.id.sdk568_dpr_dayofidentity_full_register_passport);
        int dayIdentityDate = datePickerIdentityDate.getDayOfMonth();
        int monthIdentityDate = datePickerIdentityDate.getMonth();
        int yearIdentityDate = datePickerIdentityDate.getYear();
        StringBuilder sbIdentityDate = new StringBuilder();
        sbIdentityDate.append(yearIdentityDate);
        sbIdentityDate.append("-");
        sbIdentityDate.append(monthIdentityDate + 1);
        sbIdentityDate.append("-");
        sbIdentityDate.append(dayIdentityDate);
        Date dateIdentity = null;
        long identityDateMili = 0;
        try {
        	dateIdentity = sdf.parse(sbIdentityDate.toString());
        	identityDateMili = dateIdentity.getTime();
        } catch (ParseException e1) {
            ErrorUtils.getInstance(this).logException(e1);
        }
        
        long yearIdentity = identityDateMili - birthdayMili;
        // 504911232000 ms equals 16 times 365.2425 days; the identity date must be at least that
        // long after the birth date, measured between the two picked dates and not from now.
        long yearIs16 = 504911232000L;        
        String identityDate = null;
        
        if (yearIdentity >= yearIs16) {
        	identityDate = sdf.format(dateIdentity);
        } else {
        	showToast(R.string.sdk568_identity_date_error);
        	return;
        }
        
        EditText txtIdentityAddress = (EditText) findViewById(R.id.sdk568_txt_identity_address_full_register_passport);
        String identityAddress = txtIdentityAddress.getText().toString();
        if (TextUtils.isEmpty(identityAddress)) {
            showToast(R.string.sdk568_identity_address);
            txtIdentityAddress.requestFocus();
            return;
        }
        
        // Signature fields in order: username, password as typed, Android id, the literal
        // SAMPLEGROUP, email, identity number, identity date, identity address, full name,
        // birthday, sex id, address, city id, client id.
        final StringBuilder sb = new StringBuilder();
        sb.append(username);
        sb.append("|");
        sb.append(password);
        sb.append("|");
        sb.append(DeviceInfo.getInstance(this).getAndroidId());
        sb.append("|");
        sb.append("SAMPLEGROUP");
        sb.append("|");
        sb.append(email);
        sb.append("|");
        sb.append(identityNumber);
        sb.append("|");
        sb.append(identityDate);
        sb.append("|");
        sb.append(identityAddress);
        sb.append("|");
        sb.append(fullname);
        sb.append("|");
        sb.append(birthday);
        sb.append("|");
        sb.append(selectedSex.getSexId());
        sb.append("|");
        sb.append(address);
        sb.append("|");
        sb.append(selectedCity.getCityId());
        sb.append("|");
        sb.append(AppInfo.getInstance(this).getClientId());
        
        final String signature = StringUtils.encrypt(sb.toString());

        LogUtil.getInstance().log("[SDK568PlayActivity][game3RegisterFullRegis] signature: " + signature);
        
        showLoading();

        RequestBody body = Utils.buildFormBody(this, signature);
        LogUtil.getInstance().log("[SDK568PlayActivity][game3RegisterFullRegis] request body: " + Utils.getRequestBody(body));
        
        Request.Builder rb = new Request.Builder();
        rb.url(ConfigUtils.getInstance(this).getApiRegisterFullPassport());
        rb.post(body);

        OkHttpClient hc = new OkHttpClient();

        hc.newCall(rb.build()).enqueue(new SDKHttpCallback(getApplicationContext()) {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body().string();
                    LogUtil.getInstance().log("[SDK568PlayActivity][game3RegisterFullRegis] response body: " + body);
                    response.body().close();

                    JSONObject json = new JSONObject(body);
                    int code = json.getInt("code");
                    
                    // On success, loading is hidden first and the registration is recorded; then
                    // the pending payment continues with the new account, or the login is reported
                    // with registration flag 1, and finally a toast is shown and the form closes.
                    if (code > 0) {
                    	// hide loading for continue action if need
                    	hideLoading();
                    	TrackingTool.getInstance(getContext()).register();
                    	
                    	if (PaymentData.getInstance().isContinuePayment()) {
                    		// SDK onResult
                            Utils.parseUserInfo(json.getJSONObject("result"));
                            Utils.payment(getContext());
                            showToast(R.string.sdk568_register_success);
                    	} else {	
                            Utils.onLoginSuccess(getContext(), json.getJSONObject("result"), "1");
                    	}
                    	
                    	showToast(R.string.sdk568_register_login_success);
                    	finish();
                        return;
                    }
                    
                    // Error codes arrive negative; -2 becomes the lookup of sdk568_login_error_2,
                    // with the generic login failure string as fallback.
                    code *= (-1);
                	String stringName = String.format(Locale.getDefault(), "sdk568_login_error_%d", code);
                	int stringId = getResources().getIdentifier(stringName, "string", getPackageName());
                	if (stringId == 0) {
                		// Default Error String Id
                		stringId = R.string.sdk568_login_fail;
                	}
                    showToast(stringId);
                } catch (Exception e) {
                    ErrorUtils.getInstance(getContext()).logException(e);
                    showToast(R.string.sdk568_register_fail);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                
                ErrorUtils.getInstance(getContext()).logException(e);
                showToast(R.string.sdk568_register_fail);
            }
        });
    }

    // Short registration: a username, a password and a matching repeat, sent in the signature with
    // the password as typed.
    public void game3Register(View v) {
        EditText txtUserName = (EditText) findViewById(R.id.sdk568_txt_username);
        String userName = txtUserName.getText().toString();
        if (TextUtils.isEmpty(userName)) {
            showToast(R.string.sdk568_username_empty);
            txtUserName.requestFocus();
            return;
        }

        EditText txtPassword = (EditText) findViewById(R.id.sdk568_txt_password);
        String password = txtPassword.getText().toString();
        if (TextUtils.isEmpty(password)) {
            showToast(R.string.sdk568_password_empty);
            txtPassword.requestFocus();
            return;
        }
        
        EditText txtRepassword = (EditText) findViewById(R.id.sdk568_txt_repassword);
        String repassword = txtRepassword.getText().toString();
        if (TextUtils.isEmpty(repassword)) {
            showToast(R.string.sdk568_repassword_empty);
            txtRepassword.requestFocus();
            return;
        }

        if (!password.equals(repassword)) {
            showToast(R.string.sdk568_repassword_incorrect);
            txtRepassword.requestFocus();
            return;
        }
        
        // Loading is shown only after validation has passed, so a rejected field just shows its
        // toast.
        showLoading();
        
        final StringBuilder sb = new StringBuilder();
        sb.append(userName);
        sb.append("|");
        sb.append(password);
        sb.append("|");
        sb.append(DeviceInfo.getInstance(this).getAndroidId());
        sb.append("|");
        sb.append(AppInfo.getInstance(this).getClientId());
        final String signature = StringUtils.encrypt(sb.toString());

        LogUtil.getInstance().log("[SDK568PlayActivity][game3Register] signature: " + signature);
        
        RequestBody body = Utils.buildFormBody(this, signature);
        LogUtil.getInstance().log("[SDK568PlayActivity][game3Register] request body: " + Utils.getRequestBody(body));
        
        Request.Builder rb = new Request.Builder();
        rb.url(ConfigUtils.getInstance(this).getApiRegister());
        rb.post(body);

        OkHttpClient hc = new OkHttpClient();

        hc.newCall(rb.build()).enqueue(new SDKHttpCallback(getApplicationContext()) {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body().string();
                    LogUtil.getInstance().log("[SDK568PlayActivity][game3Register] response body: " + body);
                    response.body().close();

                    JSONObject json = new JSONObject(body);
                    int code = json.getInt("code");
                    
                    // On success, a pending payment continues with the info of the new account;
                    // otherwise the login callback receives registration flag 1. No success toast
                    // is shown on this path.
                    if (code > 0) {
                    	// hide loading for continue action if need
                    	hideLoading();
                    	TrackingTool.getInstance(getContext()).register();
                    	
                    	if (PaymentData.getInstance().isContinuePayment()) {
                    		// SDK onResult
                            Utils.parseUserInfo(json.getJSONObject("result"));
                            Utils.payment(getContext());
                    	} else {	
                            Utils.onLoginSuccess(getContext(), json.getJSONObject("result"), "1");
                    	}
                    	
                    	finish();
                        return;
                    }
                    
                    code *= (-1);
                	String stringName = String.format(Locale.getDefault(), "sdk568_login_error_%d", code);
                	int stringId = getResources().getIdentifier(stringName, "string", getPackageName());
                	if (stringId == 0) {
                		// Default Error String Id
                		stringId = R.string.sdk568_login_fail;
                	}
                    showToast(stringId);
                } catch (Exception e) {
                    ErrorUtils.getInstance(getContext()).logException(e);
                    showToast(R.string.sdk568_register_fail);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                
                showToast(R.string.sdk568_register_fail);
                ErrorUtils.getInstance(getContext()).logException(e);
            }
        });
    }

    // Guest login keyed only by Android id and client id, with no form input and no validation.
    public void quickPlay(View v) {
        showLoading();

        StringBuilder sb = new StringBuilder();
        sb.append(DeviceInfo.getInstance(this).getAndroidId());
        sb.append("|");
        sb.append(AppInfo.getInstance(this).getClientId());
        String signature = StringUtils.encrypt(sb.toString());

        LogUtil.getInstance().log("[SDK568PlayActivity][quickPlay] signature: " + signature);

        RequestBody body = Utils.buildFormBody(this, signature);
        LogUtil.getInstance().log("[SDK568PlayActivity][quickPlay] request body: " + Utils.getRequestBody(body));

        Request.Builder rb = new Request.Builder();
        rb.url(ConfigUtils.getInstance(this).getApiQuickPlay());
        rb.post(body);
        
        OkHttpClient hc = new OkHttpClient();

        hc.newCall(rb.build()).enqueue(new SDKHttpCallback(this) {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body().string();
                    LogUtil.getInstance().log("[SDK568PlayActivity][quickPlay] response body: " + body);
                    response.body().close();

                    JSONObject json = new JSONObject(body);
                    int code = json.getInt("code");

                    // Success without a pending payment reports the login with registration flag 0
                    // and closes the activity.
                    if (code > 0) {
                    	// hide loading for continue action if need
                    	hideLoading();
                    	
                    	if (PaymentData.getInstance().isContinuePayment()) {
                    		// SDK onResult: the temporary account updates itself on the form, then the payment goes on
                            Utils.parseUserInfo(json.getJSONObject("result"));
                            // The form switch runs on the UI thread because this callback runs on
                            // an OkHttp thread; the activity stays open so the user can finish
                            // with updateProfile.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    setupUpdateInfoView();
                                }
                            });
                            return;
                    	} else {	
                            Utils.onLoginSuccess(getContext(), json.getJSONObject("result"), "0");
                    	}
                    	
                    	finish();
                        return;
                    }

                    code *= (-1);
                	String stringName = String.format(Locale.getDefault(), "sdk568_login_error_%d", code);
                	int stringId = getResources().getIdentifier(stringName, "string", getPackageName());
                	if (stringId == 0) {
                		// Default Error String Id
                		stringId = R.string.sdk568_login_fail;
                	}
                    showToast(stringId);
                } catch (Exception e) {
                    ErrorUtils.getInstance(getContext()).logException(e);
                    showToast(R.string.sdk568_login_fail);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                
                ErrorUtils.getInstance(getContext()).logException(e);
                showToast(R.string.sdk568_login_fail);
            }
        });
    }

    // Sends a new username and password for the account identified by the stored user token; on
    // success the reply replaces the stored user id, name and token and marks the user as no
    // longer quick-play.
    public void updateProfile(View v) {
        EditText txtUserName = (EditText) findViewById(R.id.sdk568_txt_username);
        String userName = txtUserName.getText().toString();
        if (TextUtils.isEmpty(userName)) {
            showToast(R.string.sdk568_username_empty);
            txtUserName.requestFocus();
            return;
        }

        EditText txtPassword = (EditText) findViewById(R.id.sdk568_txt_password);
        String password = txtPassword.getText().toString();
        if (TextUtils.isEmpty(password)) {
            showToast(R.string.sdk568_password_empty);
            txtPassword.requestFocus();
            return;
        }
        
        EditText txtRepassword = (EditText) findViewById(R.id.sdk568_txt_repassword);
        String repassword = txtRepassword.getText().toString();
        if (TextUtils.isEmpty(repassword)) {
            showToast(R.string.sdk568_repassword_empty);
            txtRepassword.requestFocus();
            return;
        }

        if (!password.equals(repassword)) {
            showToast(R.string.sdk568_repassword_incorrect);
            txtRepassword.requestFocus();
            return;
        }
        
        showLoading();
        
        // Signature fields: current user token, new username, password as typed, Android id.
        StringBuilder sb = new StringBuilder();
        sb.append(User.getInstance().getUserToken());
        sb.append("|");
        sb.append(userName);
        sb.append("|");
        sb.append(password);
        sb.append("|");
        sb.append(DeviceInfo.getInstance(this).getAndroidId());
        final String signature = StringUtils.encrypt(sb.toString());

        LogUtil.getInstance().log("[SDK568PlayActivity][updateProfile] signature: " + signature);

        RequestBody body = Utils.buildFormBody(SDK568PlayActivity.this, signature);
        LogUtil.getInstance().log("[SDK568PlayActivity][ROIUtils][updateProfile] url: " + ConfigUtils.getInstance(SDK568PlayActivity.this.getApplicationContext()).getApiSsgRoi() + "?" + Utils.getRequestBody(body));

        Request.Builder rb = new Request.Builder();
        rb.url(ConfigUtils.getInstance(this).getApiUpdateInfo());
        rb.post(body);
        
        OkHttpClient hc = new OkHttpClient();

        hc.newCall(rb.build()).enqueue(new SDKHttpCallback(getApplicationContext()) {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body().string();
                    LogUtil.getInstance().log("[SDK568PlayActivity][updateProfile] response body: " + body);
                    response.body().close();

                    JSONObject json = new JSONObject(body);
                    int code = json.getInt("code");

                    // The User fields are updated and saved before the payment continues or the
                    // login is logged below.
                    if (code > 0) {
                        JSONObject result = json.getJSONObject("result");
                        
                        User.isLoggedIn = true;
                        User.getInstance().setUserId(result.getString("id"));
                        User.getInstance().setUserName(result.getString("username"));
                        User.getInstance().setUserToken(result.getString("token"));
                        User.getInstance().setIsQuickPlay(false);
                        
                        Utils.saveUserInfo(getContext());
                        
                        String isRegister = "0";
                        
                        // hide loading for continue action if need
                    	hideLoading();
                    	
                    	if (PaymentData.getInstance().isContinuePayment()) {
                    		// SDK onResult
                            Utils.payment(getContext());
                    	}
                    	
                    	ROIUtils.logLogin(getContext(), isRegister, ROIUtils.ROI_UPDATE_PROFILE);
                    	
                    	// The success text is chosen by code, so code 2 looks up
                    	// sdk568_login_success_2; otherwise the generic update success string is
                    	// used.
                    	String stringName = String.format(Locale.getDefault(), "sdk568_login_success_%d", code);
                    	int stringId = getResources().getIdentifier(stringName, "string", getPackageName());
                    	if (stringId == 0) {
                    		// Default Success String Id
                    		stringId = R.string.sdk568_update_account_success;
                    	}
                        showToast(stringId);
                    	finish();
                        return;
                    }

                    code *= (-1);
                	String stringName = String.format(Locale.getDefault(), "sdk568_login_error_%d", code);
                	int stringId = getResources().getIdentifier(stringName, "string", getPackageName());
                	if (stringId == 0) {
                		// Default Error String Id
                		stringId = R.string.sdk568_update_account_fail;
                	}
                    showToast(stringId);
                } catch (Exception e) {
                    ErrorUtils.getInstance(getContext()).logException(e);
                    showToast(R.string.sdk568_update_account_fail);
                }
            }

            // A network failure only shows a toast; the form stays open for another try.
            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);

                showToast(R.string.sdk568_update_account_fail);
            }
        });        
    }

    // Returns to the login form: clears both register flags and writes all three flags into the
    // intent extras before rebuilding the view.
    public void showLoginView(View v) {
        showRegister = false;
        showFullRegisterForm = false;
        showLogin = true;
        getIntent().putExtra("show_register", showRegister);
        getIntent().putExtra("show_register_full_passport", showFullRegisterForm);
        getIntent().putExtra("show_login", showLogin);
        setupLoginView();
    }

    // Stops any page load, then removes the web overlay when one is attached, which keeps the form
    // underneath; with no overlay the web view fills the whole screen (assistive touch), so the
    // activity finishes.
    public void closeWebview(View v) {
        hideLoading();
        
    	if (webView != null) {
        	webView.stopLoading();
    	}
        
        if (webviewContainer != null) {
            // used for web dialog
            ViewGroup vg = (ViewGroup) webviewContainer.getParent();
            // Clearing the field afterwards tells onBackPressed that no overlay is open any more.
            vg.removeView(webviewContainer);
            
            webviewContainer = null;
        } else {
            // used for assistive touch in fullscreen
            finish();
        }
    }

    // Opens the forgot-password page in an overlay on top of the current form instead of replacing
    // the form.
    public void forgotPassword(View v) {
        setupWebDialog(ConfigUtils.getInstance(this).getUrlForgotPassword());
    }

    // Returns early when vi is already active; otherwise switches the saved language and relabels
    // the visible form in place.
    public void switchToVietnamese(View v) {
        if (LanguageUtils.getInstance(this).isEqualLang("vi")) {
            // do nothing
            return;
        }
        
        LanguageUtils.getInstance(this).updateLang("VN", "vi");
        
        changeLanguage();
    }

    // Same as switchToVietnamese, for en.
    public void switchToEnglish(View v) {
        if (LanguageUtils.getInstance(this).isEqualLang("en")) {
            // do nothing
            return;
        }
        
        LanguageUtils.getInstance(this).updateLang("US", "en");
        
        changeLanguage();
    }

    public void btnCloseAds(View v) {
        finish();
    }
    
    // Opens the stored notification link in a viewer when it is a valid URL, then closes this
    // screen either way.
    public void openAds(View v) {
    	SharedPreferences pref = getSharedPreferences("sdk568play", MODE_PRIVATE);
    	String messageLink = pref.getString("ssg_message_link", null);
    	
    	if (!TextUtils.isEmpty(messageLink) && URLUtil.isValidUrl(messageLink)) {
            Intent linkIntent = new Intent(Intent.ACTION_VIEW);
            linkIntent.setData(Uri.parse(messageLink));
            startActivity(linkIntent);
    	}
    	
        finish();
    }

    // Replaces the payment screen with the card form; pressing Enter in the serial field submits
    // it.
    public void showPaymentCard(View v) {
        setContentView(R.layout.sdk568_payment_card);

        EditText txtCardSerial = (EditText) findViewById(R.id.sdk568_card_serial);
        txtCardSerial.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    paymentCard(null);
                    return true;
                }
                return false;
            }
        });
    }

    // With quick charge on, the first product whose equalsAmount accepts the amount in PaymentData
    // is bought straight away; if none match, or quick charge is off, the product list is shown
    // and onItemClick buys the tapped product.
    public void showPaymentGoogle(View v) {
    	if (inAppPaymentQuickCharge) {
    		for (final InAppItem item: inAppItems) {
    			if (item.equalsAmount(PaymentData.getInstance().getAmount())) {
    	    		selectedInAppItem = item;
    	    		inAppPayload = StringUtils.getRandomString(50);
    	        	inAppHelper.launchPurchaseFlow(SDK568PlayActivity.this, selectedInAppItem.getProductId(), RC_IN_APP_PURCHASE, SDK568PlayActivity.this, inAppPayload);
    	    		return;
    			}
    		}
    	}
    	
        setContentView(R.layout.sdk568_payment_google);

        ListView list = (ListView) findViewById(R.id.sdk568_inapp_list);
        list.setAdapter(new InAppListAdapter(SDK568PlayActivity.this));
        list.setOnItemClickListener(SDK568PlayActivity.this);
    }

    // Picking a card stores it and writes its label into the card type field, which paymentCard
    // checks before it reads selectedCard.
    public void showCardList(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SDK568PlayActivity.this);

        builder.setAdapter(new CardListAdapter(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedCard = cardItems.get(which);
                
                TextView txtCardType = (TextView) findViewById(R.id.sdk568_card_type);
                txtCardType.setText(selectedCard.getCardText());
            }
        });

        builder.show();
    }

    // Checks card type, code and serial, then posts them with the pending payment details to the
    // card charging endpoint; the reply is handled the same way as the in-app charge.
    public void paymentCard(View v) {
        TextView txtCardType = (TextView) findViewById(R.id.sdk568_card_type);
        String cardType = txtCardType.getText().toString();
        if (TextUtils.isEmpty(cardType)) {
            showToast(R.string.sdk568_payment_card_type_empty);
            txtCardType.requestFocus();
            return;
        }
        
        EditText txtCardCode = (EditText) findViewById(R.id.sdk568_card_code);
        String cardCode = txtCardCode.getText().toString();
        if (TextUtils.isEmpty(cardCode)) {
            showToast(R.string.sdk568_payment_card_code_empty);
            txtCardCode.requestFocus();
            return;
        }

        EditText txtCardSeri = (EditText) findViewById(R.id.sdk568_card_serial);
        String cardSerial = txtCardSeri.getText().toString();
        if (TextUtils.isEmpty(cardSerial)) {
            showToast(R.string.sdk568_payment_card_serial_empty);
            txtCardSeri.requestFocus();
            return;
        }

        showLoading();

        // Signature fields: user token, card code, serial, card id, amount, server id, character
        // id, custom data.
        StringBuilder sb = new StringBuilder();
        sb.append(User.getInstance().getUserToken());
        sb.append("|");
        sb.append(cardCode);
        sb.append("|");
        sb.append(cardSerial);
        sb.append("|");
        sb.append(selectedCard.getCardId());
        
        LogUtil.getInstance().log("[SDK568PlayActivity][paymentCard] cardId: " + selectedCard.getCardId());
        
        sb.append("|");
        sb.append(PaymentData.getInstance().getAmount());
        sb.append("|");
        sb.append(PaymentData.getInstance().getServerId());
        sb.append("|");
        sb.append(PaymentData.getInstance().getCharacterId());
        sb.append("|");
        sb.append(PaymentData.getInstance().getCustomData());
        final String signature = StringUtils.encrypt(sb.toString());

        LogUtil.getInstance().log("[SDK568PlayActivity][paymentCard] signature: " + signature);
        
        RequestBody body = Utils.buildFormBody(this, signature);
        LogUtil.getInstance().log("[SDK568PlayActivity][paymentCard] request body: " + Utils.getRequestBody(body));
        
        Request.Builder rb = new Request.Builder();
        rb.url(ConfigUtils.getInstance(this).getApiCardCharging());
        rb.post(body);

        OkHttpClient hc = new OkHttpClient();

        hc.newCall(rb.build()).enqueue(new SDKHttpCallback(this) {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body().string();
                    LogUtil.getInstance().log("[SDK568PlayActivity][paymentCard] response body: " + body);
                    response.body().close();

                    JSONObject json = new JSONObject(body);
                    int code = json.getInt("code");
                    
                    // The success text falls back to the _12 string when no string exists for the
                    // code; showToast clears loading on this path.
                    if (code > 0) {
                    	String stringName = String.format(Locale.getDefault(), "sdk568_payment_success_%d", code);
                    	int stringId = getResources().getIdentifier(stringName, "string", getPackageName());
                    	if (stringId == 0) {
                    		// Default Success String Id
                    		stringId = R.string.sdk568_payment_success_12;
                    	}
                        showToast(stringId);

                        JSONObject result = json.getJSONObject("result");
                        
                        PaymentResult paymentResult = new PaymentResult();
                        paymentResult.setAmount(result.getInt("amount"));
                        paymentResult.setOrderId(result.getString("orderId"));
                        paymentResult.setUserId(result.getString("userId"));
                        
                        TrackingTool.getInstance(getContext()).payment(paymentResult.getAmount());
                        PaymentCallbackUtils.onPaymentSuccess(getContext(), paymentResult);
                        PaymentData.getInstance().reset();
                    } else {
                        // Code -1 looks up sdk568_payment_error_1, with the generic payment error
                        // as fallback.
                        code *= (-1);
                    	String stringName = String.format(Locale.getDefault(), "sdk568_payment_error_%d", code);
                    	int stringId = getResources().getIdentifier(stringName, "string", getPackageName());
                    	if (stringId == 0) {
                    		// Default Error String Id
                    		stringId = R.string.sdk568_payment_error;
                    	}
                        showToast(stringId);
                    }
                } catch (Exception e) {
                	ErrorUtils.getInstance(getContext()).logException(e);
                	LogUtil.getInstance().log("[SDK568PlayActivity][paymentCard] Exception 1: " + e);
                    showToast(R.string.sdk568_payment_error);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                
                LogUtil.getInstance().log("[SDK568PlayActivity][paymentCard] Exception 2: " + e);
                showToast(R.string.sdk568_payment_error);
            }
        });
    }

    // Rebuilds the main payment view, which repeats the balance request and the billing helper
    // setup.
    public void backToMainPayment(View v) {
        setupPaymentView();
    }
    
    // Shows the payment choices, starts the balance request and, when in-app payment is enabled,
    // sets up a new billing helper; the loading dialog from getPaymentMethod stays up until that
    // setup finishes.
    private void setupPaymentView() {
        setContentView(R.layout.sdk568_payment);
        
        final TextView txtCurrentMoney = (TextView) findViewById(R.id.sdk568_txt_money);
        final ImageView imgCurrentMoney = (ImageView) findViewById(R.id.sdk568_icon_money);

    	// Signature fields: user token and Android id.
    	StringBuilder sb = new StringBuilder();
    	sb.append(User.getInstance().getUserToken());
    	sb.append("|");
    	sb.append(DeviceInfo.getInstance(this).getAndroidId());
    	final String signature = StringUtils.encrypt(sb.toString());

        LogUtil.getInstance().log("[SDK568PlayActivity][setupPaymentView] signature: " + signature);
        
        RequestBody body = Utils.buildFormBody(SDK568PlayActivity.this, signature);
        
        Request.Builder rb = new Request.Builder();
        rb.url(ConfigUtils.getInstance(this).getApiGetBalance());
        rb.post(body);

        OkHttpClient hc = new OkHttpClient();

        hc.newCall(rb.build()).enqueue(new SDKHttpCallback(this) {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.getInstance().log("[SDK568PlayActivity] payment: check balance onResponse");
                
                SDKLoading.hide(getContext());
                
                final Context context = this.getContext();
                
                try {
                    String body = response.body().string();
                    LogUtil.getInstance().log("[SDK568PlayActivity][getBalance] response body: " + body);
                    response.body().close();

                    final JSONObject json = new JSONObject(body);
                    int code = json.getInt("code");
                    
                    // Only code 1 updates the display; any other code leaves the balance text as
                    // it was, with no toast.
                    if (code == 1) {
                        // The views are changed inside runOnUiThread because onResponse runs off
                        // the main thread.
                        runOnUiThread(new Runnable() {
                			
                            @Override
                            public void run() {
                                try {
                                    JSONObject result = json.getJSONObject("result");
                                    gold = result.getInt("gold");
                                    exu = result.getInt("balance");
                                    
                                    LogUtil.getInstance().log("[SDK568PlayActivity][getBalance] gold: " + gold);
                                    
                                    // The German locale groups thousands with dots: exu 1234 is
                                    // multiplied by 100 and shown as 123.400.
                                    NumberFormat format = NumberFormat.getInstance(Locale.GERMAN);
                                    txtCurrentMoney.setText(getResources().getString(R.string.sdk568_payment_current_money) + format.format(exu * 100));
                                    
                                    // icon_money is the URL from the payment-method reply; Picasso
                                    // loads it asynchronously into the icon.
                                    Picasso.with(getApplicationContext()).load(icon_money).into(imgCurrentMoney);
                                    
                                    LogUtil.getInstance().log("[SDK568PlayActivity][getBalance] icon_money 1: " + icon_money);
                                } catch (JSONException e) {
                                    ErrorUtils.getInstance(context).logException(e);
                                    new SDKHandler().post(new PaymentErrorRunnable(context, R.string.sdk568_payment_error));
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    ErrorUtils.getInstance(context).logException(e);
                    new SDKHandler().post(new PaymentErrorRunnable(context, R.string.sdk568_payment_error));
                }
            }
        });

        TextView btnPaymentCard = (TextView) findViewById(R.id.sdk568_btn_payment_card);
        // With card payment off, the whole sdk568_btn_payment_horizontal view is hidden; a failed
        // in-app setup below hides the same view.
        if (cardPaymentEnabled) {
            btnPaymentCard.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.sdk568_btn_payment_horizontal).setVisibility(View.GONE);
        }

        // A new helper is created each time this view is built; its listener hides loading, and it
        // shows the in-app button only after the setup succeeds.
        if (inAppPaymentEnabled) {
        	inAppHelper = new SDKIabHelper(this, base64Key);
        	inAppHelper.enableDebugLogging(false);
        	inAppHelper.startSetup(new SDKIabHelper.OnIabSetupFinishedListener() {
        		public void onIabSetupFinished(SDKIabResult result) {
        			hideLoading();
        			
        			if (result.isFailure()) {
        				inAppPaymentEnabled = false;
        				findViewById(R.id.sdk568_btn_payment_horizontal).setVisibility(View.GONE);
        				
        				return;
        			}
        			
        			inAppHelperEstablished = true;
        			findViewById(R.id.sdk568_btn_payment_inapp).setVisibility(View.VISIBLE);
        		}
        	});
        }
    }

    // Shows the short registration form, greys the label of the active language and submits on
    // Enter in the repeat-password field.
    private void setupRegisterView() {
        setContentView(R.layout.sdk568_register);
        updateTxtLang();
        
		EditText txtRepass = (EditText) findViewById(R.id.sdk568_txt_repassword);
		txtRepass.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                	game3Register(null);
                    return true;
                }
                return false;
            }
        });
    }
    
    // Shows the long registration form and requests the sex and city choices in the background;
    // the choices land in sexItems and cityItems for the pick-list dialogs, and a failed request
    // only shows a toast.
    private void setupRegisterFullPassportView() {
        setContentView(R.layout.sdk568_register_full_passport);
        updateTxtLang();
        
        // The signature holds only the Android id.
        StringBuilder sb = new StringBuilder();
        sb.append("");
        sb.append(DeviceInfo.getInstance(this).getAndroidId());
        final String signature = StringUtils.encrypt(sb.toString());
        
        LogUtil.getInstance().log("[SDK568PlayActivity][setupRegisterFullPassportView] signature: " + signature);
        
        RequestBody body = Utils.buildFormBody(this, signature);
        LogUtil.getInstance().log("[SDK568PlayActivity][setupRegisterFullPassportView] request body: " + Utils.getRequestBody(body));
        
        Request.Builder rb = new Request.Builder();
        rb.url(ConfigUtils.getInstance(this).getApiCityAndSex());
        rb.post(body);

        OkHttpClient hc = new OkHttpClient();

        hc.newCall(rb.build()).enqueue(new SDKHttpCallback(getApplicationContext()) {            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body().string();
                    LogUtil.getInstance().log("[SDK568PlayActivity][GetAPISexAndCity] response body: " + body);
                    response.body().close();
                    
                    final JSONObject json = new JSONObject(body);
                    
                    JSONObject sexObject = json.getJSONObject("sex");
                    Iterator<String> keysSex = sexObject.keys();
                    // Each key is an id and its value the label, added in the order keys() returns
                    // them; for a two-key object two items are added and the flag is set while the
                    // second is added, while an empty object leaves the flag false so a later
                    // setup tries again.
                    while(keysSex.hasNext() && !hasListSex) {
                        String sexId = keysSex.next();
                        String sexText = sexObject.getString(sexId);
                        sexItems.add(new SexItem(sexId, sexText));
                        if (!keysSex.hasNext()) {
                            hasListSex = true;
                        }
                    }

                    JSONObject cityObject = json.getJSONObject("city");
                    Iterator<String> keysCity = cityObject.keys();
                    while(keysCity.hasNext() && !hasListCity) {
                        String cityId = keysCity.next();
                        String cityText = cityObject.getString(cityId);
                        cityItems.add(new CityItem(cityId, cityText));
                        if (!keysCity.hasNext()) {
                            hasListCity = true;
                        }
                    }
                } catch (Exception e) {
                    ErrorUtils.getInstance(getContext()).logException(e);
                    showToast(R.string.sdk568_register_fail);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                
                ErrorUtils.getInstance(getContext()).logException(e);
                showToast(R.string.sdk568_register_fail);
            }
        });
        
        // Pressing Enter on the identity-date picker submits the whole form.
        DatePicker datePickerIdentityDate = (DatePicker) findViewById(R.id.sdk568_dpr_dayofidentity_full_register_passport);
        datePickerIdentityDate.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                	game3FullRegisterPassport(null);
                    return true;
                }
                return false;
            }
        });
    }
    
    // Lists sexItems in a dialog; choosing one stores it in selectedSex and shows its label, which
    // also satisfies the non-empty check in game3FullRegisterPassport. Until the choices arrive,
    // the dialog is empty.
    public void showSexList(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SDK568PlayActivity.this);

        builder.setAdapter(new SexListAdapter(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedSex = sexItems.get(which);
                
                TextView txtSex = (TextView) findViewById(R.id.sdk568_sex_list);
                txtSex.setText(selectedSex.getSexText());
            }
        });

        builder.show();
    }
    
    // Same as showSexList, over cityItems and selectedCity.
    public void showCityList(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SDK568PlayActivity.this);

        builder.setAdapter(new CityListAdapter(), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedCity = cityItems.get(which);
                
                TextView txtCity = (TextView) findViewById(R.id.sdk568_city_list);
                txtCity.setText(selectedCity.getCityText());
            }
        });

        builder.show();
    }

    // Shows the login form and submits on Enter in the password field; when quick play is switched
    // off in Utils, it hides the quick play button and gives the login button weight 2 and the
    // highlight colours.
    private void setupLoginView() {
        setContentView(R.layout.sdk568_login);
        updateTxtLang();
        
        EditText txtPassword = (EditText) findViewById(R.id.sdk568_txt_password);
        txtPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    game3Login(null);
                    return true;
                }
                return false;
            }
        });
        
        if (!Utils.quickPlayStatusButton) {
	        Button btnQuickPlay = (Button) findViewById(R.id.sdk568_login_btn_quick_play);
	        Button btnLogin = (Button) findViewById(R.id.sdk568_login_btn_login);
        	btnQuickPlay.setVisibility(View.GONE);
        	
        	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnLogin.getLayoutParams();
        	params.weight = 2;
        	btnLogin.setLayoutParams(params);
	        
        	btnLogin.setBackgroundColor(getResources().getColor(R.color.sdk568_color4));
        	btnLogin.setTextColor(getResources().getColor(R.color.sdk568_white));
        }
    }
    
    // Shows the account-update form, reached from the show_update_info extra and from quickPlay
    // during a pending payment; Enter in the repeat-password field submits updateProfile.
    private void setupUpdateInfoView() {
        setContentView(R.layout.sdk568_update_account);
        
		EditText txtRepass = (EditText) findViewById(R.id.sdk568_txt_repassword);
		txtRepass.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                	updateProfile(null);
                    return true;
                }
                return false;
            }
        });
    }
    
    // Greys the label of the active language: the English label by default, the Vietnamese label
    // when vi is active.
    private void updateTxtLang() {
    	TextView txtLang = (TextView) findViewById(R.id.sdk568_txt_lang_en);
    	if (LanguageUtils.getInstance(SDK568PlayActivity.this).isEqualLang("vi")) {
    		txtLang = (TextView) findViewById(R.id.sdk568_txt_lang_vi);
    	}
    	
    	txtLang.setTextColor(getResources().getColor(R.color.sdk568_gray40));
    }
    
    // Inflates the web layout and adds it on top of the current content, keeping the form beneath
    // it; webviewContainer holds it until closeWebview removes it.
    private void setupWebDialog(String pageUrl) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        webviewContainer = inflater.inflate(R.layout.sdk568_web_dialog, null);
        addContentView(webviewContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressBar = (ProgressBar) findViewById(R.id.sdk568_progress_bar);
        progressBar.setMax(100);

        webView = (WebView) findViewById(R.id.sdk568_webpage);
        // Saving of form data and passwords is off and JavaScript is on; setupASWeb uses the same
        // settings.
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // The bar restarts at 0 at each page start, follows onProgressChanged up to 100, and hides
        // when the page finishes.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });

        webView.loadUrl(pageUrl);
    }

    // Builds the full-screen assistive-touch browser: one button per entry of
    // AssistiveTouch.asButtonInfo along the row in list order, the button at buttonId selected and
    // its URL loaded, plus the game center button when it is enabled.
    private void setupASWeb(int buttonId) {
        setContentView(R.layout.sdk568_as_web);
        
        LinearLayout asWeb = (LinearLayout) findViewById(R.id.sdk568_as_web);
        
        int iconSize = getResources().getDimensionPixelSize(R.dimen.sdk568_size_40dp);
        int margin = getResources().getDimensionPixelSize(R.dimen.sdk568_as_icon_web_margin);

        // One params object is shared by every button: height from sdk568_size_40dp, centred
        // vertically, equal margins on both sides.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, iconSize);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.leftMargin = margin;
        params.rightMargin = margin;
        
        asButtons = new ArrayList<ASWebButton>();
        
        String strUrl = "";
        for(int i = 0; i < AssistiveTouch.asButtonInfo.size(); i++) {
        	ASButtonInfo btnInfo = AssistiveTouch.asButtonInfo.get(i);
        	ASWebButton btn = new ASWebButton(this, btnInfo);
        	asButtons.add(btn);
        	asWeb.addView(btn, params);
        	
        	// An index past the end of the list leaves every button unselected.
        	if (i == buttonId) {
        		btn.selected();
        		strUrl = btnInfo.getBtnUrl();
        	}
        }
        
        // add Game Center Button
        if (AssistiveTouch.gcEnabled) {
            gcButton = new GameCenterASWebButton(SDK568PlayActivity.this, AssistiveTouch.gcInfo);
            asWeb.addView(gcButton, params);
        }

        progressBar = (ProgressBar) findViewById(R.id.sdk568_progress_bar);
        progressBar.setMax(100);

        webView = (WebView) findViewById(R.id.sdk568_webpage);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });

        webView.loadUrl(buildASUrl(strUrl));
    }

    // Adds the user and character details as query parameters while a user is logged in, otherwise
    // returns the URL as given; a page URL then gains sdk_user_id, sdk_user_name, sdk_user_token,
    // sdk_character_id, sdk_character_name, sdk_character_level and sdk_server_id, in that order.
    private String buildASUrl(String strUrl) {
        Uri.Builder builder = Uri.parse(strUrl).buildUpon();

        if (User.isLoggedIn) {
            builder.appendQueryParameter("sdk_user_id", User.getInstance().getUserId());
            builder.appendQueryParameter("sdk_user_name", User.getInstance().getUserName());
            builder.appendQueryParameter("sdk_user_token", User.getInstance().getUserToken());
            builder.appendQueryParameter("sdk_character_id", CharacterInfo.getInstance(this).getId());
            builder.appendQueryParameter("sdk_character_name", CharacterInfo.getInstance(this).getName());
            builder.appendQueryParameter("sdk_character_level", CharacterInfo.getInstance(this).getLevelString());
            builder.appendQueryParameter("sdk_server_id", CharacterInfo.getInstance(this).getServerId());
        }

        strUrl = builder.build().toString();

        LogUtil.getInstance().log("[SDK568PlayActivity] buildASUrl: " + strUrl);

        return strUrl;
    }

    // Ends the form without a result: drops any pending payment continuation, tells the login
    // callback, the payment callback or both that their view closed according to the mode flags,
    // and finishes.
    private void closeUserForm() {
        hideLoading();
        PaymentData.getInstance().setContinuePayment(false);
        
    	if (showLogin || showRegister || showFullRegisterForm) {
            LoginCallbackUtils.onCloseLoginView();
        }
        
        if (showPayment) {
        	PaymentCallbackUtils.onClosePaymentView();
        }
        
        finish();
    }

    // Dismisses the loading dialog first, so every path that reports its outcome this way also
    // clears loading, then posts the toast through an SDKHandler; OkHttp callbacks use it as well
    // as UI handlers.
    private void showToast(int stringId) {
    	hideLoading();
    	
        new SDKHandler().post(new ShowToastRunnable(this, stringId));
    }

    // Turns a Facebook or Google user id into a login request. For Facebook the URL also carries
    // the app id and the current access token as query parameters; for Google only the signature
    // carries the id.
    private void loginSocial(String client, String userId) {
        String strUrl = ConfigUtils.getInstance(this).getApiSocialLogin();

        // AccessToken.getCurrentAccessToken is read here; both Facebook entry points call this
        // method only after a login or a token check.
        if (client.equalsIgnoreCase("facebook")) {
            Uri.Builder builder = Uri.parse(strUrl).buildUpon();

            builder.appendQueryParameter("fb_app_id", FacebookSdk.getApplicationId());
            builder.appendQueryParameter("access_token", AccessToken.getCurrentAccessToken().getToken());

            strUrl = builder.build().toString();
        }

        // Signature fields: provider name, provider user id, Android id, client id.
        StringBuilder sb = new StringBuilder();
        sb.append(client);
        sb.append("|");
        sb.append(userId);
        sb.append("|");
        sb.append(DeviceInfo.getInstance(this).getAndroidId());
        sb.append("|");
        sb.append(AppInfo.getInstance(this).getClientId());
        String signature = StringUtils.encrypt(sb.toString());

        LogUtil.getInstance().log("[SDK568PlayActivity][loginSocial] signature: " + signature);

        TrackingTool.getInstance(this).socialLogin();

        login(strUrl, signature);
    }

    // Posts a login signature to the given endpoint and handles the reply for username and social
    // logins alike: success continues a pending payment or reports the login with registration
    // flag 0 and then closes, and error codes map to sdk568_login_error_<n> strings.
    private void login(String strUrl, String signature) {
        showLoading();

        RequestBody body = Utils.buildFormBody(this, signature);

        LogUtil.getInstance().log("[SDK568PlayActivity][login] signature: " + signature);
        LogUtil.getInstance().log("[SDK568PlayActivity][login] request body: " + Utils.getRequestBody(body));

        Request.Builder rb = new Request.Builder();
        rb.url(strUrl);
        rb.post(body);

        OkHttpClient hc = new OkHttpClient();

        hc.newCall(rb.build()).enqueue(new SDKHttpCallback(this.getApplicationContext()) {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body().string();
                    LogUtil.getInstance().log("[SDK568PlayActivity][login] response body: " + body);
                    response.body().close();

                    JSONObject json = new JSONObject(body);
                    int code = json.getInt("code");
                    
                    if (code > 0) {
                    	// hide loading for continue action if need
                    	hideLoading();
                    	
                    	if (PaymentData.getInstance().isContinuePayment()) {
                    		// SDK onResult
                            Utils.parseUserInfo(json.getJSONObject("result"));
                            Utils.payment(getContext());
                    	} else {	
                            Utils.onLoginSuccess(getContext(), json.getJSONObject("result"), "0");
                    	}
                    	
                    	finish();
                        return;
                    }
                    
                    code *= (-1);
                	String stringName = String.format(Locale.getDefault(), "sdk568_login_error_%d", code);
                	int stringId = getResources().getIdentifier(stringName, "string", getPackageName());
                	if (stringId == 0) {
                		// Default Error String Id
                		stringId = R.string.sdk568_login_fail;
                	}
                    showToast(stringId);
                } catch (Exception e) {
                    ErrorUtils.getInstance(getContext()).logException(e);
                    showToast(R.string.sdk568_login_fail);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {                
                super.onFailure(call, e);
                
                showToast(R.string.sdk568_login_fail);
                ErrorUtils.getInstance(getContext()).logException(e);
            }
        });
    }

    // Asks about the game error, showing the name and icon of the app; the button listeners start
    // the error report service.
    private void showErrorDialog() {
    	LogUtil.getInstance().log("[SDK568PlayActivity] showErrorDialog");
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(SDK568PlayActivity.this);

        builder.setTitle(AppInfo.getInstance(this).getAppName());
        builder.setIcon(AppInfo.getInstance(this).getAppIcon());
        builder.setNegativeButton(R.string.sdk568_game_error_cancel, new ErrorDialogClickListener(SDK568PlayActivity.this));
        builder.setPositiveButton(R.string.sdk568_game_error_report, new ErrorDialogClickListener(SDK568PlayActivity.this));
        
        String message = getString(R.string.sdk568_game_error, AppInfo.getInstance(this).getAppName());
        
        builder.setMessage(message);

        builder.show();
    }
    
    // Asks before opening payment: cancel reports a payment error for user cancellation and
    // closes, while OK switches this instance into payment mode and loads the payment methods.
    private void showPaymentConfirm() {
    	LogUtil.getInstance().log("[SDK568PlayActivity] showPaymentConfirm");
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(SDK568PlayActivity.this);

        builder.setTitle(AppInfo.getInstance(this).getAppName());
        builder.setIcon(AppInfo.getInstance(this).getAppIcon());
        builder.setMessage(R.string.sdk568_payment_confirm_message);
        builder.setNegativeButton(R.string.sdk568_payment_confirm_cancel, new SDKDialogClickListener(SDK568PlayActivity.this){
			@Override
			public void onClick(DialogInterface dialog, int which) {
                PaymentCallbackUtils.onPaymentError(getContext(), R.string.sdk568_payment_user_cancel);
                finish();
			}});
        builder.setPositiveButton(R.string.sdk568_payment_confirm_ok, new SDKDialogClickListener(SDK568PlayActivity.this){
			@Override
			public void onClick(DialogInterface dialog, int which) {
                // Setting showPayment here makes a later back press fire onClosePaymentView.
                showPayment = true;
                getPaymentMethod();
			}});
        
        builder.show();
    }
    
    private void showLoginRegister() {
    	LogUtil.getInstance().log("[SDK568PlayActivity] showLoginRegister");
    	
        // Prepares both social logins before any form is shown: the Facebook callback manager
        // routes results to the FacebookCallback methods of this activity, and the Google client
        // (Plus API with the login scope) is built so that onStart can connect it.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, this);

        // Google Plus
        GoogleApiClient.Builder ggBuilder = new GoogleApiClient.Builder(this);
        ggBuilder.addConnectionCallbacks(this);
        ggBuilder.addOnConnectionFailedListener(this);
        ggBuilder.addApi(Plus.API);
        ggBuilder.addScope(Plus.SCOPE_PLUS_LOGIN);        
        mGoogleApiClient = ggBuilder.build();
        
        if (showLogin) {
            setupLoginView();
        } else {
        	showFullRegisterOrNot();
        }                
        
        // overlay permission
        if (!Utils.canDrawOverlays(this)) {
        	// Without the permission to draw over other apps, the user is asked whether to open
        	// the settings screen for it.
        	showPermissionPopup();
        }
    }

    // Cancel changes nothing; OK opens the system overlay-permission screen for a result with
    // RC_MANAGE_OVERLAY_PERMISSION.
    private void showPermissionPopup() {
    	LogUtil.getInstance().log("[SDK568PlayActivity] showPermissionPopup");
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(SDK568PlayActivity.this);

        builder.setTitle(AppInfo.getInstance(this).getAppName());
        builder.setIcon(AppInfo.getInstance(this).getAppIcon());
        builder.setMessage(R.string.sdk568_permission_question);
        builder.setNegativeButton(R.string.sdk568_permission_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //DO NOTHING
            }
        });
        builder.setPositiveButton(R.string.sdk568_permission_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // go to permission screen
                Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                startActivityForResult(intent, RC_MANAGE_OVERLAY_PERMISSION);
            }
        });

        builder.show();
    }
    
    // Acts on the last pushed message stored in the sdk568play preferences: without both an id and
    // a type it just closes; otherwise it logs the open and then launches the app, opens the link
    // or shows the image, for types 1, 2 and 3.
    private void showNotification() {
    	LogUtil.getInstance().log("[SDK568PlayActivity] showNotification");
    	
    	SharedPreferences pref = getSharedPreferences("sdk568play", MODE_PRIVATE);
    	String messageId = pref.getString("ssg_message_id", null);
    	String strMessageType = pref.getString("ssg_message_type", null);

    	if (TextUtils.isEmpty(messageId) || TextUtils.isEmpty(strMessageType)) {
    		finish();
    		return;
    	}
    	
    	ROIUtils.logNotification(this, "2", messageId);
    	
    	// Any other type number reaches the finish below without doing anything.
    	int messageType = Integer.parseInt(strMessageType);
    	switch(messageType) {
    	case 1:
    		// open app
	        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
	    	startActivity(launchIntent);
	    	break;
    	case 2:
    		// open link
        	String messageLink = pref.getString("ssg_message_link", null);
        	if (!TextUtils.isEmpty(messageLink) && URLUtil.isValidUrl(messageLink)) {
	            Intent linkIntent = new Intent(Intent.ACTION_VIEW);
	            linkIntent.setData(Uri.parse(messageLink));
	            startActivity(linkIntent);
        	}
        	break;
    	case 3:
    		// show image
        	String messageImage = pref.getString("ssg_message_image", null);
        	// The image case is the only one that keeps the activity open; a missing or invalid
        	// image URL falls through to finish like the other cases.
        	if (!TextUtils.isEmpty(messageImage) && URLUtil.isValidUrl(messageImage)) {
        		setContentView(R.layout.sdk568_image_notification);
        		
        		ImageView localImage = (ImageView) findViewById(R.id.sdk568_local_image);
        		// fit() scales the image to the view; the container becomes visible only after a
        		// successful load, and a failed load closes the screen.
        		Picasso.with(SDK568PlayActivity.this).load(messageImage).fit().into(localImage, new Callback() {
					
					@Override
					public void onSuccess() {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								findViewById(R.id.sdk568_image_notification).setVisibility(View.VISIBLE);
							}
						});
					}
					
					@Override
					public void onError() {
						finish();
					}
				});
        		
        		return;
        	}
	    	break;
    	}
    	
    	finish();
    }
    
    // Starts the resolution screen of the stored failure with RC_SIGN_IN and marks it in progress;
    // if the intent can no longer be sent, the flag is cleared and the client reconnects to obtain
    // a fresh failure.
    private void resolveSignInError() {
        if (mConnectionResult != null && mConnectionResult.hasResolution()) {
            try {
            	hideLoading();
            	
                mIntentInProgress = true;
                mConnectionResult.startResolutionForResult(this, RC_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
                // The intent was canceled before it was sent. Return to the
                // default
                // state and attempt to connect to get an updated
                // ConnectionResult.
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
        }
    }

    // Returns true only for SUCCESS. The four listed problem codes show the error dialog of Play
    // services itself; any other code returns false without a dialog.
    private boolean checkGooglePlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        boolean result = false;
        switch (resultCode) {
            case ConnectionResult.SUCCESS:
                result = true;
                break;
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_INVALID:
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0).show();
                break;
            default:
                break;
        }

        return result;
    }
    
    // Loads the payment configuration with a plain form request to the API URL of the app: the
    // money icon, whether card payment is on (in which case the card list is fetched on the same
    // thread), and whether in-app payment is on together with its quick-charge flag, key and
    // products; after that the payment view is built on the UI thread.
    private void getPaymentMethod() {
        showLoading();
        
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("sdk_version", Constants.SDK_VERSION);
        builder.add("app_id", AppInfo.getInstance(this).getAppId());
        builder.add("app_os", DeviceInfo.getInstance(this).getOS());
        builder.add("app_identifier", AppInfo.getInstance(this).getPackageName());
        builder.add("app_version", AppInfo.getInstance(this).getVersion());
        builder.add("client_id", AppInfo.getInstance(this).getClientId());
        builder.add("user_id", User.getInstance().getUserId());
        builder.add("user_name", User.getInstance().getUserName());
        builder.add("server_id", PaymentData.getInstance().getServerId());
        builder.add("role_id", PaymentData.getInstance().getCharacterId());
        builder.add("action", "payment");
        
        RequestBody body = builder.build();
        LogUtil.getInstance().log("[SDK568PlayActivity][getPaymentMethod] request body: " + Utils.getRequestBody(body));
        
        Request request = new Request.Builder()
                .url(AppInfo.getInstance(this).getApiUrl())
                .post(body)
                .build();
                
        OkHttpClient hc = new OkHttpClient();
        hc.newCall(request).enqueue(new SDKHttpCallback(this) {  
            @Override
            public void onResponse(Call call, Response response) throws IOException {                         
                try {
                    String body = response.body().string();
                    LogUtil.getInstance().log("[SDK568PlayActivity][] response body: " + body);
                    response.body().close();

                    JSONObject json = new JSONObject(body);
                    
                    // Every key read here is required; a missing key throws JSONException, which
                    // shows a toast and closes the payment screen.
                    icon_money = json.getString("icon_money");
                    
                    cardPaymentEnabled = json.getBoolean("card_payment_enabled");
                    if (cardPaymentEnabled) {
                		// getCardList blocks on its own request; this code already runs on the
                		// OkHttp callback thread, so the view is built only after the card list
                		// has arrived.
                		getCardList();
                    }
                    
                    // When in-app payment is on, loading stays up until the billing setup in
                    // setupPaymentView finishes.
                    inAppPaymentEnabled = json.getBoolean("inapp_payment_enabled");
                    if (inAppPaymentEnabled) { 
                        inAppPaymentQuickCharge = json.getBoolean("inapp_payment_quick_charge");
                    	base64Key = json.getString("inapp_key");
                        
	                    JSONArray items = json.getJSONArray("inapp_products");
	                    for (int i = 0; i < items.length(); i++) {
	                        JSONObject item = items.getJSONObject(i);
	                        String productId = item.getString("product_id");
	                        String titleVi = item.getString("title_vi");
	                        String titleEn = item.getString("title_en");
	                        String amountText = item.getString("amount_text");
	                        int amount = item.getInt("amount");
	                        
	                        InAppItem inAppItem = new InAppItem(productId, titleVi, titleEn, amountText, amount);
	                        inAppItems.add(inAppItem);
	                    }
                    } else {
                        hideLoading();
                    }

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            setupPaymentView();
                        }
                    });
                } catch (Exception e) {
                    ErrorUtils.getInstance(getContext()).logException(e);
                    
                    showToast(R.string.sdk568_payment_error);
                    finish();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {                
                super.onFailure(call, e);
                
                ErrorUtils.getInstance(getContext()).logException(e);
                showToast(R.string.sdk568_payment_error);
                finish();
            }
        });
    }
    
    // Fetches the card types for the current user synchronously; on code 1 each key of result
    // becomes a card id with its label and is appended to cardItems, while any other code adds
    // nothing and leaves the card dialog empty.
    private void getCardList() throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append(User.getInstance().getUserToken());
        sb.append("|");
        sb.append(DeviceInfo.getInstance(this).getAndroidId());
        String signature = StringUtils.encrypt(sb.toString());

        LogUtil.getInstance().log("[SDK568PlayActivity][getCardList] signature: " + signature);

        RequestBody body = Utils.buildFormBody(this, signature);
        LogUtil.getInstance().log("[SDK568PlayActivity][getCardList] request body: " + Utils.getRequestBody(body));

        Request.Builder rb = new Request.Builder();
        rb.url(ConfigUtils.getInstance(this).getApiGetCardList());
        rb.post(body);

        OkHttpClient hc = new OkHttpClient();

        Response response = hc.newCall(rb.build()).execute();

        String responseBody = response.body().string();
        LogUtil.getInstance().log("[SDK568PlayActivity][getCardList] response body: " + responseBody);

        response.body().close();

        JSONObject json = new JSONObject(responseBody);
        int code = json.getInt("code");
        
        if (code == 1) {
            final JSONObject items = json.getJSONObject("result");
            Iterator<String> keys = items.keys();

			while (keys.hasNext()) {				
				String cardId = keys.next();
				
				LogUtil.getInstance().log("[SDK568PlayActivity][getCardList] cardId: " + cardId);
				
				String cardText = items.getString(cardId);
				
				CardItem cardItem = new CardItem(cardId, cardText);
				cardItems.add(cardItem);
			}
        }
    }

    // Shows the dialog once, and repeated calls while it is showing do nothing; loading must
    // already exist.
    private void showLoading() {
    	if (loading.isShowing()) {
    		return;
    	}
    	
    	loading.show();
    }

    // Accepts a null dialog so that onDestroy and the hide_loading path can call it.
    private void hideLoading() {
    	if (loading == null) {
    		return;
    	}
    	
    	loading.dismiss();
    }
    
    // Reapplies every translatable string of the login form after a language change; the views
    // keep the text they were inflated with until it is set again.
    private void changeLoginFormLanguage() {
    	TextView txtTitleLogin = (TextView) findViewById(R.id.sdk568_txt_title_login);
    	txtTitleLogin.setText(R.string.sdk568_login_title);
    	
    	TextView txtTitleRegister = (TextView) findViewById(R.id.sdk568_txt_title_register);
    	txtTitleRegister.setText(R.string.sdk568_register_title);
    	
    	EditText txtUsername = (EditText) findViewById(R.id.sdk568_txt_username);
    	txtUsername.setHint(R.string.sdk568_hint_user_name);
    	
    	EditText txtPassword = (EditText) findViewById(R.id.sdk568_txt_password);
    	txtPassword.setHint(R.string.sdk568_hint_password);
    	
    	Button btnQuickPlay = (Button) findViewById(R.id.sdk568_login_btn_quick_play);
    	btnQuickPlay.setText(R.string.sdk568_btn_quick_play);
    	
    	Button btnLogin = (Button) findViewById(R.id.sdk568_login_btn_login);
    	btnLogin.setText(R.string.sdk568_btn_login);
    	
    	TextView btnForgot = (TextView) findViewById(R.id.sdk568_btn_forgot);
    	btnForgot.setText(R.string.sdk568_btn_forgot);
    	
    	TextView txtLangVi = (TextView) findViewById(R.id.sdk568_txt_lang_vi);
    	txtLangVi.setText(R.string.sdk568_lang_vi);
    	
    	TextView txtLangEn = (TextView) findViewById(R.id.sdk568_txt_lang_en);
    	txtLangEn.setText(R.string.sdk568_lang_en);
    }
    
    // Same for the short registration form.
    private void changeRegisterFormLanguage() {
    	TextView txtTitleLogin = (TextView) findViewById(R.id.sdk568_txt_title_login);
    	txtTitleLogin.setText(R.string.sdk568_login_title);
    	
    	TextView txtTitleRegister = (TextView) findViewById(R.id.sdk568_txt_title_register);
    	txtTitleRegister.setText(R.string.sdk568_register_title);
    	
    	EditText txtUsername = (EditText) findViewById(R.id.sdk568_txt_username);
    	txtUsername.setHint(R.string.sdk568_hint_user_name);
    	
    	EditText txtPassword = (EditText) findViewById(R.id.sdk568_txt_password);
    	txtPassword.setHint(R.string.sdk568_hint_password);
    	
    	EditText txtRePassword = (EditText) findViewById(R.id.sdk568_txt_repassword);
    	txtRePassword.setHint(R.string.sdk568_hint_repassword);
    	
    	Button btnRegister = (Button) findViewById(R.id.sdk568_btn_register);
    	btnRegister.setText(R.string.sdk568_btn_register);
    	
    	TextView btnForgot = (TextView) findViewById(R.id.sdk568_btn_forgot);
    	btnForgot.setText(R.string.sdk568_btn_forgot);
    	
    	TextView txtLangVi = (TextView) findViewById(R.id.sdk568_txt_lang_vi);
    	txtLangVi.setText(R.string.sdk568_lang_vi);
    	
    	TextView txtLangEn = (TextView) findViewById(R.id.sdk568_txt_lang_en);
    	txtLangEn.setText(R.string.sdk568_lang_en);
    }
    
    // Same for the long registration form, including the date and identity labels.
    private void changeRegisterFullPassportFormLanguage() {
		TextView txtTitleLogin = (TextView) findViewById(R.id.sdk568_txt_title_login);
		txtTitleLogin.setText(R.string.sdk568_login_title);

		TextView txtTitleRegister = (TextView) findViewById(R.id.sdk568_txt_title_register);
		txtTitleRegister.setText(R.string.sdk568_register_title);

		EditText txtFullname = (EditText) findViewById(R.id.sdk568_txt_fullname_full_register_passport);
		txtFullname.setHint(R.string.sdk568_hint_fullname);
		
		EditText txtEmail = (EditText) findViewById(R.id.sdk568_txt_email_full_register_passport);
		txtEmail.setHint(R.string.sdk568_hint_email);

		EditText txtUsername = (EditText) findViewById(R.id.sdk568_txt_username_full_register_passport);
		txtUsername.setHint(R.string.sdk568_hint_user_name);

		EditText txtPassword = (EditText) findViewById(R.id.sdk568_txt_password_full_register_passport);
		txtPassword.setHint(R.string.sdk568_hint_password);

		EditText txtRePassword = (EditText) findViewById(R.id.sdk568_txt_repassword_full_register_passport);
		txtRePassword.setHint(R.string.sdk568_hint_repassword);

		TextView txtDayofBirth = (TextView) findViewById(R.id.sdk568_txt_dayofbirth);
		txtDayofBirth.setText(R.string.sdk568_date_of_birth);
		
		EditText txtAddress = (EditText) findViewById(R.id.sdk568_txt_address_full_register_passport);
		txtAddress.setHint(R.string.sdk568_hint_address);
		
		EditText txtIdentityNumber = (EditText) findViewById(R.id.sdk568_txt_identity_number_full_register_passport);
		txtIdentityNumber.setHint(R.string.sdk568_hint_identity);
		
		TextView txtIdentityDate = (TextView) findViewById(R.id.sdk568_txt_identify_date);
		txtIdentityDate.setText(R.string.sdk568_identity_date);
		
		EditText txtIdentityAddress = (EditText) findViewById(R.id.sdk568_txt_identity_address_full_register_passport);
		txtIdentityAddress.setHint(R.string.sdk568_hint_identity_address);
		
		Button btnRegister = (Button) findViewById(R.id.sdk568_btn_register_full_register_passport);
		btnRegister.setText(R.string.sdk568_btn_register);

		TextView btnForgot = (TextView) findViewById(R.id.sdk568_btn_forgot);
		btnForgot.setText(R.string.sdk568_btn_forgot);

		TextView txtLangVi = (TextView) findViewById(R.id.sdk568_txt_lang_vi);
		txtLangVi.setText(R.string.sdk568_lang_vi);

		TextView txtLangEn = (TextView) findViewById(R.id.sdk568_txt_lang_en);
		txtLangEn.setText(R.string.sdk568_lang_en);
	}
    
    // Relabels whichever form the mode flags say is showing; the long registration form takes
    // precedence over the short one.
    private void changeLanguage() {
    	if (showLogin) {
    		changeLoginFormLanguage();
    	}
    	
    	if(showFullRegisterForm) {
    		changeRegisterFullPassportFormLanguage();
    	} else {
    		if(!showFullRegisterForm && showRegister) {
    			changeRegisterFormLanguage();
    		}
    	}
    }
    
    // Ignores which button was pressed: it starts SDK568PlayService with start_error_report and
    // closes the activity.
    private class ErrorDialogClickListener extends SDKDialogClickListener {
		public ErrorDialogClickListener(Context context) {
			super(context);
		}

		@Override
        public void onClick(DialogInterface dialog, int which) {
        	Intent intent = new Intent(getContext(), SDK568PlayService.class);
        	intent.putExtra("start_error_report", true);
            
        	getContext().startService(intent);

        	finish();
        }
    }
    
    // Assistive-touch tab whose icon and text colour show the selected state; a click deselects
    // every button in asButtons, then selects itself and loads its URL with the user parameters
    // added.
    private class ASWebButton extends ABASButton {
    	public ASWebButton(Context context, ASButtonInfo btnInfo) {
    		super(context, btnInfo, R.layout.sdk568_as_web_button);
    		
    		img.setImageDrawable(btnInfo.getIconWeb());
    	}
    	
    	@Override
    	public void onClick(View v) {
    		for(ASWebButton btn: asButtons) {
    			btn.reset();
    		}
    		
    		selected();
        	
            webView.loadUrl(buildASUrl(btnInfo.getBtnUrl()));
    	}
    	
    	public void selected() {
    		img.setImageDrawable(btnInfo.getIconWebSelected());
    		txt.setTextColor(getContext().getResources().getColor(R.color.sdk568_white));
    	}
    	
    	public void reset() {
    		img.setImageDrawable(btnInfo.getIconWeb());
    		txt.setTextColor(getContext().getResources().getColor(R.color.sdk568_color13));    		
    	}
    }
    
    // Opens the game center outside this screen instead of loading it in the web view: the launch
    // intent of the installed app, or its URL in a viewer with FLAG_ACTIVITY_NEW_TASK when the
    // package is missing.
    private class GameCenterASWebButton extends ASWebButton {
        public GameCenterASWebButton(Context context, GameCenterButtonInfo btnInfo) {
            super(context, btnInfo);
        }

        @Override
        public void onClick(View v) {
            GameCenterButtonInfo btn = (GameCenterButtonInfo) btnInfo;
            if (btn.isPackageInstalled()) {
                getContext().startActivity(btn.getLaunchIntent());
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(btn.getBtnUrl()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        }
    }

    // Shows a short toast with the given string resource at the bottom centre of the screen.
    private class ShowToastRunnable extends SDKRunnable {
        private int stringId;

        public ShowToastRunnable(Context context, int stringId) {
            super(context);

            this.stringId = stringId;
        }

        @Override
        public void run() {
            Toast toast = Toast.makeText(getContext(), stringId, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
        }
    }
    
    // Backs the card dialog with cardItems. Item ids are always 0, and the click handler indexes
    // cardItems by position instead; row views are reused when convertView is given.
    private class CardListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public CardListAdapter() {
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return cardItems.size();
        }

        @Override
        public Object getItem(int position) {
            return cardItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.sdk568_card_item, null);
            }

            CardItem item = cardItems.get(position);
            TextView txt = (TextView) view.findViewById(R.id.sdk568_card_item_text);
            txt.setText(item.getCardText());
            return view;
        }

    }
    
    // Same pattern as CardListAdapter, over sexItems for the sex dialog.
    private class SexListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public SexListAdapter() {
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return sexItems.size();
        }

        @Override
        public Object getItem(int position) {
            return sexItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.sdk568_sex_item, null);
            }

            SexItem item = sexItems.get(position);
            TextView txt = (TextView) view.findViewById(R.id.sdk568_sex_item_text);
            txt.setText(item.getSexText());
            return view;
        }

    }
    
    // Same pattern as CardListAdapter, over cityItems for the city dialog.
    private class CityListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public CityListAdapter() {
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return cityItems.size();
        }

        @Override
        public Object getItem(int position) {
            return cityItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.sdk568_city_item, null);
            }

            CityItem item = cityItems.get(position);
            TextView txt = (TextView) view.findViewById(R.id.sdk568_city_text);
            txt.setText(item.getCityText());
            return view;
        }

    }
    
    // Lists inAppItems with each product's title for the given context and its amount text;
    // positions match inAppItems, which onItemClick relies on.
    private class InAppListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;

        public InAppListAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return inAppItems.size();
        }

        @Override
        public Object getItem(int position) {
            return inAppItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.sdk568_inapp_item, null);
            }

            InAppItem item = inAppItems.get(position);
            TextView txt = (TextView) view.findViewById(R.id.sdk568_inapp_item_text);
            txt.setText(item.getTitle(context));
            TextView txtExu = (TextView) view.findViewById(R.id.sdk568_inapp_item_exu);
            txtExu.setText(item.getAmountText());
            return view;
        }

    }
}
