/*
 * Wraps a lazily built, shared Apache HttpClient that sends GET and POST requests to a server and
 * turns each reply into a JSON value, a string or a raw stream. Every public request method first
 * gets the client from getHttpClient, executes, passes the response to checkError, then reads the
 * body. checkError rejects any status other than 200 and reads the app-level Result-Code and
 * errorMessage headers. Low-level network exceptions are mapped to HttpException with user-facing
 * messages. The cookie store outlives the client, so shutdownHttp or closeClient followed by a new
 * request keeps the same cookies.
 */
package com.tellafen.mail.server;

import android.content.Context;
import android.util.Log;

import com.tellafen.mail.server.request.UrlEncodedForm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.ConnectionClosedException;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.NonRepeatableRequestException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpHandler {
	/**
	 * Message for a SocketTimeoutException raised while executing a request.
	 */
	private static final String TIMEOUT_MESSAGE = "出现网络错误：连接超时，请重试";
	/**
	 * Message shared by the connection-level failures (refused, closed, pool or connect timeout).
	 */
	private static final String NETERROR_MESSAGE = "出现网络错误：无法连接服务器，请检测您的网络状态，并重新尝试";
	/**
	 * Response header carrying the server's own result code; "0" or an absent header counts as
	 * success.
	 */
	private static final String HEADER_RESULT_CODE = "Result-Code";
	private static final String HEADER_ERROR_MESSAGE = "errorMessage";
	private Context context;
	/**
	 * Built on first use by getHttpClient and reused until shutdownHttp or closeClient sets it
	 * back to null.
	 */
	private DefaultHttpClient client = null;
	/**
	 * Created once per handler and attached to every client built later, so cookies survive a
	 * rebuilt client.
	 */
	private CookieStore cookieStore;
	/**
	 * Supplies the cookie spec registered under the name "tellafen" and selected as the client's
	 * cookie policy.
	 */
	private CookieSpecFactory csf;

	/**
	 * Only stores the context and prepares cookie handling; no network or certificate work happens
	 * until getHttpClient.
	 */
	public HttpHandler(Context context) {
		this.context = context;
		this.cookieStore = new BasicCookieStore();
		this.csf = new CookieSpecFactory() {
			public CookieSpec newInstance(HttpParams params) {
				return new BrowserCompatSpec() {
					// Overrides validation so it only logs the cookie and throws nothing, meaning
					// every cookie the browser-compatible parser produces goes into the store.
					@Override
					public void validate(Cookie cookie, CookieOrigin origin)
							throws MalformedCookieException {
						Log.d(HttpHandler.class.toString(), "set cookie "
								+ cookie.toString());
					}
				};
			}
		};
	}

	/**
	 * Shuts the connection manager down, closing its pooled connections, then drops the client so
	 * the next request rebuilds one with fresh settings.
	 */
	public void shutdownHttp() {
		if (client != null) {
			client.getConnectionManager().shutdown();
			client = null;
		}
	}

	/**
	 * Drops the cached client reference without calling shutdown on its connection manager; the
	 * next getHttpClient call builds a new client.
	 */
	public void closeClient() {
		if (client != null) {
			client = null;
		}
	}

	/**
	 * Builds the client once and returns the cached one afterwards, so clientType only affects
	 * timeouts on the first call after the client is null; if certificate or keystore setup
	 * throws, the error is printed and null is returned.
	 */
	public HttpClient getHttpClient(String clientType) {
		if (client == null) {
			try {
				// Reads the bundled certificate from the app assets; the stream is closed in the
				// finally block even if parsing fails.
				InputStream ins = context.getAssets().open("hebrsa.cer");
				Certificate cer;
				try {
					CertificateFactory cerFactory = CertificateFactory
							.getInstance("X.509");
					cer = cerFactory.generateCertificate(ins);
				} finally {
					ins.close();
				}
				KeyStore trustKeyStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				// Loading with null stream and password initialises an empty keystore, which must
				// happen before setCertificateEntry or the keystore throws.
				trustKeyStore.load(null, null);
				trustKeyStore.setCertificateEntry("trust", cer);

				// The socket factory is built with that one-entry keystore as its trust store and
				// is used for https only.
				SSLSocketFactory sf = new SSLSocketFactory(trustKeyStore);

				HttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				// Default charset for bodies that declare none; UrlEncodedFormEntity built with
				// UTF-8 below carries its own charset.
				HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
				// Entity-enclosing requests send Expect: 100-continue and wait for the server
				// before writing the body.
				HttpProtocolParams.setUseExpectContinue(params, true);

				// Login clients wait 10000 ms for connect, socket reads and a free pooled
				// connection; any other type, including null, waits 30000 ms for each.
				if (clientType != null && clientType.equals("login")) {
					HttpConnectionParams.setConnectionTimeout(params, 10000);
					HttpConnectionParams.setSoTimeout(params, 10000);
					ConnManagerParams.setTimeout(params, 10000);
				} else {
					HttpConnectionParams.setConnectionTimeout(params, 30000);
					HttpConnectionParams.setSoTimeout(params, 30000);
					ConnManagerParams.setTimeout(params, 30000);
				}

				SchemeRegistry schReg = new SchemeRegistry();
				schReg.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				// https on port 443 uses the factory built from the bundled certificate; plain
				// http on 80 uses ordinary sockets.
				schReg.register(new Scheme("https", sf, 443));

				// A thread-safe pooled manager lets several threads share the single cached
				// client.
				ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
						params, schReg);

				client = new DefaultHttpClient(conMgr, params);
				client.setCookieStore(cookieStore);

				// Registering the spec factory and then naming it as the policy makes every cookie
				// go through the logging validate above.
				client.getCookieSpecs().register("tellafen", csf);
				client.getParams().setParameter(ClientPNames.COOKIE_POLICY,
						"tellafen");
				// Sends all cookies in one Cookie header instead of one header per cookie.
				client.getParams().setParameter("http.protocol.single-cookie-header", true);

				// Asks for gzip on every request unless the caller already set Accept-Encoding.
				client.addRequestInterceptor(new HttpRequestInterceptor() {
					public void process(final HttpRequest request,
							final HttpContext context)
							throws org.apache.http.HttpException, IOException {
						if (!request.containsHeader("Accept-Encoding")) {
							request.addHeader("Accept-Encoding", "gzip");
						}
					}
				});

				// 接收自动gzip解码
				client.addResponseInterceptor(new HttpResponseInterceptor() {
					public void process(final HttpResponse response,
							final HttpContext context)
							throws org.apache.http.HttpException, IOException {
						// Pairs with the request interceptor: if the server answered with gzip,
						// the entity is swapped for a wrapper that decompresses on read.
						HttpEntity entity = response.getEntity();
						Header ceheader = entity.getContentEncoding();
						if (ceheader != null) {
							HeaderElement[] codecs = ceheader.getElements();
							for (HeaderElement codec : codecs) {
								if (codec.getName().equalsIgnoreCase("gzip")) {
									response.setEntity(new GzipDecompressingEntity(
											response.getEntity()));
									// Stops after the first gzip element so the entity is wrapped
									// only once.
									return;
								}
							}
						}
					}
				});
			} catch (KeyStoreException e) {
				// Each setup failure is only printed; client stays null and that null is what the
				// caller receives.
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			} catch (UnrecoverableKeyException e) {
				e.printStackTrace();
			}
		}
		return client;
	}

	/**
	 * Returns "" when the header is absent or its text form does not split into exactly two parts
	 * on ":", e.g. "Result-Code: 201" gives "201" but a value containing a colon gives "".
	 */
	private String getHeaderValue(HttpResponse response, String headerName) {
		String value = "";
		Header[] headers = response.getHeaders(headerName);
		if (headers.length == 0)
			return value;
		// Only the first header with that name is used.
		String[] headerInfo = headers[0].toString().split(":");
		if (headerInfo.length != 2)
			return value;
		value = headerInfo[1].trim();
		return value;
	}

	/**
	 * Throws for any status other than 200, then interprets Result-Code: empty or 0 returns
	 * normally, 201 becomes SessionInvalidException, any other code becomes
	 * ServerResponseException; the request is aborted before each throw so its connection is not
	 * reused.
	 */
	private void checkError(HttpRequestBase method, HttpResponse response)
			throws HttpException, ServerResponseException {
		int status = response.getStatusLine().getStatusCode();
		if (status != 200) {
			method.abort();
			throw new HttpException(status, "http response " + status);
		}
		String resultCode = getHeaderValue(response, HEADER_RESULT_CODE);
		if (resultCode.equals(""))
			return;
		// A non-numeric Result-Code makes parseInt throw an unchecked NumberFormatException out of
		// this method.
		int errorCode = Integer.parseInt(resultCode);
		if (errorCode != 0) {
			String errorMessage = getHeaderValue(response, HEADER_ERROR_MESSAGE);
			// With no errorMessage header, or one that fails URL decoding, the message falls back
			// to the fixed prefix plus the code, e.g. code 7 gives the prefix followed by "7".
			if (errorMessage.equals("")) {
				errorMessage = "错误号为：" + errorCode;
			} else {
				try {
					errorMessage = URLDecoder.decode(errorMessage, "utf-8");
				} catch (Exception ex) {
					errorMessage = "错误号为：" + errorCode;
				}
			}
			if (errorCode != 201) {
				method.abort();
				throw new ServerResponseException(errorCode, errorMessage);
			} else {
				String randomStr = "";
				try {
					// For code 201 the body is read as a JSON object for randomString; any read or
					// cast failure is printed and randomStr stays "".
					JSONObject jsobj = (JSONObject) getResponseObject(response);
					randomStr = jsobj.getString("randomString");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				method.abort();
				throw new SessionInvalidException(errorCode, errorMessage,
						randomStr);
			}
		}
	}

	/**
	 * Reads the whole body, joins lines with no separator, and parses one JSON value, giving a
	 * JSONObject, JSONArray, String, Boolean, Number or JSONObject.NULL; a blank body returns
	 * null.
	 */
	private Object getResponseObject(HttpResponse response)
			throws HttpException, ResponseDataException {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(response.getEntity()
					.getContent()));
			StringBuffer s = new StringBuffer("");
			String thisLine;
			// readLine drops line breaks, so a multi-line body is concatenated; this is harmless
			// for JSON but changes any text that relies on newlines.
			while ((thisLine = in.readLine()) != null) {
				s.append(thisLine);
			}
			if (s.toString().trim().equals(""))
				return null;
			JSONTokener jt = new JSONTokener(s.toString());
			return jt.nextValue();
		} catch (IllegalStateException e) {
			// The specific connection exceptions are caught before IOException, their supertype,
			// so they get the network message rather than the raw one.
			throw new HttpException(e.getMessage());
		} catch (NoRouteToHostException e) {
			throw new HttpException("连接不到网络，找不到路由主机");
		} catch (HttpHostConnectException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectionPoolTimeoutException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectTimeoutException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectionClosedException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (IOException e) {
			e.printStackTrace();
			throw new HttpException(e.getMessage());
		} catch (JSONException e) {
			// Malformed JSON is reported as ResponseDataException, separate from network errors.
			throw new ResponseDataException(e.getMessage());
		} finally {
			// Closing the reader closes the entity stream, which lets the connection manager reuse
			// or release the connection.
			if (in != null)
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Same reading as getResponseObject but returns the joined text, with "" for a blank or
	 * whitespace-only body instead of null.
	 */
	private String getResponseString(HttpResponse response)
			throws HttpException, ResponseDataException {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(response.getEntity()
					.getContent()));
			StringBuffer s = new StringBuffer("");
			String thisLine;
			while ((thisLine = in.readLine()) != null) {
				s.append(thisLine);
			}
			if (s.toString().trim().equals("")) {
				return "";
			}
			return s.toString();
		} catch (IllegalStateException e) {
			throw new HttpException(e.getMessage());
		} catch (NoRouteToHostException e) {
			throw new HttpException("连接不到网络，找不到路由主机");
		} catch (HttpHostConnectException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectionPoolTimeoutException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectTimeoutException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectionClosedException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (IOException e) {
			throw new HttpException(e.getMessage());

		} finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Core form POST used by the other form overloads; executes, records cookies, checks errors,
	 * then parses the JSON reply.
	 */
	public Object doPost(String clientType, String url,
			UrlEncodedFormEntity entity) throws HttpException,
			ServerResponseException, ResponseDataException {
		HttpPost request = new HttpPost();
		try {
			HttpClient client = getHttpClient(clientType);
			request.setURI(new URI(url));
			request.setEntity(entity);
			// Executing in the try lets timeouts and connection failures reach the mapped catch
			// clauses below.
			HttpResponse response = client.execute(request);
			// After each request every cookie now in the shared store is wrapped in an HttpCookies
			// and passed to HttpCookies.setContext; this runs before checkError, so cookies are
			// recorded even when the server reports an error.
			List<Cookie> cookies = ((DefaultHttpClient) client)
					.getCookieStore().getCookies();
			if (!cookies.isEmpty()) {
				for (int i = 0; i < cookies.size(); i++) {
					HttpCookies hc = new HttpCookies();
					hc.setCookie(cookies.get(i));
					HttpCookies.setContext(hc);
				}
			}
			checkError(request, response);
			return getResponseObject(response);
		} catch (ClientProtocolException e) {
			throw new HttpException(e.getMessage());
		} catch (URISyntaxException e) {
			throw new HttpException(e.getMessage());
		} catch (NoRouteToHostException e) {
			throw new HttpException("连接不到网络，找不到路由主机");
		} catch (SocketTimeoutException e) {
			throw new HttpException(TIMEOUT_MESSAGE);
		} catch (HttpHostConnectException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectionPoolTimeoutException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectTimeoutException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectionClosedException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (IOException e) {
			// Some IOExceptions carry no message, so the exception's own toString is appended to
			// keep the cause visible.
			if (e.getMessage() == null)
				throw new HttpException("出现网络错误:" + e.toString());
			throw new HttpException(e.getMessage());
		}
	}

	/**
	 * Encodes the pairs as a UTF-8 form body and delegates to the entity overload.
	 */
	public Object doPost(String clientType, String url,
			List<NameValuePair> pairs) throws HttpException,
			ServerResponseException, ResponseDataException {
		try {
			return this.doPost(clientType, url, new UrlEncodedFormEntity(pairs,
					HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			throw new HttpException(e.getMessage());
		}
	}

	/**
	 * Same as the list overload, with the pairs taken from UrlEncodedForm.getForm.
	 */
	public Object doPost(String clientType, String url, UrlEncodedForm pairs)
			throws HttpException, ServerResponseException,
			ResponseDataException, JSONException {
		try {
			return this.doPost(clientType, url, new UrlEncodedFormEntity(pairs
					.getForm(), HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			throw new HttpException(e.getMessage());
		}
	}

	/**
	 * Multipart upload on a default-timeout client; unlike the form POST it does not copy cookies
	 * into HttpCookies.
	 */
	public Object doPost(String url, MultipartEntity entity)
			throws HttpException, ServerResponseException,
			ResponseDataException {
		try {
			HttpClient client = this.getHttpClient(null);
			HttpPost request = new HttpPost();
			Log.d("MultipartEntity", "" + entity.getContentLength());
			// Asks the server to close the connection after this response instead of keeping it in
			// the pool.
			request.addHeader("Connection", "close");
			request.setURI(new URI(url));
			request.setEntity(entity);
			HttpResponse response = client.execute(request);
			checkError(request, response);
			return getResponseObject(response);
		} catch (ClientProtocolException e) {
			// When the client wanted to resend but the body could not be sent again,
			// NotRetryHttpException lets callers tell that case apart from other protocol errors.
			if (e.getCause() instanceof NonRepeatableRequestException)
				throw new NotRetryHttpException();
			throw new HttpException(e.getMessage());
		} catch (URISyntaxException e) {
			throw new HttpException(e.getMessage());
		} catch (NoRouteToHostException e) {
			throw new HttpException("连接不到网络，找不到路由主机");
		} catch (SocketTimeoutException e) {
			throw new HttpException(TIMEOUT_MESSAGE);
		} catch (HttpHostConnectException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectionPoolTimeoutException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectTimeoutException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectionClosedException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (IOException e) {
			if (e.getMessage() == null)
				throw new HttpException("出现网络错误");
			throw new HttpException(e.getMessage());
		}
	}

	/**
	 * Returns the raw body stream after checkError; the caller must read and close it to release
	 * the connection, and gzip replies arrive already decompressed.
	 */
	public InputStream doGetStream(String url) throws HttpException,
			ServerResponseException, ResponseDataException {
		try {
			HttpClient client = this.getHttpClient(null);
			HttpGet request = new HttpGet();
			request.addHeader("Connection", "close");
			request.setURI(new URI(url));
			HttpResponse response = client.execute(request);
			checkError(request, response);
			return response.getEntity().getContent();
		} catch (ClientProtocolException e) {
			throw new HttpException(e.getMessage());
		} catch (URISyntaxException e) {
			throw new HttpException(e.getMessage());
		} catch (NoRouteToHostException e) {
			throw new HttpException("连接不到网络，找不到路由主机");
		} catch (SocketTimeoutException e) {
			throw new HttpException(TIMEOUT_MESSAGE);
		} catch (HttpHostConnectException e) {
			// These messages append the exception's class name to the network message, unlike the
			// other methods.
			throw new HttpException(NETERROR_MESSAGE + "HttpHostConnectException");
		} catch (ConnectException e) {
			throw new HttpException(NETERROR_MESSAGE + "ConnectException");
		} catch (ConnectionPoolTimeoutException e) {
			throw new HttpException(NETERROR_MESSAGE + "ConnectionPoolTimeoutException");
		} catch (ConnectTimeoutException e) {
			throw new HttpException(NETERROR_MESSAGE + "ConnectTimeoutException");
		} catch (ConnectionClosedException e) {
			throw new HttpException(NETERROR_MESSAGE + "ConnectionClosedException");
		} catch (IOException e) {
			if (e.getMessage() == null)
				throw new HttpException("出现网络错误");
			throw new HttpException(e.getMessage());
		}
	}

	/**
	 * Returns a two-item list: the body stream at index 0 and the entity's content length as a
	 * Long at index 1; with a gzip reply the length is -1 because the decompressing wrapper does
	 * not know it.
	 */
	public List doGetAttachmentStream(String url) throws HttpException,
			ServerResponseException, ResponseDataException {
		try {
			HttpClient client = this.getHttpClient(null);
			HttpGet request = new HttpGet();
			request.setURI(new URI(url));
			HttpResponse response = client.execute(request);
			checkError(request, response);
			List mailList = new ArrayList();
			mailList.add(response.getEntity().getContent());
			mailList.add(response.getEntity().getContentLength());
			return mailList;
		} catch (ClientProtocolException e) {
			throw new HttpException(e.getMessage());
		} catch (URISyntaxException e) {
			throw new HttpException(e.getMessage());
		} catch (NoRouteToHostException e) {
			throw new HttpException("连接不到网络，找不到路由主机");
		} catch (SocketTimeoutException e) {
			throw new HttpException(TIMEOUT_MESSAGE);
		} catch (HttpHostConnectException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectionPoolTimeoutException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectTimeoutException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectionClosedException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (IOException e) {
			if (e.getMessage() == null)
				throw new HttpException("出现网络错误");
			throw new HttpException(e.getMessage());
		}
	}

	/**
	 * GET whose body is parsed as JSON; a blank body gives null.
	 */
	public Object doGet(String url) throws HttpException,
			ServerResponseException, ResponseDataException {
		try {
			HttpClient client = this.getHttpClient(null);
			HttpGet request = new HttpGet();
			request.setURI(new URI(url));
			HttpResponse response = client.execute(request);
			checkError(request, response);
			return getResponseObject(response);
		} catch (ClientProtocolException e) {
			throw new HttpException(e.getMessage());
		} catch (URISyntaxException e) {
			throw new HttpException(e.getMessage());
		} catch (NoRouteToHostException e) {
			throw new HttpException("连接不到网络，找不到路由主机");
		} catch (SocketTimeoutException e) {
			throw new HttpException(TIMEOUT_MESSAGE);
		} catch (HttpHostConnectException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectionPoolTimeoutException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectTimeoutException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectionClosedException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (IOException e) {
			if (e.getMessage() == null)
				throw new HttpException("出现网络错误");
			throw new HttpException(e.getMessage());
		}
	}

	/**
	 * GET whose body is returned as joined text; a blank body gives "".
	 */
	public String doGetString(String url) throws HttpException,
			ServerResponseException, ResponseDataException {
		try {
			HttpClient client = this.getHttpClient(null);
			HttpGet request = new HttpGet();
			request.setURI(new URI(url));
			HttpResponse response = client.execute(request);
			checkError(request, response);
			return getResponseString(response);
		} catch (ClientProtocolException e) {
			throw new HttpException(e.getMessage());
		} catch (URISyntaxException e) {
			throw new HttpException(e.getMessage());
		} catch (NoRouteToHostException e) {
			throw new HttpException("连接不到网络，找不到路由主机");
		} catch (SocketTimeoutException e) {
			throw new HttpException(TIMEOUT_MESSAGE);
		} catch (HttpHostConnectException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectionPoolTimeoutException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectTimeoutException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (ConnectionClosedException e) {
			throw new HttpException(NETERROR_MESSAGE);
		} catch (IOException e) {
			if (e.getMessage() == null)
				throw new HttpException("出现网络错误");
			throw new HttpException(e.getMessage());
		}
	}

	/**
	 * Returns the store shared by every client this handler builds.
	 */
	public CookieStore getCookieStore() {
		return cookieStore;
	}

	/**
	 * Wraps a gzip-encoded entity so readers see decompressed bytes.
	 */
	static class GzipDecompressingEntity extends HttpEntityWrapper {
		public GzipDecompressingEntity(final HttpEntity entity) {
			super(entity);
		}

		@Override
		public InputStream getContent() throws IOException,
				IllegalStateException {
			// Each call wraps the inner stream in a new GZIPInputStream, so the content should be
			// read through a single call.
			InputStream wrappedin = wrappedEntity.getContent();
			return new GZIPInputStream(wrappedin);
		}

		@Override
		public long getContentLength() {
			// -1 marks the length as unknown, since the decompressed size differs from the encoded
			// Content-Length.
			return -1;
		}
	}
}
