/*
 * Sends metrics to a remote heartbeat endpoint as one URL-encoded form POST. A fixed key and the
 * cluster id go first, followed by one field per metric whose value is not null. Failures, whether
 * a non-200 reply or an exception, are only logged, so report never throws to its caller. One HTTP
 * client is built per instance and reused for every call.
 */
package com.ixsadex.apollo.usage.reporter;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.MetricValue;
import com.ixsadex.apollo.usage.ServerInfo;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A metrics reporting implementation that will send metrics to a remote
 * heartbeat server.
 * 
 */
@Singleton
public class LucidMetricsReporter implements MetricsReporter {
	
	private static final Logger LOG = LoggerFactory.getLogger(LucidMetricsReporter.class);
	private static final String URI = "https://heartbeat.vendor.example/heartbeat.rb";
	private static final String MAC = "YOUR_MAC_KEY";
	private final ServerInfo serverInfo;
	private final HttpClient httpClient;

	@Inject
	public LucidMetricsReporter(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
		// useSystemProperties makes the client pick up standard JVM networking settings, such as
		// proxy properties.
		this.httpClient = HttpClientBuilder.create().useSystemProperties().build();
	}
	
	@Override
	public void report(List<MetricValue> metrics) {
		LOG.info("Running LucidMetricsReporter.report...");

		HttpPost post = new HttpPost(URI);
		List<NameValuePair> data = new ArrayList<>();
		data.add(new BasicNameValuePair("mac", MAC));
		data.add(new BasicNameValuePair("uuid", serverInfo.getClusterId()));
		for(MetricValue metric : metrics) {
			// Metrics with a null value are dropped, and each remaining metric becomes a form
			// field named after it. Two metrics with the same name therefore produce two fields.
			if(metric.getValue() != null) data.add(new BasicNameValuePair(metric.getName(), metric.getValue().toString()));
		}
		HttpResponse response = null;
		HttpEntity entity = null;
		try {
			post.setEntity(new UrlEncodedFormEntity(data, Charset.forName("UTF-8")));
			response = httpClient.execute(post);
			entity = response.getEntity();
			// Any status other than exactly 200 is logged as a failure, including other 2xx codes.
			if(response.getStatusLine().getStatusCode() != 200) {
				LOG.warn("Could not send usage statistics to vendor server: {}", response.getStatusLine());
			}
		} catch(Exception e) {
			LOG.warn("Could not send usage statistics to vendor server:", e);
		} finally {
			try {
				// Draining the body lets the client reuse the connection on the next report.
				// entity stays null when execute failed, and consume returns at once on null.
				EntityUtils.consume(entity);
			} catch(IOException ignored) {
			}
		}
	}
}
