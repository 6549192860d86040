/*
 * Sends HTTP GET and multipart POST requests to an enrollment server and turns each reply into a
 * ResponseData or a typed exception. A single lazily built DefaultHttpClient trusts one
 * certificate loaded from the app assets, keeps cookies in a shared BasicCookieStore and runs this
 * instance's request and response interceptors. get and post follow the same path: execute, then
 * checkResponse reads the HTTP status and the Result-Code header, then parseResponseData
 * URL-decodes the body, parses it as JSON and checks its success flag. Network and parsing
 * failures are mapped to ServerException or EnrollException, with fixed user-facing messages for
 * the connection errors.
 */
package com.tellafen.crypto.enroll.server;

import android.content.Context;
import android.util.Log;

import com.tellafen.crypto.enroll.OnlineException;
import com.tellafen.crypto.enroll.server.response.ResponseData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import java.util.zip.GZIPInputStream;

import org.apache.http.ConnectionClosedException;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.NonRepeatableRequestException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds one client per instance and reuses it, so cookies and pooled connections carry over
 * between calls on the same HttpTransport.
 */
public class HttpTransport {
    /**
     * Stays null until the first successful createHttpClient call, and stays null after a failed
     * build.
     */
    private DefaultHttpClient client = null;
    /**
     * Needed only for its assets, which hold the certificate the client trusts.
     */
    private Context context = null;
    /**
     * Created once in the constructor and attached to the client, so every request from this
     * instance shares one cookie jar.
     */
    private CookieStore cookieStore = null;
    private CookieSpecFactory cookieSpecFactory = null;

    /**
     * Builds only the cookie store and the cookie spec factory; the network client itself is
     * deferred to the first request.
     */
    public HttpTransport(Context ctx) {
        context = ctx;
        cookieStore = new BasicCookieStore();

        // The factory receives this transport so it can reach the instance; the client registers
        // it under the name "tellafen".
        cookieSpecFactory = new LoggingCookieSpecFactory(this);
    }

    /**
     * Reads the whole entity as text, URL-decodes it and returns the first JSON value (JSONObject,
     * JSONArray, string, number or boolean), or null for a blank body; used only to read extra
     * detail for result code 3.
     */
    private static Object parseJsonBody(HttpResponse response)
            throws ServerException, EnrollException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuffer sb = new StringBuffer("");
            String line = "";

            // readLine strips line breaks and the lines are joined without them, so a multi-line
            // body becomes one line before decoding.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            String s = sb.toString();

            // The whole body is form-URL-decoded after trimming, so "%7B%22a%22%3A1%7D" becomes
            // {"a":1}, and any literal '+' in the body turns into a space.
            s = URLDecoder.decode(s.trim(), "utf-8");

            // A body that is empty after trimming and decoding gives null instead of a JSON error.
            if (!s.equals("")) {
                Object obj = new JSONTokener(s).nextValue();
                return obj;
            }

            return null;
        } catch (IllegalStateException e) {
            throw new ServerException(e.getMessage());
        } catch (NoRouteToHostException e) {
            throw new ServerException("连接不到网络，找不到路由主机");
        } catch (HttpHostConnectException e) {
            throw new ServerException("无法连接服务器，请检测您的网络状态，并重新尝试");
        } catch (ConnectException e) {
            throw new ServerException("无法连接服务器，请检测您的网络状态，并重新尝试");
        } catch (ConnectionPoolTimeoutException e) {
            throw new ServerException("无法连接服务器，请检测您的网络状态，并重新尝试");
        } catch (ConnectTimeoutException e) {
            throw new ServerException("无法连接服务器，请检测您的网络状态，并重新尝试");
        } catch (ConnectionClosedException e) {
            throw new ServerException("无法连接服务器，请检测您的网络状态，并重新尝试");
        } catch (IOException e) {
            e.printStackTrace();
            throw new ServerException(e.getMessage());
        } catch (JSONException e) {
            throw new EnrollException(e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the value of the first header with this name, or "" when it is missing. It splits
     * the header's "name: value" text on ':' and accepts exactly two parts, so "Result-Code: 5"
     * gives "5" while a value that itself contains ':' gives "".
     */
    private static String getHeaderValue(HttpResponse response, String name) {
        Header[] errorMsg = response.getHeaders(name);
        String errorMessage = "";
        if (errorMsg.length != 0) {
            String msg = errorMsg[0].toString();
            String s[] = msg.split(":");
            if (s.length == 2) {
                String errorMessageEncode = s[1].trim();
                errorMessage = errorMessageEncode;
            }
        }
        return errorMessage;
    }

    /**
     * Must run before the body is read. It returns normally only for status 200 with no
     * Result-Code header or a Result-Code of 0. Any other status, or a non-zero code, aborts the
     * request and throws, so the caller never parses that body.
     */
    private void checkResponse(HttpRequestBase httpRequest, HttpResponse response)
            throws ServerException, ServerCodeException {
        StatusLine statusLine = response.getStatusLine();
        int status = statusLine.getStatusCode();
        if (status == HttpStatus.SC_OK) {
            String errorMessage = "";
            String resultCode = getHeaderValue(response, "Result-Code");
            if (!resultCode.equals("")) {
                // A Result-Code that is not an integer throws NumberFormatException, which is
                // unchecked and leaves this method uncaught.
                int r = Integer.parseInt(resultCode);
                if (r != 0) {
                    String code = getHeaderValue(response, "errorMessage");
                    // With no errorMessage header the message falls back to the numeric code; a
                    // header that cannot be URL-decoded gets the same fallback.
                    if (code.equals("")) {
                        errorMessage = "错误号为：" + r;
                    } else {
                        try {
                            errorMessage = URLDecoder.decode(code, "utf-8");
                        } catch (Exception e) {
                            errorMessage = "错误号为：" + r;
                        }
                    }

                    // Code 3 is the only code that reads the body: it tries to take "randomstring"
                    // from a JSON object, and if the body is missing, not an object or lacks the
                    // key, detail stays "" and the exception is still thrown.
                    if (r == 3) {
                        String detail = "";
                        try {
                            JSONObject json = (JSONObject) parseJsonBody(response);
                            detail = json.getString("randomstring");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Aborting releases the connection before throwing, since the response
                        // body is not consumed on this path.
                        httpRequest.abort();
                        throw new DetailedServerCodeException(r, errorMessage, detail);
                    }

                    httpRequest.abort();
                    throw new ServerCodeException(r, errorMessage);
                }
            }
        } else {
            // For a non-200 status, such as 404, the exception carries the status and the text
            // "http response 404", and the body is discarded.
            httpRequest.abort();
            throw new ServerException(status, "http response " + status);
        }
    }

    /**
     * Same reading and decoding as parseJsonBody, but the value must be a JSON object, which is
     * handed to ResponseData.parse; a blank body gives null, not an exception.
     */
    private static ResponseData parseResponseData(HttpResponse response)
            throws ServerException, EnrollException, OnlineException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuffer sb = new StringBuffer("");
            String line = "";

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            String s = sb.toString();
            s = URLDecoder.decode(s.trim(), "utf-8");

            if (!s.equals("")) {
                // The cast assumes an object; a top-level JSON array or string fails here with an
                // unchecked ClassCastException.
                JSONObject obj = (JSONObject) new JSONTokener(s).nextValue();
                ResponseData responseData = ResponseData.parse(obj);

                // Only the exact string "true" counts as success; anything else becomes an
                // OnlineException carrying the server's msg text.
                if (!responseData.getSuccess().equals("true")) {
                    OnlineException exception = new OnlineException();
                    exception.setDetailMessage(responseData.getMsg());
                    throw exception;
                }

                return responseData;
            }

            return null;
        } catch (IllegalStateException e) {
            throw new ServerException(e.getMessage());
        } catch (NoRouteToHostException e) {
            throw new ServerException("连接不到网络，找不到路由主机");
        } catch (HttpHostConnectException e) {
            throw new ServerException("无法连接服务器，请检测您的网络状态，并重新尝试");
        } catch (ConnectException e) {
            throw new ServerException("无法连接服务器，请检测您的网络状态，并重新尝试");
        } catch (ConnectionPoolTimeoutException e) {
            throw new ServerException("无法连接服务器，请检测您的网络状态，并重新尝试");
        } catch (ConnectTimeoutException e) {
            throw new ServerException("无法连接服务器，请检测您的网络状态，并重新尝试");
        } catch (ConnectionClosedException e) {
            throw new ServerException("无法连接服务器，请检测您的网络状态，并重新尝试");
        } catch (IOException e) {
            e.printStackTrace();
            throw new ServerException(e.getMessage());
        } catch (JSONException e) {
            throw new EnrollException(e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The argument is not read: the first call builds the client and every later call returns that
     * same instance. If any checked exception occurs while building, it is printed and null is
     * returned, and the next call tries again.
     */
    private HttpClient createHttpClient(String strUrl) {
        if (client == null) {
            try {

                InputStream trustStream = null;
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // The trust store contains only this one X.509 certificate.
                trustStream = context.getAssets().open("hebrsa.cer");
                Certificate ca;
                try {
                    ca = cf.generateCertificate(trustStream);
                } finally {
                    trustStream.close();
                }
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null creates an empty in-memory key store, which must happen before
                // an entry can be added.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("trust", ca);

                // The key store serves as the trust store for HTTPS, so server certificates are
                // checked against the single entry "trust".
                SSLSocketFactory factory = new SSLSocketFactory(keyStore);

                HttpParams params = new BasicHttpParams();
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                // ISO-8859-1 is only the default charset for content that does not name its own.
                HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);
                // With Expect: 100-continue a POST sends its headers first and sends the body only
                // after the server accepts them.
                HttpProtocolParams.setUseExpectContinue(params, true);

                // Set the timeout in milliseconds until a connection is established.
                int timeoutConnection = 60000;
                HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                int timeoutSocket = 100000;
                HttpConnectionParams.setSoTimeout(params, timeoutSocket);

                // Maximum time in milliseconds to wait for a free pooled connection from the
                // connection manager, separate from the connect and read timeouts above.
                long timeout = 100000;
                ConnManagerParams.setTimeout(params, timeout);

                // Create and initialize scheme registry
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                // Plain HTTP on port 80 uses the default socket factory; only HTTPS on port 443
                // uses the pinned trust store.
                schemeRegistry
                        .register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                schemeRegistry.register(new Scheme("https", factory, 443));

                // Create an HttpClient with the ThreadSafeClientConnManager.
                // This connection manager must be used if more than one thread will
                // be using the HttpClient.
                ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

                // Client and connection manager share one params object, so the timeouts above
                // apply to both.
                client = new DefaultHttpClient(cm, params);
                // Attaching the store created in the constructor keeps cookies for as long as this
                // transport lives.
                client.setCookieStore(cookieStore);
                // Cookie handling goes through the "tellafen" spec. It must be registered before the
                // policy parameter names it, or requests fail to find the spec.
                client.getCookieSpecs().register("tellafen", cookieSpecFactory);
                client.getParams().setParameter("http.protocol.cookie-policy", "tellafen");
                // Sends all cookies in a single Cookie header instead of one header per cookie.
                client.getParams().setParameter("http.protocol.single-cookie-header", true);
                // Both interceptors receive this transport and are added to every request and
                // response the client handles.
                HttpRequestInterceptor preemtiveCookie = new RequestInterceptor(this);
                HttpResponseInterceptor attachCookie = new ResponseInterceptor(this);
                client.addRequestInterceptor(preemtiveCookie);
                client.addResponseInterceptor(attachCookie);

            } catch (KeyStoreException e) {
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
     * Blocks the calling thread through the request and the body read; returns null when the body
     * is blank, and otherwise throws one of the declared exceptions.
     */
    public final ResponseData get(String strUrl)
            throws ServerException, ServerCodeException, EnrollException, OnlineException {
        try {
            // If the client cannot be built this is null and execute fails with a
            // NullPointerException, which none of the catch blocks below handle.
            HttpClient httpclient = createHttpClient(null);
            HttpGet httpget = new HttpGet();
            httpget.setURI(new URI(strUrl));

            // DefaultHttpClient follows redirects and may retry before returning; the response
            // reaching checkResponse is the final one.
            HttpResponse response = httpclient.execute(httpget);
            checkResponse(httpget, response);

            // The body is read here, after checkResponse has accepted the status and the result
            // code.
            return parseResponseData(response);
        } catch (ClientProtocolException e) {
            throw new ServerException(e.getMessage());
        } catch (URISyntaxException e) {
            throw new ServerException(e.getMessage());
        } catch (NoRouteToHostException e) {
            throw new ServerException("连接不到网络，找不到路由主机");
        } catch (SocketTimeoutException e) {
            throw new ServerException("连接超时，请重试");
        } catch (HttpHostConnectException e) {
            throw new ServerException("无法连接服务器，请检测您的网络状态，并重新尝试");
        } catch (ConnectException e) {
            throw new ServerException("无法连接服务器，请检测您的网络状态，并重新尝试");
        } catch (ConnectionPoolTimeoutException e) {
            throw new ServerException("无法连接服务器，请检测您的网络状态，并重新尝试");
        } catch (ConnectTimeoutException e) {
            throw new ServerException("无法连接服务器，请检测您的网络状态，并重新尝试");
        } catch (ConnectionClosedException e) {
            throw new ServerException("无法连接服务器，请检测您的网络状态，并重新尝试");
        } catch (IOException e) {
            if (e.getMessage() == null) {
                throw new ServerException("出现网络错误");
            } else {
                throw new ServerException(e.getMessage());
            }
        } finally {
            // Runs on success and on failure, dropping pooled connections whose keep-alive has
            // expired.
            client.getConnectionManager().closeExpiredConnections();
        }
    }

    /**
     * Same flow as get, plus RetryFailedException, which is thrown when the client could not
     * resend the multipart body after a failure.
     */
    public final ResponseData post(String strUrl, MultipartEntity multipartEntity)
            throws ServerException, ServerCodeException, EnrollException, RetryFailedException,
            OnlineException {
        try {
            HttpClient httpclient = createHttpClient(null);
            HttpPost httppost = new HttpPost();

            // getContentLength may be -1 when the entity cannot compute its size in advance.
            Log.d("MultipartEntity", "" + multipartEntity.getContentLength());

            // Asks the server to close the connection after this response, so each upload uses a
            // fresh connection and none is kept for reuse.
            httppost.addHeader("Connection", "close");
            httppost.setURI(new URI(strUrl));
            httppost.setEntity(multipartEntity);
            HttpResponse response = httpclient.execute(httppost);
            checkResponse(httppost, response);
            return parseResponseData(response);
        } catch (ClientProtocolException e) {
            // When an automatic retry needs to resend a body that cannot be replayed,
            // DefaultHttpClient wraps NonRepeatableRequestException in a ClientProtocolException;
            // that case is told apart from other protocol errors here.
            Throwable cause = e.getCause();
            if (cause instanceof NonRepeatableRequestException) {
                throw new RetryFailedException();
            } else {
                throw new ServerException(e.getMessage());
            }
        } catch (URISyntaxException e) {
            throw new ServerException(e.getMessage());
        } catch (NoRouteToHostException e) {
            throw new ServerException("连接不到网络，找不到路由主机");
        } catch (SocketTimeoutException e) {
            throw new ServerException("连接超时，请重试");
        } catch (HttpHostConnectException e) {
            throw new ServerException("无法连接服务器，请检测您的网络状态，并重新尝试");
        } catch (ConnectException e) {
            throw new ServerException("无法连接服务器，请检测您的网络状态，并重新尝试");
        } catch (ConnectionPoolTimeoutException e) {
            throw new ServerException("无法连接服务器，请检测您的网络状态，并重新尝试");
        } catch (ConnectTimeoutException e) {
            throw new ServerException("无法连接服务器，请检测您的网络状态，并重新尝试");
        } catch (ConnectionClosedException e) {
            throw new ServerException("无法连接服务器，请检测您的网络状态，并重新尝试");
        } catch (IOException e) {
            if (e.getMessage() == null) {
                throw new ServerException("出现网络错误");
            } else {
                throw new ServerException(e.getMessage());
            }
        }
    }

    // Creates a wrapper for the retrieved content and request it to be decompressed.
    static final class GzipEntity extends HttpEntityWrapper {
        public GzipEntity(final HttpEntity wrapped) {
            super(wrapped);
        }

        /**
         * Each call wraps a new GZIPInputStream around the stream of the wrapped entity, which
         * reads the gzip header at once, so a body that is not gzip fails here with an
         * IOException.
         */
        @Override
        public final InputStream getContent() throws IOException, IllegalStateException {
            InputStream wrappedin = wrappedEntity.getContent();
            return new GZIPInputStream(wrappedin);
        }

        /**
         * -1 marks the length as unknown, because the decompressed size differs from the
         * compressed Content-Length.
         */
        @Override
        public final long getContentLength() {
            return -1;
        }
    }
}
