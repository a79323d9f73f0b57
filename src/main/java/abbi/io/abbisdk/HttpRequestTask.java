/*
 * Performs one HTTP call on a background thread and reports the outcome through a
 * ResponseCallback. doInBackground picks executeRaw or executeRequest by rawMode. Each opens an
 * HttpURLConnection, sets shared headers through applyHeaders, and sends either query parameters
 * or a JSON body wrapped under "data". Each returns the response text, or null while recording
 * error, errorJson and responseHeaders in fields. doInBackground then turns the text into a
 * JSONObject, with a Base64 fallback, and calls onResponse or onError. When redirectUrl is set,
 * the request goes there and the first address is kept in originUrl, which applyHeaders sends as a
 * header.
 */
package abbi.io.abbisdk;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import app.notifee.core.b$$ExternalSyntheticLambda3;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * Holds one request's inputs and, once run, its outcome. The execute methods overwrite url,
 * originUrl and the result fields, so a second run on the same instance starts from the first
 * run's state.
 */
@SuppressWarnings("resource")
public class HttpRequestTask extends AsyncTask<Void, Void, Void>
{
    /**
     * Target address. executeRaw, and executeRequest for any method code but 1, replace it with
     * redirectUrl when that is set.
     */
    public URL url;
    /**
     * When non-null, the connection is opened to this address instead of url.
     */
    public String redirectUrl;
    /**
     * Receives the address the request would have used before the redirect swap; applyHeaders
     * sends it as WM-Origin-Url.
     */
    public String originUrl;
    /**
     * For method code 1 in executeRequest, a JSONObject whose entries become query parameters; for
     * codes 2 and 3 it is sent under the "data" key.
     */
    public Object requestBody;
	public ResponseCallback callback;
	/**
	 * Method code given to getA; code 1 builds a query string, codes 2 and 3 write a body.
	 */
	public int httpMethod;
    public String authToken;
    /**
     * Selects executeRaw over executeRequest, and in doInBackground enables the "MFA" text
     * parsing.
     */
    public boolean rawMode;
    /**
     * Set by the execute methods on failure and handed to onError together with errorJson.
     */
    public Error error;
    public JSONObject errorJson;
    /**
     * Only executeRaw replaces this, on a 200 or 201 reply; otherwise the callback receives the
     * empty map.
     */
    public Map<String,List<String>> responseHeaders = new HashMap<>();

    /**
     * The nonBase argument is stored as rawMode; nothing touches the network until the task
     * executes.
     */
    public HttpRequestTask(URL url, String redirectUrl, Object requestBody, int httpMethod, boolean nonBase, String authToken, ResponseCallback callback) {
        errorJson = null;
        error  = null;
        this.requestBody = requestBody;
        this.httpMethod = httpMethod;
        this.callback = callback;
        this.rawMode = nonBase;
        this.url = url;
        this.redirectUrl = redirectUrl;
        this.authToken = authToken;

    }
	
	/**
	 * Runs on the AsyncTask worker thread, so both callback methods are invoked off the main
	 * thread.
	 */
	@Override
	public Void doInBackground(Void... values) 
	{
		String result = null;
		try{
            if (rawMode) {
                result = executeRaw();
            } else {
                result = executeRequest();

            }
        }
		catch(Exception e)
		{
            // An exception leaves result null, so the error path below runs with whatever error
            // fields were set before the throw.
            SynoTorLog.errorStage(2, "error when trying to inspect dt/rt apis: : %s", new Object[]{e.getMessage()});
		}

        if (result == null) {
            // error and errorJson here are exactly what the execute method recorded; either may be
            // null.
            this.callback.onError(errorJson, error);
        } else {
            try {

                JSONObject json;
                if (rawMode) {
                    // A raw reply containing "MFA" is not JSON and is split on "=": "MFA=abc"
                    // gives mfa "MFA" and b64 "abc". With no "=", split[1] throws, is logged, and
                    // json keeps only "mfa".
                    if (result.contains("MFA")) {
                        json= new JSONObject();
                        String[] split = result.split("=");
                        try {
                            json.put("mfa", split[0]);
                            json.put("b64", split[1]);
                        } catch (Exception e) {
                            SynoTorLog.debugStage(2, "parsing error. message: %s", new Object[]{e.getMessage()});
                        }
                    } else {
                        json = new JSONObject(result);
                    }
                } else {
                    json = new JSONObject(result);
                    SynoTorLog.debugStage(2, "Finished Request(" + b$$ExternalSyntheticLambda3.getA(httpMethod) + ") to " + url + " with JSON: " + json.toString(), new Object[0]);
                }


                callback.onResponse(json, responseHeaders);

            } catch (Exception e) {
                try {
                    // Fallback for text that is not JSON: the text is taken as Base64 of UTF-8
                    // JSON, decoded and parsed again.
                    SynoTorLog.debugStage(2, "Failed to parse json. Trying again while treating json as Base64 decoded.\nerror: %s.\noriginal result: %s", new Object[]{e.getMessage(), result});
                    byte[] decode = Base64.decode(result.getBytes(Charset.defaultCharset()), Base64.DEFAULT);
                    String newString = new String(decode, "UTF-8");
                    JSONObject json = new JSONObject(newString);
                    callback.onResponse(json, responseHeaders);
                } catch (Exception e1) {
                    // When both parses fail, the callback gets no error detail, only nulls.
                    callback.onError((JSONObject) null, (Error) null);
                }
            }
        }
		return null;
	}
	
	/**
	 * Returns the body text only for a 200 reply. Every other outcome returns null and usually
	 * sets error to the status code as a string.
	 */
	public final String executeRequest() 
	{	
		BufferedReader inStream = null;
		InputStream in = null;
		OutputStreamWriter streamWriter = null;
		HttpURLConnection conn = null;
		String result = null;
		try
		{
		    JSONObject json;
			// Method code 1 sends no body; the JSONObject entries are appended to the URL instead.
			if (httpMethod == 1)
            {
                StringBuilder stringBuilder = new StringBuilder();
                // For any other body, conn stays null, the connection block is skipped and null is
                // returned.
                if (requestBody != null && requestBody instanceof JSONObject)
                {
                    JSONObject tdata = (JSONObject)requestBody;
                    Iterator<String> keys = tdata.keys();
                    String key = null;
                    while (keys.hasNext())
                    {
                        String amp = (stringBuilder.length() != 0 || url.toString().contains("?")) ? "&" : "?";
                        stringBuilder.append(amp);
                        key = keys.next();
                        try {
                            String content = tdata.get(key).toString();
                            String valueEncode = URLEncoder.encode(content, "utf-8");
                            stringBuilder.append(key);
                            stringBuilder.append("=");
                            stringBuilder.append(valueEncode);
                            // A session_id parameter is followed by a crc parameter, computed by
                            // Checksum over the encoded value, a semicolon and the current millis;
                            // session_id "s1" at time 1000 gives the input "s1;1000".
                            if (key != null && key.equals("session_id")) {
                                stringBuilder.append("&");
                                String currentTimeString = valueEncode + ";" + System.currentTimeMillis();
                                stringBuilder.append("crc");
                                stringBuilder.append("=");
                                stringBuilder.append(Checksum.calculate(currentTimeString));
                            }
                        } catch (Exception e) {
                            SynoTorLog.errorStage(2, "error when trying to decode: %s\nkey: %s", new Object[]{e.getMessage(), key});
                        }
                    }
                    // URLEncoder writes spaces as "+"; the replacement below turns those and raw
                    // spaces into %20.
                    String finalHost = url.toString() + stringBuilder.toString();
                    SynoTorLog.debugStage(2, "HTTP " + b$$ExternalSyntheticLambda3.getA(httpMethod) + " : " + finalHost, new Object[0]);

                    // Quotes (categories=["goal"]) are not legal in a URI; a device's HTTP stack
                    // escapes them itself, a plain JVM's does not.
                    finalHost = finalHost.replaceAll(" ", "%20").replaceAll("\\+", "%20").replace("\"", "%22");
                    // The query string is built against the original url and kept in originUrl;
                    // the redirect address is used as given, without the parameters.
                    if (redirectUrl != null) {
                        originUrl = finalHost;
                        finalHost = redirectUrl;
                    }
                    URL newUrl = new URL(finalHost);
                    conn = (HttpURLConnection)newUrl.openConnection();
                }
		    }
		    else
		    {
                if (redirectUrl != null) {
                    originUrl = url.toString();
                    url = new URL(redirectUrl);
                }
			    conn = (HttpURLConnection) url.openConnection();
			    // Required before getOutputStream can be used to write the body for codes 2 and 3.
			    conn.setDoOutput(true);

		    }
            if (conn != null)
            {
                // Redirects are not followed, so 3xx replies reach the status checks below.
                conn.setInstanceFollowRedirects(false);
                conn.setDoInput(true);
                // Headers must be set before connect, because HttpURLConnection rejects
                // request-property changes once connected.
                applyHeaders(conn);
                if (!TextUtils.isEmpty(authToken))
                {
                    conn.setRequestProperty("auth", authToken);
                }
                // Setting Accept-Encoding by hand turns off the platform's automatic
                // decompression, so gzip is unwrapped manually further down.
                conn.setRequestProperty("Accept-Encoding", "gzip");
                conn.connect();
                // The body is always {"data": requestBody}; a body of {"a":1} is sent as
                // {"data":{"a":1}}.
                if (httpMethod == 2 || httpMethod == 3) {

                    streamWriter = new OutputStreamWriter(conn.getOutputStream(), Charset.defaultCharset());
                    json = new JSONObject();
                    json.put("data", requestBody);
                    String string = json.toString();
                    streamWriter.write(string);
                    streamWriter.flush();
                    streamWriter.close();
                    SynoTorLog.debugStage(2, "HTTP " + b$$ExternalSyntheticLambda3.getA(httpMethod) + " URL: " + url + " JSON: " + string, new Object[0]);
                }

                // A 403 on any URL not containing "whoAmI" broadcasts a token-expired event and
                // returns null with error "403", without reading the body.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN && !url.toString().contains("whoAmI")) {
                    //token expired need to do auto re-login

                    EventBroadcaster.instance.broadcastEvent("BUS_KEY_TOKEN_EXPIRED_WITH_RE_LOGIN", null);

                    error  = new Error(String.valueOf(conn.getResponseCode()));

                    return null;
                }
                String encoding = conn.getContentEncoding();
                // getInputStream throws for 4xx and 5xx replies, so those (other than 403) end in
                // the catch block below.
                InputStream webStream = conn.getInputStream();
                in = webStream;
                InputStream inputStream = in;

                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    in = new GZIPInputStream(webStream);
                    inputStream = in;
                }
                if (webStream != null) {
                    // A 204 counts as a failure: error becomes "204" and doInBackground calls
                    // onError.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT) {
                        SynoTorLog.debugStage(2, "run() http result returned without content.", new Object[0]);
                        error  = new Error(String.valueOf(conn.getResponseCode()));
                        in.close();
                        return null;
                    }
                    inStream = new BufferedReader(new InputStreamReader(inputStream, Charset.defaultCharset()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // Lines are joined without separators; this keeps JSON intact but drops line
                    // breaks.
                    while((line = inStream.readLine()) != null)
                    {
                        sb.append(line);
                    }

                    result = sb.toString();

                    in.close();
                    // Only 200 is success; 201 and other non-error codes go to the branch below.
                    if ((conn.getResponseCode() == HttpURLConnection.HTTP_OK)) {
                        return result;
                    } else {
                        result = null;
                        error  = new Error(String.valueOf(conn.getResponseCode()));
                        // A non-JSON error body throws here into the catch, with error already
                        // set; only a 301 keeps the parsed body as errorJson.
                        JSONObject theJ = new JSONObject(sb.toString());
                        SynoTorLog.error("run() http result didn't went well. result: %s. request stopped.", conn.getResponseCode());
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM) {
                            errorJson = theJ;
                        }
                        in.close();
                        return null;
                    }
                }
                // Reached only when getInputStream returned null.
                try
                {
                    if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                        InputStream wastream = conn.getInputStream();
                        if (wastream != null) {
                            wastream.close();
                        }
                    }
                }
                catch(Exception e) {
                    SynoTorLog.error(e.getMessage());
                }
                SynoTorLog.errorStage(2, "run() input stream became null. request stopped.", new Object[0]);
                error  = new Error(String.valueOf(conn.getResponseCode()));

            }
		}
		catch (Exception e)
		{
            SynoTorLog.logException(e);
            SynoTorLog.errorStage(2, "Failed to fetch request url '%s'.\njson: %s.\nerror: %s.", new Object[]{url, requestBody, e.getMessage()});
		    // Interrupted I/O replaces error with "thread interrupted"; other exceptions keep any
		    // error set earlier, or null.
		    if (e instanceof InterruptedIOException) {
                error  = new Error("thread interrupted");
            }
		}
		finally
		{
			// Each close sits in its own try so that one failure does not skip the rest.
			try
			{
				if(conn != null) {conn.disconnect();}
			}
			catch(Exception e) {}
			
			try
			{
				if(streamWriter != null) {streamWriter.close();}
			}
			catch(Exception e) {}
			
			try
			{
				if(inStream != null) {inStream.close();}
			}
			catch(Exception e) {}
			
			try
			{
				if(in != null) {in.close();}
			}
			catch(Exception e) {}
		}
		return result;
	}

    /**
     * Unlike executeRequest, no query string is built and no auth or gzip header is sent. 200 and
     * 201 count as success, the error stream is read otherwise, and the reply headers are kept.
     */
    public final String executeRaw()
    {
        BufferedReader inStream = null;
        InputStream in = null;
        OutputStreamWriter streamWriter = null;
        HttpURLConnection conn = null;
        String result = null;

        try
        {
            // The redirect swap happens before applyHeaders, so originUrl is already set when
            // WM-Origin-Url is added.
            if (redirectUrl != null) {
                originUrl = url.toString();
                url = new URL(redirectUrl);
            }
            if (httpMethod == 1)
            {
                // Method code 1 writes no body, so requestBody is ignored for it here.
                conn = (HttpURLConnection) new URL(url.toString()).openConnection();

            } else {
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
            }
            applyHeaders(conn);
            conn.setInstanceFollowRedirects(false);
            conn.setDoInput(true);
            conn.connect();

            if (httpMethod == 2 || httpMethod == 3) {

                 streamWriter = new OutputStreamWriter(conn.getOutputStream(), Charset.defaultCharset());
                JSONObject json = new JSONObject();
                json.put("data", requestBody);
                streamWriter.write(json.toString());
                streamWriter.flush();
                streamWriter.close();
                // A body with a non-empty "password" is logged by URL only.
                if (requestBody instanceof JSONObject && !TextUtils.isEmpty(((JSONObject) requestBody).optString("password"))) {
                    SynoTorLog.debugStage(2, "HTTP " + b$$ExternalSyntheticLambda3.getA(httpMethod) + " URL: " + url, new Object[0]);

                } else {
                    SynoTorLog.debugStage(2, "HTTP " + b$$ExternalSyntheticLambda3.getA(httpMethod) + " URL: " + url + " JSON: " + json, new Object[0]);
                }
            }

            // Reading getErrorStream for other codes avoids the exception getInputStream throws on
            // 4xx and 5xx, so error bodies reach errorJson.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK || conn.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                in = conn.getInputStream();
            } else {
                in = conn.getErrorStream();
            }

            InputStream webStream = in;

            if (webStream != null) {
                inStream = new BufferedReader(new InputStreamReader(webStream, Charset.defaultCharset()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = inStream.readLine()) != null) {
                    sb.append(line);
                }
                result = sb.toString();

                webStream.close();
                if ((conn.getResponseCode() == HttpURLConnection.HTTP_OK || conn.getResponseCode() == HttpURLConnection.HTTP_CREATED)) {
                    // Headers are captured only for a successful reply.
                    responseHeaders = conn.getHeaderFields();
                    return result;
                } else {
                    SynoTorLog.errorStage(2, "run() http result didn't went well. result: %s. request stopped.", new Object[]{conn.getResponseCode()});
                    JSONObject tJson = null;
                    try
                    {
                        tJson = new JSONObject(result);
                    }
                    catch (Exception e)
                    {
                        // A non-JSON error body still gives onError an empty object rather than
                        // null.
                        tJson = new JSONObject();
                    }
                    errorJson = tJson;
                    error  = new Error(String.valueOf(conn.getResponseCode()));
                    webStream.close();
                    return null;
                }

            } else {
                // getErrorStream can return null when the server sent no error body.
                SynoTorLog.errorStage(2, "run() input stream became null. request stopped.", new Object[0]);
                error  = new Error(String.valueOf(conn.getResponseCode()));
            }
        }
        catch (Exception e)
        {
            // keep credentials out of the log
            Object loggedBody = requestBody instanceof JSONObject && !TextUtils.isEmpty(((JSONObject) requestBody).optString("password")) ? null : requestBody;
            SynoTorLog.errorStage(2, "Failed to fetch request url '%s'.\njson: %s.\nerror: %s.", new Object[]{url, loggedBody, e.getMessage()});
            try {
                // On an exception errorJson becomes empty and error stays null unless it was set
                // earlier.
                errorJson = new JSONObject();
            } catch (Exception e1) {
                SynoTorLog.errorStage(2, e1.getMessage(), new Object[0]);
            }
        }
        finally
        {
            try
            {
                if(conn != null) {conn.disconnect();}
            }
            catch(Exception e) {}
            try
            {
                if(inStream != null) {inStream.close();}
            }
            catch(Exception e) {}
            try
            {
                if(streamWriter != null) {streamWriter.close();}
            }
            catch(Exception e) {}
            try
            {
                if(in != null) {in.close();}
            }
            catch(Exception e) {}
        }

        return result;
    }

    /**
     * Sets the shared headers, method and timeouts; the first step that throws skips the rest. An
     * unknown method from getA makes setRequestMethod throw, which leaves both timeouts unset.
     */
    public final void applyHeaders(HttpURLConnection conn) {
        try {
            if (!TextUtils.isEmpty(originUrl)) {
                conn.setRequestProperty("WM-Origin-Url",originUrl);
            }
            conn.setRequestProperty("X-ABBI-KEY", AuthCache.getEncodedCredentials());
            conn.setRequestProperty("OS", "Android");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            conn.setRequestMethod(b$$ExternalSyntheticLambda3.getA(httpMethod));
            // Connect and read each wait up to 30 seconds before a timeout exception reaches the
            // caller's catch.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
        } catch (Exception e) {
            SynoTorLog.errorStage(2, "failed to add header " + e.getMessage(), new Object[0]);
        }

    }


}
