/*
 * Static HTTP client of the XSI server: login fetches a token and wraps it in XsiResponse, while
 * getService and putService both go through request, which builds the service URL, sends Basic
 * credentials and returns the body as a UTF-8 string. Each call opens its own connection with
 * 15-second connect and read timeouts and disconnects in finally, so calls share no state. Network
 * errors surface as IOException; refusals and unreadable answers surface as XsiException.
 */
package com.belrito.android.xsilibrary;

import android.util.Base64;
import android.util.Xml;

import com.belrito.android.common.util.DeviceInfo;
import com.belrito.android.logging.Logger2;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.model.XsiResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * HTTP client of the XSI server. Its services are documents under
 * <server>/com.belrito.xsi-actions/v2.0/user/<userId>/, read with GET and saved with PUT of the
 * bodies XsiXmlBuilder makes. Login: GET
 * <server>/com.belrito.xsi-actions/v2.0/user/<loginName>/profile/loginToken with the user's
 * credentials (a password or an earlier token) as Basic authentication; the answer is
 * <LoginToken><token>...</token></LoginToken>.
 */
public class XsiClient {

	/**
	 * Placed between the server URL and /user/..., so a server URL with a trailing slash yields a
	 * double slash in the path.
	 */
	private static final String ACTIONS_PATH = "/com.belrito.xsi-actions/v2.0";
	private static final int TIMEOUT_MS = 15000;

	private XsiClient() {
	}

	/** Asks the server for a new token; throws when the server refuses or cannot be reached. */
	public static XsiResponse login(DeviceInfo deviceInfo, String loginName, String tokenServerUrl, String token)
			throws IOException, XsiException {
		// Only the login name is URL-encoded and tokenServerUrl is used as given; for example, the
		// name "a b" becomes a+b in the path.
		URL url = new URL(tokenServerUrl + ACTIONS_PATH + "/user/" + URLEncoder.encode(loginName, "UTF-8")
				+ "/profile/loginToken");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Sent as name:token in Basic authentication, Base64-encoded with NO_WRAP, because a
		// wrapped value would put a line break into the header.
		String credentials = loginName + ":" + token;

		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
			connection.setRequestProperty("User-Agent", deviceInfo.getUserAgent());
			// getResponseCode sends the request (a GET, the default method) and blocks for up to
			// the timeouts; the status it returns decides between throwing and reading the body.
			int status = connection.getResponseCode();
			Logger2.d("XsiClient", "login token request: HTTP " + status);

			// Only 200 counts as success here, unlike request, which accepts any 2xx.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new XsiException("login refused: HTTP " + status);
			}

			try (InputStream in = connection.getInputStream()) {
				return new XsiResponse(readToken(in));
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Reads a document of the user's profile, e.g. "services/CallForwardingAlways", as the XML the
	 * server answers; the credential is the user's token.
	 */
	public static String getService(String serverUrl, String userId, String token, String servicePath)
			throws IOException, XsiException {
		return request("GET", serverUrl, userId, token, servicePath, null);
	}

	/** Saves a document of the user's profile with an XML body; returns the server's answer. */
	public static String putService(String serverUrl, String userId, String token, String servicePath, String xml)
			throws IOException, XsiException {
		return request("PUT", serverUrl, userId, token, servicePath, xml);
	}

	private static String request(String method, String serverUrl, String userId, String token, String servicePath,
			String xml) throws IOException, XsiException {
		// Same URL layout as login, but the userId is encoded and servicePath is appended raw, so
		// a path such as services/CallForwardingAlways keeps its slash.
		URL url = new URL(serverUrl + ACTIONS_PATH + "/user/" + URLEncoder.encode(userId, "UTF-8") + "/" + servicePath);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		String credentials = userId + ":" + token;

		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod(method);
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
			// A body is written only when xml is non-null (putService), and it must be written
			// before getResponseCode, which sends the request.
			if (xml != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(xml.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = connection.getResponseCode();
			Logger2.d("XsiClient", method + " " + servicePath + ": HTTP " + status);

			// Integer division gives the status class: 204 gives 2 and passes, and 304 gives 3 and
			// throws.
			if (status / 100 != 2) {
				throw new XsiException(method + " " + servicePath + " refused: HTTP " + status);
			}

			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// Copies the body in 4 KB chunks until read returns -1 at the end of the stream.
				for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
					body.write(buffer, 0, n);
				}
				return body.toString("UTF-8");
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Scans the login answer with a pull parser and returns the text of the first token element
	 * found at any depth.
	 */
	private static String readToken(InputStream in) throws IOException, XsiException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");

			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "token".equals(parser.getName())) {
					// nextText requires a text-only element; an empty token element gives an empty
					// string.
					return parser.nextText();
				}
			}
		} catch (XmlPullParserException e) {
			throw new XsiException("unreadable login answer", e);
		}

		// Reached when the document ends without any token element.
		throw new XsiException("no token in the login answer");
	}
}
