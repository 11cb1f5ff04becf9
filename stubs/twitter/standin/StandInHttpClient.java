/*
 * Stand-in for Twitter's API used by the tests and the start command: the HTTP client twitter4j is told to
 * use (system property twitter4j.http.httpClient). twitter4j's related-results call has its address fixed at
 * https://api.twitter.com/1/; this client sends it to the stand-in's /1/ instead, so it never leaves the machine.
 */
package standin;

import java.io.IOException;
import java.net.HttpURLConnection;

import twitter4j.internal.http.HttpClientConfiguration;
import twitter4j.internal.http.HttpClientImpl;

public class StandInHttpClient extends HttpClientImpl {
	private static final String FIXED = "https://api.twitter.com/1/";

	public StandInHttpClient(HttpClientConfiguration conf) {
		super(conf);
	}

	@Override
	protected HttpURLConnection getConnection(String url) throws IOException {
		// Unlike twitter4j's client, it swaps the fixed prefix for the rest base up to its /1.1/,
		// then /1/.
		if (url.startsWith(FIXED)) {
			String rest = System.getProperty("twitter4j.restBaseURL");
			url = rest.substring(0, rest.indexOf("/1.1/")) + "/1/" + url.substring(FIXED.length());
		}
		return super.getConnection(url);
	}
}
