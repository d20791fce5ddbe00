package com.obbelia.android.lib.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obbelia.android.BasePoller;
import com.obbelia.android.HttpRequest;
import com.obbelia.android.HttpResult;
import com.obbelia.android.DebugLog;
import com.obbelia.android.OfferParser;

import java.io.IOException;

public class OfferFetcher extends BasePoller {
	
	private Object lock = new Object();
	private volatile boolean fetching = false;
	
	private PaymentService service;
	private String url;
	private Offer offers[]; 
	private OfferFetchCallback listener;
	
	public OfferFetcher(Context context, PaymentService service, String url, OfferFetchCallback listener) {
		super(context);
		this.service = service;
		this.url = url;
		this.listener = listener;
		offers = null;
	}
	
	public void fetch() {
		DebugLog.logDebug("OfferFetcher.fetch()");

		synchronized (lock) {
			if (offers != null) {
				// Deliver the cached offers on the main thread
				new Handler(Looper.getMainLooper()).post(new OfferFetcherRunnable(this));

			} else if (fetching) {
				DebugLog.logDebug("is already fetching...");

			} else {
				poll(new HttpRequest(url));
				fetching = true;
			}
		}
	}

	@Override
	protected void onResponse(HttpResult response) throws IOException {
		super.onResponse(response);

		Offer offers[] = null;
		try {
			if (response.stream != null) {
				offers = new OfferParser(context, service).parse(response.stream);
				response.stream.close();
			}
		} finally {
			synchronized (lock) {
				if (offers != null) {
					this.offers = offers;
				}
				fetching = false;
			}
		}
	}

	@Override
	protected void onResult(HttpResult response) {
		notifyListener();
	}

	final void notifyListener() {
		if (listener != null) {
			if (offers != null) {
				listener.onOffersLoaded(offers);
			} else {
				listener.onLoadFailed();
			}
		}
	}
}
