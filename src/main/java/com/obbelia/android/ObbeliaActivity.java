/*
 * Drives a payment from the first service lookup to a result handed back to the caller. onCreate
 * restores state from the saved bundle, the retained ActivityState or the launching intent, binds
 * ObbeliaService, and shows loading dialog 0 while no PaymentService exists. A fetcher then calls
 * onSuccess or onFailure, which pick the next dialog: cart 2, processing 3, offers 12 or widget
 * 13; onActionDialogReady shows action dialog 1 from a BasePaymentType. Listener objects route
 * user choices back into submitPayment, finalizePayment, cancel, finishWithSuccess or
 * finishWithError, which set the result, broadcast a status and finish. Dialogs are built in
 * onCreateDialog and refreshed in onPrepareDialog, all reading the shared service, message,
 * creditPriceIndex and actionDialog fields.
 */
package com.obbelia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbelia.android.lib.model.HttpAction;
import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.MessageBuilder;
import com.obbelia.android.lib.model.Offer;
import com.obbelia.android.lib.model.OfferListAdapter;
import com.obbelia.android.lib.model.PaymentDetails;
import com.obbelia.android.lib.model.PaymentResultListener;
import com.obbelia.android.lib.model.PaymentService;
import com.obbelia.android.lib.model.PendingPaymentStore;
import com.obbelia.android.lib.model.ServiceFetcher;
import com.obbelia.android.lib.model.ResultCallback;
import com.obbelia.android.lib.model.ServiceRequester;
import com.obbelia.android.lib.model.Widget;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Handles all UI for guiding user through a payment.
 * The UI is driven by
 * -  A {@link com.obbelia.android.lib.model.PaymentService} object which contains the fetched service.
 * -  A {@link com.obbelia.android.lib.model.Message} object which contains the payment data.
 * -  An {@link BasePaymentType} object, which controls the next action dialog.
 * Other data for the purchase is extracted from the intent which launched this activity.
 */
public class ObbeliaActivity extends Activity implements PaymentResultListener, ResultCallback {
  /**
   * Read from the intent; prepareMessage passes them as a price override only in payment mode 4,
   * and only when at least one of them is non-null.
   */
  private String priceAmount, priceCurrency;
  /**
   * A value from the saved bundle wins over the intent extra. If it is still null, prepareMessage
   * fills it from the selected price's product name. It is saved again in onSaveInstanceState.
   */
  String displayString;
  String productName;
  String sku;
  /**
   * Defaults to 0 when the extra is absent; onSuccess ends the flow when this is 1 and the service
   * sells virtual credits.
   */
  int productType;
  /**
   * When non-null, finish() stores true under this key in private preferences, and submitPayment
   * leaves resultSent untouched.
   */
  private String uiFinishKey;
  /**
   * Defaults to 1.0; onSuccess applies any other value to every fetched price before the service
   * is handed to ObbeliaService.
   */
  private double creditsMultiplier;
  /**
   * Null until restored from the bundle or fetched; onCreate shows the loading dialog while it is
   * null. Builders such as createCartDialog, createTermsDialog and createCreditsDialog read it
   * directly, so it must be set before those dialogs are shown.
   */
  PaymentService service;
  /**
   * Compared in onPaymentResult to drop results meant for another request. It comes from
   * requestCounter, survives configuration changes through ActivityState, and logPaymentAccepted
   * sets it to 0 just before starting a payment.
   */
  int requestId;
  /**
   * Index into the service's price list. It is 0 by default; for virtual credit sales onSuccess
   * sets it to the second to last price, e.g. 5 prices give index 3 and 1 price gives 0.
   */
  int creditPriceIndex = 0;

  ServiceFetcher serviceFetcher;
  ObbeliaService obbeliaService;
  /**
   * Volatile so that a write from one thread is seen by others. It is restored from the bundle,
   * cleared on fetch success or failure and when no retained instance exists, and onDestroy
   * removes processing dialog 3 while it is still true.
   */
  volatile boolean fetching = false;
  /**
   * Nonzero only after onFailure falls back to the widget; passed to widget dialog 13 and reset to
   * 0 in onSuccess.
   */
  private int fetchErrorCode = 0;

  /**
   * Built by prepareMessage or startWidgetPayment, handed to ObbeliaService, and carried to the
   * next instance through ActivityState.
   */
  Message message = null;

  /**
   * Static, so it keeps counting across instances in the same process: the first onCreate takes 1,
   * the next takes 2.
   */
  private static int requestCounter = 1;

  /**
   * The offers dialog last built or prepared; onOffersFetched fills this one directly instead of
   * showing dialog 12 again.
   */
  private Dialog currentDialog = null;
  /**
   * Guards the status broadcasts in finishWithSuccess and cancel so each sends at most once;
   * finishWithError broadcasts without checking it.
   */
  private boolean resultSent = false;

  String serviceId, appSecret;
  /**
   * Built once on first use in scheduleProcessingText; it is empty in payment mode 4.
   */
  String[] processingTexts;
  private Handler handler;
  private DialogFactory dialogFactory;

  /**
   * Source of dialog 1. It is set by onActionDialogReady or rebuilt in onCreate from the bundle
   * that onSaveInstanceState wrote from its extras.
   */
  BasePaymentType actionDialog;

  /**
   * Keys read from the launching intent; EXTRA_SERVICE_ID, EXTRA_APP_SECRET and
   * EXTRA_DISPLAY_STRING are also keys in the saved instance state.
   */
  public static final String 
    EXTRA_SERVICE_ID = "com.obbelia.android.extra.SERVICE_ID",
    EXTRA_APP_SECRET = "com.obbelia.android.extra.APP_SECRET",
    EXTRA_DISPLAY_STRING = "com.obbelia.android.extra.DISPLAY_STRING",
    EXTRA_PRODUCT_NAME = "com.obbelia.android.extra.PRODUCT_NAME",
    EXTRA_PRODUCT_TYPE = "com.obbelia.android.extra.PRODUCT_TYPE",
    EXTRA_PRICE_AMOUNT = "com.obbelia.android.extra.PRICE_AMOUNT",
    EXTRA_PRICE_CURRENCY = "com.obbelia.android.extra.PRICE_CURRENCY",
    EXTRA_SKU = "com.obbelia.android.extra.PRODUCT_ID",
    EXTRA_CREDITS_MULT = "com.obbelia.android.extra.CREDITS_MULT",
    EXTRA_ICON_RESOURCE_ID = "com.obbelia.android.extra.LOGO_RESOURCE_ID",
    EXTRA_RESOURCE_PATH = "com.obbelia.android.extra.RESOURCE_PATH",
    EXTRA_UI_FINISH_KEY = "com.obbelia.android.extra.UI_FINISH_KEY";

  /**
   * Keys of the result intent. The finishing methods here fill only billing status, product name
   * and service id, and finishWithError leaves out the service id.
   */
  public static final String
    RESULT_MESSAGEID = "com.obbelia.android.result.MESSAGEID",
    RESULT_BILLINGSTATUS = "com.obbelia.android.result.BILLINGSTATUS",
    RESULT_PRODUCT_NAME = "com.obbelia.android.result.PRODUCT_NAME",
    RESULT_SKU = "com.obbelia.android.result.SKU",
    RESULT_PAYMENT_CODE = "com.obbelia.android.result.PAYMENT_CODE",
    RESULT_USER_ID = "com.obbelia.android.result.USER_ID",
    RESULT_SERVICE_ID = "com.obbelia.android.result.SERVICE_ID",
    RESULT_CREDIT_NAME = "com.obbelia.android.result.CREDIT_NAME",
    RESULT_CREDIT_AMOUNT = "com.obbelia.android.result.CREDIT_AMOUNT",
    RESULT_PRICE_CURRENCY = "com.obbelia.android.result.PRICE_CURRENCY",
    RESULT_PRICE_AMOUNT = "com.obbelia.android.result.PRICE_AMOUNT";

  /**
   * One shared instance: onKeyDown asks it first, and every dialog returned from onCreateDialog
   * gets it as its key listener.
   */
  static final DialogInterface.OnKeyListener backKeyListener = new SearchKeyBlocker();

  /**
   * Bound in onCreate with BIND_AUTO_CREATE and unbound in onDestroy.
   */
  private ServiceConnection serviceConnection = new ObbeliaServiceConnection(this);
  private View.OnClickListener confirmListener = new ConfirmClickListener(this);

  /**
   * Passed to the cart dialog built in createCartDialog.
   */
  private View.OnClickListener cartListener = new PaymentButtonClickListener(this);
  
  /**
   * Sets an option on dialogFactory, which onCreate creates, so it can only be called after
   * onCreate.
   */
  public void reverseButtonOrder() {
    DebugLog.logDebug("Reverse confirmation buttons");
    dialogFactory.setOption("DialogFactory.FEATURE_REVERSE_BUTTON_ORDER", "true");
  }

  @Override
  protected void onResume() {
    super.onResume();
    DebugLog.logDebug("ObbeliaActivity.onResume");
  }

  @Override
  protected void onPause() {
    super.onPause();
    DebugLog.logDebug("ObbeliaActivity.onPause");
  }

  @Override
  protected void onStart() {
    super.onStart();
    DebugLog.logDebug("ObbeliaActivity.onStart");
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    DebugLog.logDebug("ObbeliaActivity.onRestart");
  }

  @Override
  protected void onStop() {
    super.onStop();
    DebugLog.logDebug("ObbeliaActivity.onStop");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Theme and window background are set before super.onCreate so the activity opens translucent,
    // dimmed by black at alpha 0xc1 (193 of 255).
    setTheme(android.R.style.Theme_Translucent_NoTitleBar);
    getWindow().setBackgroundDrawable(new ColorDrawable(0xc1000000));

    super.onCreate(savedInstanceState);

    Statistics.startSession(this);
    DebugLog.logDebug("ObbeliaActivity.onCreate");
    // Each new instance takes the next counter value; the retained-state branch below may replace
    // it with the previous instance's id.
    this.requestId = requestCounter++;
    AppResources.restoreResourcePath(this);
    AppResources.loadSavedVersion(this);
    DeviceInfo.listenForServiceState(this);
    dialogFactory = new DialogFactoryImpl(this);

    // Any exception during setup is reported and ends the flow through onPaymentProcessed with the
    // current message, which is null unless retained state already set it.
    try {
      this.handler = new Handler();
      // The saved display string is preferred; the intent extra is only a fallback when none was
      // saved.
      if (savedInstanceState != null) {
        displayString = savedInstanceState.getString(EXTRA_DISPLAY_STRING);
      }
      if (displayString == null) {
        displayString = getIntent().getStringExtra(EXTRA_DISPLAY_STRING);
      }
      priceAmount = getIntent().getStringExtra(EXTRA_PRICE_AMOUNT);
      priceCurrency = getIntent().getStringExtra(EXTRA_PRICE_CURRENCY);
      productName = getIntent().getStringExtra(EXTRA_PRODUCT_NAME);
      productType = getIntent().getIntExtra(EXTRA_PRODUCT_TYPE, 0);
      sku = getIntent().getStringExtra(EXTRA_SKU);
      creditsMultiplier = getIntent().getDoubleExtra(EXTRA_CREDITS_MULT, 1.0);
      uiFinishKey = getIntent().getStringExtra(EXTRA_UI_FINISH_KEY);

      // Restores fetch state, credentials, service and action dialog. After process death no
      // retained instance exists, so the branch below replaces serviceId and appSecret with the
      // intent values.
      if (savedInstanceState != null) {
        fetching = savedInstanceState.getBoolean("com.obbelia.android.key.FETCHING");
        fetchErrorCode = savedInstanceState.getInt("com.obbelia.android.key.FETCHING_ERROR_CODE", 0);
        serviceId = savedInstanceState.getString(EXTRA_SERVICE_ID);
        appSecret = savedInstanceState.getString(EXTRA_APP_SECRET);
        Bundle serviceBundle = savedInstanceState.getBundle("com.obbelia.android.bundle.SERVICE");
        if (serviceBundle != null) {
          service = new PaymentService(this, serviceBundle);
        }
        creditPriceIndex = savedInstanceState.getInt("com.obbelia.android.key.CREDIT_PRICE_INDEX");
        Bundle actionDialogBundle = savedInstanceState.getBundle("com.obbelia.android.bundle.ACTION_DIALOG_BUILDER");
        if (actionDialogBundle != null) {
          // Built after service is restored so the payment type receives it; service is still null
          // here if no service bundle was saved.
          actionDialog = PaymentTypeFactory.createPaymentType(this, service, actionDialogBundle);
        }
      }
      Statistics.addParameter("product name", productName);
      Statistics.addParameter("product type", Integer.toString(productType));
      Statistics.addParameter("price amount", priceAmount);
      Statistics.addParameter("price currency", priceCurrency);
      Statistics.addParameter("display string", displayString);
      Statistics.addParameter("sku", sku);
      Statistics.addParameter("multiplier", Double.toString(creditsMultiplier));
      bindService(new Intent(this, ObbeliaService.class), serviceConnection, Context.BIND_AUTO_CREATE);

      // A retained ActivityState means a configuration change: the fetcher is reused with its
      // callback pointed at this instance, and the message and request id carry over. Otherwise
      // the fetch state is reset and credentials come from the intent.
      Object prevInstance = getLastNonConfigurationInstance();
      if (prevInstance == null || ! (prevInstance instanceof ActivityState)) {
        this.fetching = false;
        this.serviceId = getIntent().getStringExtra(EXTRA_SERVICE_ID);
        this.appSecret = getIntent().getStringExtra(EXTRA_APP_SECRET);
      } else {
        ActivityState state = (ActivityState) prevInstance;
        DebugLog.logDebug("Resuming from lastNonConfInstance: ");
        DebugLog.logDebug("serviceFetcher null? " + (state.serviceFetcher == null));
        DebugLog.logDebug("message null? " + (state.payment == null));
        
        if (state.serviceFetcher != null) {
          this.serviceFetcher = state.serviceFetcher;
          this.serviceFetcher.setCallback(this);
        }
        this.message = state.payment;
        this.requestId = state.requestId;
        // setOffers is called on service, which at this point is the one rebuilt from the saved
        // bundle.
        if (state.offers != null && state.offers.length != 0) {
          service.setOffers(state.offers);
        }
      }
    } catch (Exception ex) {
      ObbeliaLog.reportUnhandled(ex);
      onPaymentProcessed(message);
    }
    // The user agent comes from a throwaway WebView and is stored statically for BasePoller; this
    // runs even after the catch above.
    BasePoller.userAgent = new WebView(this).getSettings().getUserAgentString();
    // Without a restored service the loading dialog 0 stays up until onSuccess or onFailure
    // removes it.
    if (service == null) {
      showDialog(0);
    }
  }


  /**
   * Makes sure the service id and app secret are set, falling back to the bundled service properties.
   * @return true if service config could be obtained.
   */
  protected boolean prepareServiceConfig() {
    // A new ServiceRequester replaces any retained fetcher, and it is created even when this
    // returns false. Bundled properties are used only if either value is empty, and then replace
    // both: a present id with an empty secret still takes the bundled id.
    serviceFetcher = new ServiceRequester();
    serviceFetcher.setSku(sku);
    serviceFetcher.setCallback(this);
    if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(appSecret)) {
      ServiceProperties serviceProperties = ServiceProperties.loadServiceProperties();
      if (serviceProperties == null) {
        ObbeliaLog.error("No valid serviceId/appsecret found in bundled res or intent extras");
        return false;
      }
      serviceId = serviceProperties.serviceId;
      appSecret = serviceProperties.appSecret;
    }
    return true;
  }  
  
  /**
   * Returning false keeps the search UI from opening over the payment dialogs.
   */
  public boolean onSearchRequested() {
    return false;
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    // When the shared listener consumes the key, the activity's default handling is skipped.
    if (backKeyListener.onKey(null, keyCode, event)) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onDestroy() {
    DebugLog.logDebug("ObbeliaActivity.onDestroy");
    try {
      // Teardown and the statistics session end happen only when finishing, not when the activity
      // is recreated for a configuration change.
      if (isFinishing()) {
        tearDown();
        Statistics.endSession(this);
      }

      // Pending payments are saved on every destroy, and a status check is scheduled only when at
      // least one is pending.
      PendingPaymentStore store = new PendingPaymentStore(this);
      store.savePendingPayments();
      if (store.getPendingCount() > 0) {
        StatusUpdateService.scheduleFirstCheck(this);
      }
      unbindService(serviceConnection);
      // The callback is detached so a late fetch result does not reach this destroyed instance; a
      // retained fetcher gets the next instance as callback in its onCreate.
      if (serviceFetcher != null) {
        serviceFetcher.setCallback(null);
        if (fetching) {
          removeDialog(3);
        }
      }
    } catch (Exception ex) {
      ObbeliaLog.reportUnhandled(ex);
    }
    super.onDestroy();
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    DebugLog.logDebug("onRetainNonConfigurationInstance");
    // Hands the fetcher, message, current offers and requestId to the next instance, which reads
    // them back in onCreate.
    return new ActivityState(this, serviceFetcher, message, service == null ? null : service.getOffers(), requestId);
  }

  @Override
  public Dialog onCreateDialog(int id) {
    // Maps dialog ids to builders. Every built dialog ignores outside touches and uses the shared
    // key listener; unknown ids, and id 1 while no actionDialog exists, fall through to the
    // platform default.
    Dialog result = null;
    if (id == 0) result = createLoadingDialog();
    else if (id == 2) result = createCartDialog();
    else if (id == 3) result = createProcessingDialog();
    else if (id == 4) result = createTermsDialog();
    else if (id == 5) result = createAcceptDialog(4);
    else if (id == 6) result = createCreditsDialog();
    else if (id == 7) result = createConfirmationDialog();
    else if (id == 8) result = createSimpleDialog(getStatusText());
    else if (id == 9) result = createTextDialog("payment_failed");
    else if (id == 12) result = createGetJarDialog();
    else if (id == 1) result = createActionDialog();
    else if (id == 13) result = Widget.createWidgetDialog(this, message, appSecret, sku, priceAmount, priceCurrency, displayString, creditsMultiplier, fetchErrorCode);
    else if (id == 14) result = createHistoryDialog();
    else if (id == 15) result = createSuccessDialog();
    else if (id == 16) result = createCardStateDialog();
    if (result != null) {
      result.setOnKeyListener(backKeyListener);
      result.setCanceledOnTouchOutside(false);
      return result;
    }
    return super.onCreateDialog(id);
  }

  private String getStatusText() {
    // Local pending text first, then English, then the "payment_pending" resource, so an empty or
    // missing service text never yields an empty dialog.
    String result = null;
    if (service != null) {
      result = service.getLocalPending();
      if (TextUtils.isEmpty(result)) {
        result = service.getEnglishPending();
      }
    }
    if (TextUtils.isEmpty(result)) {
      result = AppResources.getString(this, "payment_pending");
    }
    return result;
  }
  
  private Dialog createActionDialog() {
    // Returns null without an actionDialog, which makes onCreateDialog fall back to the platform
    // default.
    DebugLog.logDebug("activity.createActionDialog()");
    if (actionDialog != null) {
      return actionDialog.createDialog(this, dialogFactory);
    }
    else {
      return null;
    }
  }

  private Dialog createGetJarDialog() {
    // The list keeps id 44 and the progress row id 41 because showOffers looks them up by these
    // ids. The adapter starts with no offers, and the title uses the service's offers description
    // when present, else the resource text formatted with the credit name.
    int padding = AppResources.dpToPx(this, 10);
    LinearLayout root = new LinearLayout(this);
    root.setId(40);
    LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    root.setLayoutParams(rootParams);
    root.setOrientation(LinearLayout.VERTICAL);

    String creditName = service.getCreditName();
    ListView listView = new ListView(this);
    listView.setId(44);
    String title = String.format(AppResources.getString(this, "getjar_title"), creditName);
    if (!TextUtils.isEmpty(service.getOffersDescription())) {
      title = service.getOffersDescription();
    }
    listView.setAdapter(new OfferListAdapter(this, null, creditName, title));
    
    LinearLayout progressContainer = new LinearLayout(this);
    progressContainer.setOrientation(LinearLayout.HORIZONTAL);
    progressContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    progressContainer.setGravity(Gravity.CENTER);
    progressContainer.setId(41);
    
    FrameLayout outerContainer = new FrameLayout(this);
    
    ProgressBar progress = new ProgressBar(this);
    progress.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    TextView label = new TextView(this);
    label.setText("Loading... ");
    label.setTextSize(18);
    label.setPadding(padding, padding, padding, padding);
    progressContainer.addView(progress);
    progressContainer.addView(label);

    root.addView(listView);
    outerContainer.addView(progressContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    root.addView(outerContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    
    // Minimum height in pixels, applied to the root before it is handed to the dialog factory.
    root.setMinimumHeight(1000);
    OffersDeclineClickListener listener = new OffersDeclineClickListener(this);
    // Three button slots; only the middle one carries a label here, bound to
    // OffersDeclineClickListener.
    String[] buttonNames = { null, AppResources.getString(this, "cancel"), null };
    Dialog result = dialogFactory.createButtonDialog(null, buttonNames, root, listener);
    result.setCancelable(true);
    result.setOnCancelListener(new OffersCancelListener(this));
    // Kept so onOffersFetched can fill this dialog when the offers arrive.
    this.currentDialog = result;
    return result;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    if (id == 2) {
      fillPaymentDialog(dialog);
    } else if (id == 12) {
      showOffers(service.getOffers(), dialog);
      this.currentDialog = dialog;
    } else if (id == 1) {
      prepareActionDialog(dialog);
    } else if (id == 13) {
      Widget.attachWidget(dialog, message, this, service);
    } else {
      super.onPrepareDialog(id, dialog);
    }
  }

  private static boolean isBlank(String s) {
    // Treats null, empty and whitespace-only strings alike.
    return TextUtils.isEmpty(s) || TextUtils.getTrimmedLength(s) == 0;
  }

  private void fillPaymentDialog(Dialog dialog) {
    // Views are found by the ids the factory's payment layout uses (8 price, 6 terms, 7 virtual).
    // The terms button is hidden when both info texts are blank, and the virtual button shows the
    // selected price's formatted message.
    TextView priceLabel = (TextView) dialog.findViewById(8);
    priceLabel.setText(buildPriceText(this, service, creditPriceIndex));
    if (isBlank(service.getEnglishInfo()) && isBlank(service.getLocalInfo())) {
      Button termsBtn = (Button) dialog.findViewById(6);
      if (termsBtn != null) termsBtn.setVisibility(View.GONE); 
    }
    Button virtualBtn = (Button) dialog.findViewById(7);
    if (service.isVirtualCreditSales()) {
      virtualBtn.setVisibility(View.VISIBLE);
      virtualBtn.setText(service.getPrice(creditPriceIndex).getFormattedMessage());
    }
  }

  private static String buildPriceText(Context context, PaymentService service, int priceIndex) {
    // Falls back to amount and currency, e.g. "2.00" and "EUR" give "2.00 EUR". VAT inclusion is
    // read from price 0 whatever priceIndex is passed; without it the VAT-inclusive "pay_vat"
    // format also gets service.getVat().
    PaymentDetails price = service.getPrice(priceIndex);
    String productName = price.getDisplayText();
    if (TextUtils.isEmpty(productName)) {
      // No product name, build one from the other price fields
      productName = price.getPriceAmount() + " " + price.getPriceCurrency();
    }
    String txt;
    if (service.getPrice(0).isVatIncluded()) {
      txt = String.format(AppResources.getString(context, "pay"), productName);
    } else {
      txt = String.format(AppResources.getString(context, "pay_vat"), productName, service.getVat());
    }
    return txt;
  }

  private void prepareActionDialog(Dialog dialog) {
    // Shows the action dialog, then in payment mode 4, with a message and a display string, puts
    // the display string into view 2. Listeners and callback are attached anew on each prepare.
    if (actionDialog != null) {
      actionDialog.showDialog(this, dialog, this.dialogFactory);

      if (service != null && service.getPaymentMode() == 4) {
        if (message != null) {
          if (displayString != null) {
            View messageView = dialog.findViewById(2);
            if (messageView != null && messageView instanceof TextView) {
              ((TextView) messageView).setText(displayString);
              ((TextView) messageView).setVisibility(View.VISIBLE);
            }
          }
        }
      }

      actionDialog.setClickListener(new DetailsDialogClickListener(this));
      actionDialog.setCancelListener(new ActionDialogCancelListener(this));
      actionDialog.setCallback(new ActivityActionListener(this));
    }
    else {
      DebugLog.logInfo("actionDialog is null.");
    }
  }

  private Dialog createLoadingDialog() {
    // Cancelling the loading dialog goes to CancelListener.
    Dialog dialog = dialogFactory.createMessageDialog(AppResources.getString(this, "loading"));
    dialog.setCancelable(true);
    dialog.setOnCancelListener(new CancelListener(this));
    return dialog;
  }

  private Dialog createProcessingDialog() {
    // Rotation of processing texts starts at index 0; cancelling goes to CancelPurchaseListener.
    Dialog dialog = dialogFactory.createMessageDialog(AppResources.getString(this, "processing1"));
    dialog.setCancelable(true);
    dialog.setOnCancelListener(new CancelPurchaseListener(this));
    scheduleProcessingText(dialog, 0);
    return dialog;
  }

  void scheduleProcessingText(final Dialog dialog, final int textIndex) {
    // Texts are built once per activity; payment mode 4 gets none. ProcessingTextRunnable receives
    // the dialog and index and runs 5000 ms after posting.
    if (processingTexts == null) {
      if (service == null || service.getPaymentMode() != 4) {
        processingTexts = new String[] {
             AppResources.getString(ObbeliaActivity.this, "processing2"),
             AppResources.getString(ObbeliaActivity.this, "processing3")
        };
      } else {
        processingTexts = new String[0];
      }
    }
    handler.postDelayed(new ProcessingTextRunnable(this, dialog, textIndex), 5000);
  }

  private Dialog createConfirmationDialog() {
    // OK in the first slot and No in the third, both handled by confirmListener.
    String[] buttonNames = new String[] {
        AppResources.getString(this, "ok"),
        null,
        AppResources.getString(this, "no")
    };
    // HTML text is preferred; the plain confirmation text is the fallback.
    String confirmHtml = service.getConfirmationHtml();
    if (TextUtils.isEmpty(confirmHtml)) {
      confirmHtml = service.getConfirmationText();
    }

    WebView tc = new WebView(this);
    tc.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    tc.setBackgroundColor(Color.TRANSPARENT);
    if (confirmHtml != null) {
      // The text is wrapped in a font tag using the platform's dark-theme primary text color, e.g.
      // white gives "rgb(255,255,255)". Nothing is loaded when both texts are null.
      int tcol = getResources().getColor(android.R.color.primary_text_dark);
      String tcolor = "rgb(" + Color.red(tcol) + "," + Color.green(tcol) + "," + Color.blue(tcol) + ")";
      tc.loadDataWithBaseURL("", "<font color=\"" + tcolor + "\">" + confirmHtml + "</font>", "text/html", "UTF-8", "");
    }
    tc.setWebViewClient(new ConfirmWebViewClient(this));

    FrameLayout placeholder = new FrameLayout(this);
    // Minimum width of 260 dp, converted to pixels for this device.
    tc.setMinimumWidth(AppResources.dpToPx(this, 260));
    placeholder.addView(tc);
    Dialog result = dialogFactory.createButtonDialog(null, buttonNames, placeholder, confirmListener);
    result.setOnCancelListener(new ConfirmCancelListener(this));
    return result;
  }

  private Dialog createTextDialog(String messageKey) {
    return createSimpleDialog(AppResources.getString(this, messageKey));
  }

  private Dialog createSimpleDialog(String message) {
    // OK and cancel go to separate listeners, MessageButtonListener and MessageCancelListener.
    MessageButtonListener goAwayListener = new MessageButtonListener(this);
    Dialog dialog = dialogFactory.createOkDialog(message, goAwayListener);
    dialog.setOnCancelListener(new MessageCancelListener(this));
    return dialog;
  }

  private Dialog createHistoryDialog() {
    // The current message is saved first so a paid one appears in the list; message must be
    // non-null here. The database is closed before views are built, and an empty list shows the
    // "history_is_empty" text instead.
    PaymentDatabase dbHelper = PaymentDatabase.getInstance(getApplicationContext());
    SQLiteDatabase database = dbHelper.getDatabase();

    DebugLog.logDebug("Message status: " + message.getBillingStatus());
    message.save(database);

    List<Message> messages = Message.findPaidMessages(database);
    dbHelper.closeDatabase();

    HistoryButtonListener backListener = new HistoryButtonListener(this);

    View view;
    if (messages.size() > 0) {
      ListView listView = new ListView(this);
      HistoryAdapter adapter = new HistoryAdapter(this, messages);
      listView.setAdapter(adapter);
      view = listView;
    } else {
      TextView text = dialogFactory.getMessageView();
      view = text;
      text.setText(AppResources.getString(this, "history_is_empty"));
    }

    String[] buttonNames = new String[] {AppResources.getString(this, "ok"), null, null};

    Dialog dialog = dialogFactory.createButtonDialog(AppResources.getString(this, "purchase_history"), buttonNames, view, backListener);
    dialog.setOnCancelListener(new HistoryCancelListener(this));

    return dialog;
  }

  // Cart dialog with the display string and the product image
  private Dialog createCartDialog() {
    // Footer and alternative button options are set on the factory before createPaymentDialog so
    // the new dialog picks them up.
    String footerText = service.getFooter();
    dialogFactory.setOption("DialogFactory.FEATURE_FOOTER_TEXT", footerText);
    String altButtonText = service.getAlternativeFlow();
    dialogFactory.setOption("DialogFactory.FEATURE_ALT_BUTTON_TEXT", altButtonText);

    Drawable iconDrawable = null;
    // A caller-supplied icon resource wins over the bundled "cart" drawable; statistics record
    // which was used.
    int iconResId = getIntent().getIntExtra(EXTRA_ICON_RESOURCE_ID, -1);
    if (iconResId != -1) {
      iconDrawable = getResources().getDrawable(iconResId);
      Statistics.addParameter("custom image", "true");
    } else {
      iconDrawable = AppResources.getDrawable(this, "cart");
      Statistics.addParameter("custom image", "false");
    }
         
    // Uses the display string straight from the intent, not the displayString field.
    Dialog result = dialogFactory.createPaymentDialog(getIntent().getStringExtra(ObbeliaActivity.EXTRA_DISPLAY_STRING), iconDrawable, cartListener );
    result.setOnCancelListener(new CartCancelListener(this));

    return result;
  }

  private Dialog createTermsDialog() {
    // The first button reads "back" in payment mode 4 and "accept_and_buy" otherwise; the second
    // opens the terms.
    PrimaryButtonListener buyTermsListener = new PrimaryButtonListener(this);
    String buttonTerms = AppResources.getString(this, "terms_and_conditions");
    String buttonBuy = AppResources.getString(this, (service != null && service.getPaymentMode() == 4) ? "back" : "accept_and_buy");

    String[] buttonNames = new String[] {
        buttonBuy, buttonTerms, null
    };

    Locale locale = getResources().getConfiguration().locale;
    String language = locale.getLanguage();

    String localText = service.getLocalInfo();
    String englishText = service.getEnglishInfo();
    String text;
    // English text is used when there is no local text or the device language is "en"; local text
    // is used when English is null, e.g. local "x", English "y" and language "fr" give "x".
    if (englishText == null) {
      text = localText;
    } else {
      text = localText == null || "en".equals(language) ? englishText : localText;
    }

    Dialog result = dialogFactory.createWebViewDialog(text, buttonNames, buyTermsListener);
    result.setOnCancelListener(new ReturnDialogCancelListener(this));
    return result;
  }

  Dialog createAcceptDialog(int returnTo) {
    // The decline button appears only on large screens. returnTo -1 removes every button label,
    // and returnTo is handed to the cancel listener.
    SecondaryButtonListener acceptDeclineListener = new SecondaryButtonListener(this);
    String buttonAccept = AppResources.getString(this, (service != null && service.getPaymentMode() == 4) ? "ok" : "accept_and_buy");
    String buttonDecline = null;
    if (dialogFactory.isLargeScreen()) {
      buttonDecline = AppResources.getString(this, "back");
    }

    String[] buttonNames = new String[] {
        buttonAccept, null, buttonDecline
    };  
    if (returnTo == -1) {
      buttonNames = new String[] {
          null, null, null
      };
    }
    
    Locale locale = getResources().getConfiguration().locale;
    String language = locale.getLanguage();

    // Legal text is chosen by the same local or English rule as the terms dialog.
    String localText = service.getLocalLegal();
    String englishText = service.getEnglishLegal();
    String text;
    if (englishText == null) {
      text = localText;
    } else {
      text = localText == null || "en".equals(language) ? englishText : localText;
    }
    
    Dialog result = dialogFactory.createWebViewDialog(text, buttonNames, acceptDeclineListener);
    result.setOnCancelListener(new AcceptCancelListener(this, returnTo));
    return result;
  }

  private Dialog createSuccessDialog() {
    CloseButtonListener closeBtnListener = new CloseButtonListener(this);
    String closeButton = AppResources.getString(this, "ok");
    
    String[] buttonNames = new String[] {
        closeButton, null, null
    };

    RelativeLayout view = new RelativeLayout(this);
    // Product name comes from the selected price, with the same amount and currency fallback as
    // buildPriceText.
    PaymentDetails price = service.getPrice(creditPriceIndex);
    String productName = price.getDisplayText();
    if (TextUtils.isEmpty(productName)) {
      // No product name, build one from the other price fields
      productName = price.getPriceAmount() + " " + price.getPriceCurrency();
    }

    // The resource is filled with display string, product name and the message's request id, or
    // "NULL" with no message.
    String successText = AppResources.getString(this, "verizon_success", new String[] { displayString,
          productName, (message == null ? "NULL" : message.getRequestId()) });
    
    String buttonText = "<u><font color=\"#91F44B\">" + AppResources.getString(this, "see_purchase_history") + "</font></u>";
    
    int id = 301;
    TextView tv = new TextView(this);
    RelativeLayout.LayoutParams tvParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    
    tv.setText(Html.fromHtml(successText));
    tv.setLayoutParams(tvParam);
    tv.setId(id);

    Button button = new Button(this);
    button.setText(Html.fromHtml(buttonText));
    RelativeLayout.LayoutParams buttonParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    // The history link sits below the text view with id 301 and opens history through
    // HistoryLinkListener.
    buttonParam.addRule(RelativeLayout.BELOW, id);
    button.setLayoutParams(buttonParam);
    button.setBackgroundDrawable(null);
    button.setPadding(0, 0, 0, 0);
    button.setOnClickListener(new HistoryLinkListener(this));

    view.addView(tv);
    view.addView(button);

    Dialog result = dialogFactory.createButtonDialog(null, buttonNames, view, closeBtnListener);
    result.setOnCancelListener(new FinishOnCancelListener(this));
    return result;
  }

  private Dialog createCardStateDialog() {
    // Row 0 is the not-applicable entry and states follow shifted by one. A saved "__state__" code
    // selects the first case-insensitive match, e.g. a match at states[2] selects row 3. An empty
    // saved string selects row 0, and no match leaves -1, so no row is checked.
    UsState[] states = UsState.getUsStates();
 
    String savedState = actionDialog != null ? actionDialog.getParam("__state__") : null;
    int selected = -1;
    String[] stateNames = new String[states.length + 1];
    String[] subtitles = new String[stateNames.length];
    stateNames[0] = AppResources.getString(this, "cc_card_state_na");

    for (int i = 0, stateCount = states.length; i < stateCount; i++) {
      stateNames[i + 1] = states[i].getDisplayName();
      if (selected == -1 && savedState != null && savedState.equalsIgnoreCase(states[i].code)) {
        selected = i + 1;
      }
    }
    if (selected == -1 && savedState != null && savedState.equals("")) {
      selected = 0;
    }

    ChoiceListAdapter adapter = new ChoiceListAdapter(this, stateNames, subtitles);
    Dialog result = new AlertDialog.Builder(this).
      setSingleChoiceItems(adapter, selected, new DialogChoiceListener(this)).
      setOnCancelListener(new RemoveDialogOnCancelListener(this)).create();
    // The feature is requested before the dialog is shown.
    result.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    return result;
  }

  // Show credit amounts to purchase
  private Dialog createCreditsDialog() {
    // One row per price with its formatted message and credits text. The preselected row matches
    // onSuccess's default index: 4 prices select row 2, 1 price selects row 0.
    int count = service.getPriceCount();
    String[] amounts = new String[count];
    String[] credits = new String[count];
    for (int i = 0; i < count; i++) {
      PaymentDetails pd = service.getPrice(i);
      amounts[i] = pd.getFormattedMessage();
      credits[i] = pd.getCreditsText();
    }
    int selected = Math.max(0, service.getPriceCount() - 2);
    ChoiceListAdapter adapter = new ChoiceListAdapter(this, amounts, credits);
    Dialog result = new AlertDialog.Builder(this).
      setSingleChoiceItems(adapter, selected, new PriceChangeClickListener(this)).
      setOnCancelListener(new DialogCancelListener(this)).create();
    result.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    return result;
  }

  @Override
  public void onFailure(IOException ex) {
    // Non-Obbelia IO errors keep failureReason -1. Only the else branch below removes loading
    // dialog 0.
    DebugLog.logDebug("ObbeliaActivity.onServiceFetchFailure");
    fetching = false;
    int failureReason = -1;
    String msg;
    Map flurryParams = buildAnalyticsMap();
    if (ex instanceof ObbeliaException) {
      ObbeliaException obbeliaEx = (ObbeliaException) ex;
      failureReason = obbeliaEx.getCode();
      // ObbeliaException codes map to localized messages. -9 shows the server's reason text
      // instead of a resource string.
      switch (failureReason) {
        case -71:
          Statistics.logEventWithParams("Fetching failed (no SIM)", flurryParams);
          msg = AppResources.getString(this, "fetching_fail_no_sim");
          break;
        case -2:
          Statistics.logEventWithParams("Fetching failed (no data)", flurryParams);
          msg = AppResources.getString(this, "fetching_fail_no_data");
          break;
        case -7:
          Statistics.logEventWithParams("Fetching failed (cant detect MCC and MNC)", flurryParams);
          msg = AppResources.getString(this, "fetching_fail_unknown_simop");
          break;
        case 5:
        case 6:
        case 31:
        case 32:
        case 51:
          Statistics.logEventWithParams("Fetching failed (unsupported country)", flurryParams);
          msg = AppResources.getString(this, "fetching_fail_unsupported_country");
          break;
        case 7:
        case 72:
          Statistics.logEventWithParams("Fetching failed (unsupported network)", flurryParams);
          msg = AppResources.getString(this, "fetching_fail_unsupported_network");
          break;
        case -72:
          Statistics.logEventWithParams("Fetching failed (airplane mode)", flurryParams);
          msg = AppResources.getString(this, "fetching_fail_airplane_mode_enabled");
          break;
        case -73:
          Statistics.logEventWithParams("Fetching failed (no network)", flurryParams);
          msg = AppResources.getString(this, "fetching_fail_no_network");
          break;
        case -9:
          Statistics.logEventWithParams("Fetching failed (disabled country)", flurryParams);
          msg = obbeliaEx.getReason();
          break;
        default:
          Statistics.logEventWithParams("Fetching failed (generic)", flurryParams);
          msg = AppResources.getString(this, "fetching_fail_generic");
          break;
      }
      // The reason is added after the per-case event was logged, so only the later "Fetching
      // failed" event and the debug log include it.
      flurryParams.put("Reason", obbeliaEx.getReason());
      ObbeliaLog.logErrorWithException("Service fetch failed: " + obbeliaEx.getReason(), obbeliaEx);
    } else {
      flurryParams.put("Reason", "IO error: " + ex.getMessage());
      Statistics.logEventWithParams("Fetching failed (generic)", flurryParams);
      ObbeliaLog.logErrorWithException("Service fetch failed", ex);
      msg = AppResources.getString(this, "fetching_fail_generic");
    }
    DebugLog.logDebug("onServiceFetchFailure flurry: " + flurryParams.toString());
    // With a network connection and the widget enabled, the flow switches to the widget service
    // and keeps the failure code for dialog 13. Otherwise the user gets a toast, operator codes
    // are logged and the flow ends with an error.
    if (DeviceInfo.isNetworkConnected(this) && Widget.enabled) {
      service = Widget.createService(serviceId, appSecret);
      fetchErrorCode = failureReason;
      startWidgetPayment();
    } else {
      removeDialog(0);
      Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
      OperatorInfo operatorInfo = DeviceInfo.getOperatorInfo(this);
      flurryParams.put("mcc", Integer.toString(operatorInfo.mcc));
      flurryParams.put("mnc", Integer.toString(operatorInfo.mnc));
      Statistics.logEventWithParams("Fetching failed", flurryParams);
      finishWithError();
    }
  }

  @Override
  public void onSuccess(final PaymentService fetchedService) {
    // Clears the fetch state first. Payment mode 3 goes straight to the widget, and payment mode 2
    // first adds the bundle path to the asset manager through reflection, ignoring any failure.
    DebugLog.logDebug("ObbeliaActivity.onServiceFetched");
    Statistics.addParameter("service type", Integer.toString(fetchedService.getPaymentMode()));
    service = fetchedService;
    fetching = false;
    fetchErrorCode = 0;
    if (service.getPaymentMode() == 2) {
      try {
        Method m = AssetManager.class.getMethod("addAssetPath", String.class);
        final AssetManager am = getResources().getAssets();
        m.invoke(am, AppResources.getBundlePath(this));
      } catch (Exception unused) {}
      CmccBilling.initCmcc(this, fetchedService.getCmccAppTitle(), fetchedService.getCmccCompanyTitle());
    }
    if (service.getPaymentMode() == 3) {
      startWidgetPayment();
    } else {
      // The multiplier is applied to every price before the service is bundled for ObbeliaService,
      // so both sides see the scaled prices. A value of exactly 1.0 leaves the prices unchanged.
      if (creditsMultiplier != 1.0) {
        ObbeliaLog.debug(String.format("Set credits multiplier to %.2f", creditsMultiplier));
        for (int i = 0; i < fetchedService.getPriceCount(); i++) {
          fetchedService.getPrice(i).setMultiplier(creditsMultiplier);
        }
      }
      // The service goes to ObbeliaService as a bundle after the multiplier is applied.
      startService(new Intent(this, ObbeliaService.class).putExtra("com.obbelia.android.extra.SERVICE", fetchedService.toBundle()));
      if (fetchedService.isVirtualCreditSales()) {
        creditPriceIndex = Math.max(0, fetchedService.getPriceCount() - 2);
      }
      removeDialog(0);
      // Runs after ObbeliaService was started and the loading dialog removed; the flow ends
      // through onPaymentProcessed with the current message.
      if (fetchedService.isVirtualCreditSales() && productType == 1) {
        ObbeliaLog.error("Could not make payment since non-consumable payments are not supported for services with virtual credit sales");
        onPaymentProcessed(message);
        return;
      }
      // UpdateThread runs only when the service asks to show history.
      if (fetchedService.isShowHistory()) {
        new UpdateThread(this).start();
      }
      DebugLog.logDebug("Price count: " + fetchedService.getPriceCount());
      // With prices, payment mode 4 shows processing dialog 3, builds the message and posts
      // ActivityUpdateRunnable after 500 ms; a skipped payment dialog posts RestartRunnable after
      // 500 ms; otherwise cart dialog 2 opens. Without prices an offers URL opens dialog 12, and
      // with neither no dialog remains.
      if (fetchedService.getPriceCount() > 0) {
        if (fetchedService.getPaymentMode() == 4) {
          showDialog(3);   // show progress of purchase
          prepareMessage();
          handler.postDelayed(new ActivityUpdateRunnable(this), 500);
        } else if (fetchedService.isSkipPaymentDialog()) {
          showDialog(3);
          handler.postDelayed(new RestartRunnable(this), 500);
        } else {
          DebugLog.logDebug("Show payment dialog");
          removeDialog(0);
          showDialog(2);
          Statistics.logEventWithParams("Payment dialog displayed", buildAnalyticsMap());
        }
      } else if (fetchedService.getOffersUrl() != null) {
        showDialog(12);
      }
    }
  }

  public void finish() {
    // Every finishing path in this class ends here, so the finish flag is stored before the
    // activity closes.
    if (uiFinishKey != null) {
      SharedPreferences p = getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = p.edit();
      editor.putBoolean(uiFinishKey, true);
      EditorCommitter.applyEditor(editor);
    }
    super.finish();
  }

  private void startWidgetPayment() {
    // Adds a zero-amount EUR price carrying the requested sku, builds a message from it, saves it
    // to the database and opens widget dialog 13. Each call appends another price to service,
    // which must be non-null.
    PaymentDetails price = new PaymentDetails();
    price.setPriceCode("0");
    price.setCredits("0");
    price.setPriceCurrency("EUR");
    price.setPriceAmount("0.00");
    price.setVatIncluded(true);
    price.setKeyword("unknown");
    price.setShortcode("unknown");
    price.setSku(sku);
    service.addPrice(price);
    MessageBuilder builder = new MessageBuilder(service);
    builder.withUserId(DeviceInfo.getSubscriberIdOrDeviceId(this)).withPrice(price);
    builder.withProduct(productName, 0);
    message = builder.build();
    PaymentDatabase dbHelper = PaymentDatabase.getInstance(getApplicationContext());
    SQLiteDatabase db = dbHelper.getDatabase();
    message.save(db);
    dbHelper.closeDatabase();
    showDialog(13);
  }

  @Override
  public void onPaymentProcessed(Message msg) {
    // Removes the loading dialog, records the billing status when present, and hands the result to
    // PaymentResultRunnable; runOnUiThread runs it at once if already on the UI thread.
    DebugLog.logDebug("activity.onPaymentProcessed(Message)");
    removeDialog(0);
    if (msg != null) {
      Statistics.addParameter("message status", Integer.toString(msg.getBillingStatus()));
    }
    runOnUiThread(new PaymentResultRunnable(this, msg));
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // The credit index is saved only with a service, so a restore without one falls back to 0.
    super.onSaveInstanceState(outState);
    outState.putBoolean("com.obbelia.android.key.FETCHING", fetching);
    outState.putInt("com.obbelia.android.key.FETCHING_ERROR_CODE", fetchErrorCode);
    outState.putString(EXTRA_SERVICE_ID, serviceId);
    outState.putString(EXTRA_APP_SECRET, appSecret);
    outState.putString(EXTRA_DISPLAY_STRING, displayString);
    if (service != null) {
      outState.putBundle("com.obbelia.android.bundle.SERVICE", service.toBundle());
      outState.putInt("com.obbelia.android.key.CREDIT_PRICE_INDEX", creditPriceIndex);
    }
    if (actionDialog != null) {
      outState.putBundle("com.obbelia.android.bundle.ACTION_DIALOG_BUILDER", actionDialog.getExtras());
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Only logs; dialogs are left as they are.
    super.onConfigurationChanged(newConfig);
    DebugLog.logDebug("configuration changed");
  }

  public void finishWithSuccess() {
    // Billing status 4 with RESULT_OK, broadcast only if no status was sent yet.
    removeDialog(13);
    Intent intent = new Intent();
    intent.putExtra(RESULT_BILLINGSTATUS, 4);
    intent.putExtra(RESULT_PRODUCT_NAME, productName);
    intent.putExtra(RESULT_SERVICE_ID, serviceId);
    setResult(RESULT_OK, intent);

    if (!resultSent) {
      Message.broadcastStatusUpdate(this, 4, serviceId, productName);
      resultSent = true;
    }
    finish();
  }

  public void cancel(boolean dontOffer) {
    // Billing status 0 with RESULT_CANCELED, set before deciding between offers and finishing.
    removeDialog(13);
    Intent intent = new Intent();
    intent.putExtra(RESULT_BILLINGSTATUS, 0);
    intent.putExtra(RESULT_PRODUCT_NAME, productName);
    intent.putExtra(RESULT_SERVICE_ID, serviceId);
    setResult(RESULT_CANCELED, intent);
    String offerURL = service == null ? null : service.getOffersUrl();
    DebugLog.logDebug("activity.cancel() : offerUrl = " + offerURL);
    // Offers replace finishing only when not suppressed, the service sells virtual credits, an
    // offers URL is present and the bound service allows offers. The cancelled result is already
    // set in that case. obbeliaService must be bound when this is checked.
    boolean offerExists = !dontOffer && service != null && service.isVirtualCreditSales() && !TextUtils.isEmpty(offerURL);
    if (offerExists && obbeliaService.canShowOffers()) {
      Statistics.logEventWithParams("Offers dialog displayed", buildAnalyticsMap());
      showDialog(12);
    } else {
      if (!resultSent) {
        Message.broadcastStatusUpdate(this, 0, serviceId, productName);
        resultSent = true;
      }
      finish();
    }
  }

  public void finishWithError() {
    // Billing status 3 with RESULT_OK and no service id in the result; the broadcast is sent even
    // when resultSent is set.
    removeDialog(13);
    setResult(RESULT_OK , new Intent().
      putExtra(RESULT_PRODUCT_NAME, productName).
      putExtra(RESULT_BILLINGSTATUS, 3));
    Message.broadcastStatusUpdate(this, 3, serviceId, productName);
    finish();
  }

  final void submitPayment() {
    // Requires a message and a bound service; otherwise it cancels with offers suppressed. Without
    // a finish key, resultSent is set, so later success or cancel paths skip their broadcast.
    if (message != null && obbeliaService != null) {
      if (uiFinishKey == null) {
        resultSent = true;
      }
      obbeliaService.continuePayment(message);
    } else {
      cancel(true);
    }
  }

  final void tearDown() {
    // Stops ObbeliaService only when its listener is this activity, compared by hash code, so a
    // service serving another listener keeps running.
    DebugLog.logDebug("ObbeliaActivity.tearDown()");
    removeDialog(0);
    if (serviceFetcher != null) {
      serviceFetcher.setCallback(null);
      serviceFetcher = null;
    }
    if (obbeliaService != null && obbeliaService.getListener() != null && obbeliaService.getListener().hashCode() == this.hashCode()) {
      obbeliaService.setListener(null);
      obbeliaService.stopSelf();
      obbeliaService = null;
    }
  }

  @Override
  public void onPaymentResult(HttpAction action, Message message, int resultRequestId) {
    // Results for other request ids are ignored. Order matters: a next action is executed, a
    // success text either reopens dialog 1 with "__success__" (billing status 2) or toasts and
    // finishes, an error text only toasts, and a non-null result message finishes.
    if (this.requestId == resultRequestId) {
      removeDialog(0);
      if (action.getNextAction() != null) {
        if (actionDialog != null) actionDialog.onActionSucceeded(null);
        removeDialog(1);
        obbeliaService.executeAction(action.getNextAction());
      } else if (action.getSuccessText() != null) {
        if (actionDialog != null) actionDialog.onActionSucceeded(null);
        removeDialog(1);
        // this.message is the field; the message parameter shadows it in this method. actionDialog
        // must be non-null in this branch.
        if (this.message.getBillingStatus() == 2) {
          actionDialog.getParams().put("__success__", action.getSuccessText());
          showDialog(1);
        } else {
          Toast.makeText(this, action.getSuccessText(), Toast.LENGTH_LONG).show();
          finish();
        }
      } else if (action.getErrorText() != null) {
        if (actionDialog != null) {
          actionDialog.onActionFailed(action.getErrorText());
        }
        // Show a message to user
        Toast.makeText(this, action.getErrorText(), Toast.LENGTH_LONG).show();
      } else if (message != null) {
        if (actionDialog != null) actionDialog.onActionSucceeded(null);
        finish();
      } else {
        // No next action, texts or message are treated as a network failure in the action dialog.
        if (actionDialog != null) {
          actionDialog.onActionFailed("network");
        }
      }
    }
  }

  @Override
  public void onOffersFetched(Offer[] offers) {
    DebugLog.logDebug("ObbeliaActivity.onGetJarOfferFetched");
    // With no offers, the user sees the offers server's error text if present, otherwise a default.
    // OfferParser puts the text on ObbeliaService's copy of the service, not on this one.
    // cancel(true) then ends the flow without reopening offers.
    if (offers == null || offers.length == 0) {
      DebugLog.logError("No offer fetched.");
      if (obbeliaService.paymentService.getOffersError() != null) {
        Toast.makeText(this, obbeliaService.paymentService.getOffersError(), Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(this, AppResources.getString(this, "getjar_fetch_fail"), Toast.LENGTH_SHORT).show();
      }
      dismissDialog(12);
      cancel(true);
      return;
    }
    // Offers are stored on service and shown in the remembered dialog, or dialog 12 is opened and
    // onPrepareDialog fills it.
    Map flurryParams = buildAnalyticsMap();
    flurryParams.put("service id", serviceId);
    Statistics.logEventWithParams("Offers fetched", flurryParams);
    service.setOffers(offers);
    if (currentDialog != null) {
      showOffers(offers, currentDialog);
    } else {
      showDialog(12);
    }
  }

  private void showOffers(Offer[] offers, Dialog dialog) { 
    RelativeLayout root = new RelativeLayout(this);
    root.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), 0, 0);

    // hide the progress indicator once there are offers to show
    View progressContainer = dialog.findViewById(41);
    // The progress row is hidden only when offers exist; empty or null offers leave it visible.
    if ((offers != null) && (offers.length != 0)) {
      progressContainer.setVisibility(View.GONE);
    }

    // The adapter is the one created in createGetJarDialog; the window is then stretched to fill
    // the screen.
    ListView listView = (ListView) dialog.findViewById(44);
    ((OfferListAdapter) listView.getAdapter()).setOffers(offers);
    listView.setOnItemClickListener(new OfferItemClickListener(this));
    
    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
    dialog.getWindow().setAttributes(lp); 
  }

  @Override
  public void onServiceError(ObbeliaException ex) {
    // Codes -73 and -2 map to a connection message and -72 to airplane mode; anything else shows
    // the generic error. Only a toast is shown and the flow continues.
    String msgKey = "cc_unknown_error";
    switch (ex.getCode()) {
      case -73:
      case -2:
        msgKey = "cc_connection_error";
        break;
      case -72:
        msgKey = "fetching_fail_airplane_mode_enabled";
        break;
    }
    Toast.makeText(this, AppResources.getString(this, msgKey), Toast.LENGTH_LONG).show();
  }

  @Override
  public void onActionDialogReady(BasePaymentType actionDialog) {
    // Stores the new payment type and applies the caller's icon when given.
    this.actionDialog = actionDialog;
    int iconResId = getIntent().getIntExtra(EXTRA_ICON_RESOURCE_ID, -1);
    if (iconResId != -1) {
      this.actionDialog.setIconResource(iconResId);
    }
    // With a skipped payment dialog the title joins display string, bold price line and grey tax
    // note, e.g. "Gold" gives "Gold. <b><big>…</big></b> <small>…</small>".
    if (service.isSkipPaymentDialog()) {
      PaymentDetails price = service.getPrice(creditPriceIndex);

      // Set the text with product name or service/transaction_id
      String productName = price.getDisplayText();
      if (TextUtils.isEmpty(productName)) {
        productName = price.getPriceAmount() + " " + price.getPriceCurrency();
      }
      String actionDialogTitle = (TextUtils.isEmpty(displayString) ? "" : displayString + ". ");
      actionDialogTitle = actionDialogTitle + "<b><big>" + AppResources.getString(this, "pay_verizon", new String[]{productName}) + "</big></b>";

      String taxMayApply = " <small><font color=\"#a0a0a0\">(" + AppResources.getString(this, "tax_may_apply") + ")</font></small>";
      actionDialogTitle += taxMayApply;
      this.actionDialog.setTitle(actionDialogTitle);
    }
    
    if (service.getPaymentMode() == 4) {
      removeDialog(3);
    }
    // Removing dialog 1 first makes showDialog rebuild it from the new payment type instead of
    // reusing a cached dialog.
    removeDialog(1);
    showDialog(1);
  }

  final Map buildAnalyticsMap() {
    // A fresh map each call, so callers may add keys without affecting other events.
    HashMap params = new HashMap();
    params.put("service id", serviceId);
    params.put("credits multiplier", Double.toString(creditsMultiplier));
    params.put("sku", sku);
    return params;
  }

  private void prepareMessage() {
    // Nothing is built until ObbeliaService is bound.
    if (obbeliaService == null) return;
    
    MessageBuilder mb = new MessageBuilder(service);
    // The credit index is passed as user code; the price override applies only in payment mode 4.
    mb.withUserCode(creditPriceIndex);
    mb.withUserId(DeviceInfo.getSubscriberIdOrDeviceId(this));
    mb.withProduct(productName, productType);

    if (displayString == null) displayString = service.getPrice(creditPriceIndex).getProductName();

    if (service.getPaymentMode() == 4) {
      if (priceAmount != null || priceCurrency != null) {
        mb.withPriceOverride(priceAmount, priceCurrency);
      }
    }
    message = mb.build();
  }

  final void logPaymentAccepted() {
    // Does nothing without a bound service or a message. requestId is set to 0 before
    // startPayment, so onPaymentResult then accepts only results tagged 0; the accepted event is
    // not logged in payment mode 4.
    if (obbeliaService == null || message == null)
    {
      return;
    }
    
    requestId = 0;
    obbeliaService.startPayment(message);
    Statistics.addParameter("currency", message.getPriceCurrency());
    Statistics.addParameter("user id", message.getUserId());
    Statistics.addParameter("virtual credits", Boolean.toString(service.isVirtualCreditSales()));
    boolean optin = (message.getOptinStatus() != 0);
    OperatorInfo operatorInfo = DeviceInfo.getOperatorInfo(this);
    String mcc = Integer.toString(operatorInfo.mcc);
    String mnc = Integer.toString(operatorInfo.mnc);
    Map flurryParams = buildAnalyticsMap();
    flurryParams.put("Double opt-in", Boolean.toString(optin));
    flurryParams.put("mcc", mcc);
    flurryParams.put("mnc", mnc);
    if (service.getPaymentMode() != 4) {
      Statistics.logEventWithParams("Payment accepted", flurryParams);
    }
  }

  final void finalizePayment() {
    // The message must be built before the payment starts; without a bound service both steps do
    // nothing.
    prepareMessage();
    logPaymentAccepted();
  }

  final void showPurchaseHistory() {
    Obbelia.getPurchaseHistory(this, 10000);
  }

}
