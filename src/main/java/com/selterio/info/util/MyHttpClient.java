/*
 * Sends one HTTP request per call and returns the response body as a trimmed string. Each method
 * builds a fresh DefaultHttpClient with 5-second connect and read timeouts. Status 200 returns the
 * body; any other status returns "ERROR_CODE_<status>", so 404 gives "ERROR_CODE_404". The client
 * is shut down in finally. Network and protocol exceptions are not caught and reach the caller.
 */
package com.selterio.info.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 网络请求工具
 */
public class MyHttpClient {
	
	/**
	 * 以HttpPost方式获取内容
	 */
	public static String getContentByHttpPost(
		String url, List<NameValuePair> params
	) throws ClientProtocolException, UnsupportedEncodingException, IOException {
		String strResult = "";
		HttpPost httpRequest = new HttpPost(url);
		
		httpRequest.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
			5000);
		httpRequest.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
			5000);
		
        if (params != null) {
        	 // Parameters are sent as a UTF-8 form body; with null params the POST is sent with no
        	 // body.
        	 httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
        	 
        	 // 不发送Expect: 100-continue请求头
        	 httpRequest.getParams().setBooleanParameter(
        			 CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        }
        
        HttpClient httpClient = new DefaultHttpClient();
        try {
	        HttpResponse httpResponse = httpClient.execute(httpRequest);
			
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				// The body is read in full here, before the finally block shuts the connection
				// manager down.
				strResult = EntityUtils.toString(httpResponse.getEntity());
			} else {
				strResult = "ERROR_CODE_" + httpResponse.getStatusLine().getStatusCode();
			}
        } finally {
        	httpClient.getConnectionManager().shutdown();
        }
		
		// Trimming strips leading and trailing whitespace, so callers can compare or split the
		// text directly.
		return strResult.trim();
	}
	
	/**
	 * 以HttpGet方式获取内容
	 */
	public static String getContentByHttpGet(String url) throws ClientProtocolException, 
	    UnsupportedEncodingException, IOException {
		String strResult = "";
		HttpGet httpRequest = new HttpGet(url);
		httpRequest.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 
				5000);
		httpRequest.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 
				5000);
		
		HttpClient httpClient = new DefaultHttpClient();  
		try {
	        HttpResponse httpResponse = httpClient.execute(httpRequest); 
			
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				// As with POST, the entity is read before shutdown, since the stream is unusable
				// afterwards.
				strResult = EntityUtils.toString(httpResponse.getEntity());
			} else {
				strResult = "ERROR_CODE_" + httpResponse.getStatusLine().getStatusCode();
			}
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		return strResult.trim();
	}
	
}
