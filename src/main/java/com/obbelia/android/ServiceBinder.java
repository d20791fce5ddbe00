/*
 * Binder that only wraps an ObbeliaService, so a bound client can reach the instance through
 * getService().
 */
package com.obbelia.android;

import android.os.Binder;

/**
 * Binder giving clients access to the ObbeliaService instance.
 * 
 * @see ObbeliaService
 */
public class ServiceBinder extends Binder {

	final ObbeliaService service;

	public ServiceBinder(ObbeliaService service) {
		this.service = service;
	}

	public ObbeliaService getService() {
		return service;
	}
}
