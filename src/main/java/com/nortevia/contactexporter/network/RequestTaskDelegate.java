package com.nortevia.contactexporter.network;

import com.nortevia.contactexporter.data.AppConstant;

/**
 * Used to make delegate calls for HTTP operations (e.g. HTTP GET, HTTP POST)
 */
public interface RequestTaskDelegate {
	
	/**
	 * Implements the notification of background activity completion.
	 * @param response
	 *            Server response
	 * @param requestType
	 *            Type of HTTP request
	 */
	public void backgroundActivityComp(String response,
			AppConstant.HttpRequestType requestType);

	/**
	 * Implements the notification of an error incurred during HTTP operation.
	 * @param codeValue
	 *            Value of the error
	 */
	public void codeError(int codeValue);

	/**
	 * Implements the notification of a timeout during HTTP operation.
	 */
	public void timeOut();

	/**
	 * Implements the notification of percentage completion of HTTP operation.
	 * @param percentage
	 *            Current download percentage
	 */
	public void percentageDownloadCompleted(int percentage, Object obj);

}
