package com.obbelia.android;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.obbelia.android.lib.model.OfferPaymentProcessor;
import com.obbelia.android.lib.model.DirectBillingProcessor;
import com.obbelia.android.lib.model.HttpAction;
import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.MessageBuilder;
import com.obbelia.android.lib.model.Offer;
import com.obbelia.android.lib.model.OfferFetcher;
import com.obbelia.android.lib.model.OfferFetchCallback;
import com.obbelia.android.lib.model.PaymentProcessor;
import com.obbelia.android.lib.model.PaymentResultListener;
import com.obbelia.android.lib.model.PaymentService;
import com.obbelia.android.lib.model.Action;
import com.obbelia.android.lib.model.SequentialPaymentProcessor;
import com.obbelia.android.lib.model.SmsMessageProcessor;

import java.util.Iterator;
import java.util.Map;

/**
 * Runs the payment of the service the activity fetched, with the processor its payment mode
 * needs, and hands the results to the activity on the main thread.
 */
public class ObbeliaService extends Service implements PaymentResultListener, OfferFetchCallback {

	PaymentResultListener listener;
	final Object inputLock = new Object();
	PaymentService paymentService;
	Map callParams;
	final Handler handler = new Handler(Looper.getMainLooper());
	int activeRequestId;
	private PaymentProcessor processor;
	private OfferFetcher offerFetcher;
	private boolean offersFailed;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.hasExtra("com.obbelia.android.extra.SERVICE")) {
			paymentService = new PaymentService(this, intent.getBundleExtra("com.obbelia.android.extra.SERVICE"));
			switch (paymentService.getPaymentMode()) {
			case 1:
				startProcessor(new DirectBillingProcessor());
				break;
			case 4:
				startProcessor(new SequentialPaymentProcessor());
				break;
			default:
				startProcessor(new SmsMessageProcessor());
			}
			offerFetcher = null;
			offersFailed = false;
			if (!TextUtils.isEmpty(paymentService.getOffersUrl())) {
				offerFetcher = new OfferFetcher(this, paymentService, paymentService.getOffersUrl(), this);
				if (paymentService.getPriceCount() == 0) {
					offerFetcher.fetch();
				}
			}
		}
		return START_NOT_STICKY;
	}

	private void startProcessor(PaymentProcessor next) {
		if (processor != null) {
			processor.shutdown();
		}
		processor = next;
		processor.attach(this, PaymentDatabase.getInstance(this));
		processor.setService(paymentService);
		processor.setListener(this);
		setParams(callParams);
	}

	@Override
	public void onDestroy() {
		if (processor != null) {
			processor.shutdown();
			processor = null;
		}
		super.onDestroy();
	}

	void setParams(Map params) {
		callParams = params;
		if (params != null && processor != null) {
			for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				processor.putParam((String) e.getKey(), (String) e.getValue());
			}
		}
	}

	void attach(ObbeliaActivity activity) {
		setListener(activity);
	}

	PaymentResultListener getListener() {
		return listener;
	}

	void setListener(PaymentResultListener listener) {
		this.listener = listener;
	}

	/**
	 * A confirmed payment of the non-consumable product is handed to the listener at once.
	 */
	boolean tryCachedPayment(String productName, String serviceId, String sku) {
		PaymentDatabase paymentDatabase = PaymentDatabase.getInstance(this);
		SQLiteDatabase db = paymentDatabase.getDatabase();
		try {
			Message message = Message.findByProduct(db, serviceId, productName);
			if (message != null && message.getBillingStatus() == 2) {
				handler.post(new NonConsumableProcessedRunnable(this, message));
				return true;
			}
			return false;
		} finally {
			paymentDatabase.closeDatabase();
		}
	}

	void startPayment(Message message) {
		processor.startPayment(message, callParams);
	}

	/**
	 * The user left the payment screen: the processor goes on without it.
	 */
	void continuePayment(Message message) {
		releaseInput();
	}

	void executeAction(Action action) {
		processor.queueAction(action);
		releaseInput();
	}

	void performAction(Action action) {
		executeAction(action);
	}

	void performHttpAction(HttpAction action, Message message, int requestId) {
		activeRequestId = requestId;
		new PaymentThread(this, message, action, requestId).start();
	}

	void submitFormData(Map values) {
		for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			processor.putParam((String) e.getKey(), (String) e.getValue());
		}
		releaseInput();
	}

	private void releaseInput() {
		synchronized (inputLock) {
			inputLock.notify();
		}
	}

	/**
	 * Starts the offers fetch; false when there is nothing to offer.
	 */
	boolean canShowOffers() {
		if (offerFetcher == null || offersFailed) {
			return false;
		}
		offerFetcher.fetch();
		return true;
	}

	void startOffer(Offer offer, String productName) {
		Message message = new MessageBuilder(paymentService).withUserId(DeviceInfo.getSubscriberIdOrDeviceId(this))
				.withProduct(productName, 2)
				.withCreditAndPrice(null, null, String.valueOf(offer.getCreditAmount()), paymentService.getCreditName(), null)
				.build();
		startProcessor(new OfferPaymentProcessor());
		processor.startPayment(message, callParams);
	}

	@Override
	public void onPaymentProcessed(Message message) {
		PaymentDatabase paymentDatabase = PaymentDatabase.getInstance(this);
		synchronized (message) {
			message.save(paymentDatabase.getDatabase());
		}
		paymentDatabase.closeDatabase();
		message.broadcastCurrentStatus(this);
		handler.post(new PaymentProcessedRunnable(this, message));
	}

	@Override
	public void onOffersFetched(Offer[] offers) {
		paymentService.setOffers(offers);
		if (offers == null || offers.length == 0) {
			handler.post(new EmptyListNotifier(this));
		} else {
			handler.post(new ServiceInfoNotifier(this));
		}
	}

	@Override
	public void onPaymentResult(final HttpAction action, final Message message, final int requestId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onPaymentResult(action, message, requestId);
				}
			}
		});
	}

	/**
	 * Shows the dialog through the listener and waits until the user answers it.
	 */
	@Override
	public void onActionDialogReady(BasePaymentType dialog) {
		synchronized (inputLock) {
			handler.post(new InputRequiredNotifier(this, dialog));
			try {
				inputLock.wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public void onServiceError(ObbeliaException e) {
		handler.post(new ErrorNotifier(this, e));
	}

	@Override
	public void onOffersLoaded(Offer[] offers) {
		onOffersFetched(offers);
	}

	@Override
	public void onLoadFailed() {
		offersFailed = true;
		handler.post(new EmptyListNotifier(this));
	}
}
