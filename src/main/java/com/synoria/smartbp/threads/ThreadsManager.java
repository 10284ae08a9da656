/*
 * Sends every HTTP POST of the app through one static client, so all tasks share one connection
 * pool and one pair of timeouts. Each response comes back with its body already read into memory.
 */
package com.synoria.smartbp.threads;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * One shared, pooled HTTP client for all tasks. The app's servers are plain http; the platform's
 * own old org.apache.http.conn.ssl classes clash with the client's SSL defaults, so none is set up.
 */
public class ThreadsManager {

	/**
	 * Built once when the class loads. Connecting may take up to 15 s, and a read may wait up to
	 * 30 s between packets. The registry knows only the http scheme, so an https URL finds no
	 * socket factory and fails.
	 */
	private static final HttpClient client = HttpClientBuilder.create()
			.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
			.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(15000).setSocketTimeout(30000).build())
			.build();

	/**
	 * Any HTTP status comes back as is; only failures to get a response throw, and they reach the
	 * caller as IOException. Buffering holds the whole body in memory, however large.
	 */
	public static HttpResponse execute(Context context, HttpPost httpPost) throws IOException {
		HttpResponse response = client.execute(httpPost);
		// The body is read here, so the pooled connection is released even if the caller never reads it.
		if (response.getEntity() != null) {
			response.setEntity(new BufferedHttpEntity(response.getEntity()));
		}
		return response;
	}
}
