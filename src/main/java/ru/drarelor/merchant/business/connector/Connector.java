/*
 * Posts requests to a server and maps the JSON replies into ResponseBase subclasses with the
 * shared JsonMapper. Each public execute overload pairs with a worker that does the transport: a
 * string body over HttpURLConnection, a multipart body from a key/value map, or a multipart body
 * holding a signature file plus a JSON command. The public overloads do not throw. A transport
 * failure sets result to the connection_timeout code with a localized message, and a mapping
 * failure sets result to server_parser_error with the raw reply. Each successful transport reports
 * its URL and elapsed milliseconds to Analytics.
 */
package ru.drarelor.merchant.business.connector;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.ga.Analytics;

public class Connector
{
	/**
	 * Both timeouts are in milliseconds, so 180000 allows three minutes to connect and three
	 * minutes for each read.
	 */
	private static final int connectionTimeout = 180000;
	private static final int readTimeout = 180000;

	public static <T extends ResponseBase> T execute(Context context, String url, String request, Class<T> responseClass) 
	{
		// Callers must pass an already form-encoded body, such as "a=1&b=2".
		return execute(context, url, request, responseClass, "application/x-www-form-urlencoded; charset=utf-8");
	}
	
	public static <T extends ResponseBase> T execute(Context context, String url, String request, Class<T> responseClass, String contentType) 
	{
		ResponseBase res = new ResponseBase(); 
		Logger.log(url + "; " + request);
		try
		{
			// The instance is created before the request so that a failed request still returns an
			// object of the caller's class carrying the error result.
			res = responseClass.newInstance();
			String serverResponse = execute(context, url,request, contentType);
			Logger.log(serverResponse);
			try
			{
				// If readValue throws, res keeps this fresh instance, and its result then holds
				// the parser error code and the raw reply.
				res = responseClass.newInstance();
				res = JsonMapper.getInstance().mapper.readValue(serverResponse, responseClass);
			}
			catch(Exception exception)
			{
				Logger.log(exception);
				res.result = new APIResult(APIResult.server_parser_error.code, serverResponse);
			}		
		}
		catch(Exception e)
		{
			Logger.log(e);
			// Any exception lands here, including an HTTP error status, for which getInputStream
			// throws, so all of them are reported with the connection_timeout code.
			res.result = new APIResult(APIResult.connection_timeout.code, context.getString(R.string.server_not_available_try_later));
		}
        return (T) res;
	}
	
	/**
	 * Returns the whole reply as one string and throws on any connect, write or read failure,
	 * leaving error mapping to the callers.
	 */
	protected static String execute(Context context, String urlStr, String request, String contentType) throws Exception
	{
		long startTime = System.currentTimeMillis();
		URL url = new URL(urlStr);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try
		{
	    conn.setConnectTimeout(connectionTimeout);
        conn.setReadTimeout(readTimeout);
	    conn.setRequestProperty("Content-Type", contentType);
	    // The length is counted in the platform default charset, the same one the
	    // OutputStreamWriter below uses, so it matches the bytes written; for example, "sum=10"
	    // gives 6.
	    conn.setRequestProperty("Content-Length", String.valueOf(request.getBytes().length));
		Logger.log("Content-Type: " + contentType);
	    conn.setDoOutput(true);
	    OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
	    writer.write(request);
	    writer.flush();
	    writer.close();
	    StringBuilder answer = new StringBuilder();
	    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
	    try
	    {
	        String line;
	        // readLine drops line breaks, so a reply spread over three lines comes back as one
	        // joined line.
	        while ((line = reader.readLine()) != null) {
	            answer.append(line);
	        }
	    }
	    finally
	    {
	    	reader.close();
	    }
	    long endTime = System.currentTimeMillis();
	    // This is reached only on success; an exception skips the timing report.
	    Analytics.getInstance(context).send("OPERATION " + urlStr + " (" + (endTime - startTime) + " ms)");
        return answer.toString();
		}
		finally
		{
			conn.disconnect();
		}
	}

	/**
	 * The transport step and the parse step are in separate try blocks, and a failed request
	 * returns at once without parsing.
	 */
	public static <T extends ResponseBase> T execute(Context context, String url, HashMap<String, Object> map, Class<T> responseClass)
	{
		Logger.log(url + "; " + map.toString());
		ResponseBase res = new ResponseBase();

		String serverResponse = null;
		try
		{
			res = responseClass.newInstance();
			serverResponse = execute(context, url, map);
		}
		catch (Exception e)
		{
			Logger.log(e);
			res.result = new APIResult(APIResult.connection_timeout.code, context.getString(R.string.server_not_available_try_later));
			return (T) res;
		}
		Logger.log(serverResponse);
		try
		{
			res = responseClass.newInstance();
			res = JsonMapper.getInstance().mapper.readValue(serverResponse, responseClass);
		}
		catch (Exception exception)
		{
			Logger.log(exception);
			res.result = new APIResult(APIResult.server_parser_error.code, serverResponse);
		}
		return (T) res;
	}

	/**
	 * byte[] values become file parts named "uploadedFile", null values are left out, and other
	 * values are sent as their toString() text in UTF-8. The parts follow the unspecified HashMap
	 * iteration order.
	 */
	private static String execute(Context context, String urlStr, HashMap<String, Object> map) throws Exception
	{
		long startTime = System.currentTimeMillis();

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost postRequest = new HttpPost(urlStr);

		MultipartEntity multipartContent = new MultipartEntity();

        for(Map.Entry<String, Object> stringObjectEntry : map.entrySet())
		{
			Object value = stringObjectEntry.getValue();

			if (value instanceof byte[])
			{
				InputStreamBody isb = new InputStreamBody(new ByteArrayInputStream((byte[]) value), "uploadedFile");
				multipartContent.addPart(stringObjectEntry.getKey(), isb);
			}
			else
			{
				if(value != null)
				{
					StringBody stringBody = new StringBody(value.toString(), Charset.forName("UTF-8"));
					multipartContent.addPart(stringObjectEntry.getKey(), stringBody);
				}
			}

		}

		postRequest.setEntity(multipartContent);

		HttpResponse res = httpClient.execute(postRequest);

		StringBuilder answer = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(res.getEntity().getContent(), "UTF-8"));
		try
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				answer.append(line);
			}
		}
		finally
		{
			reader.close();
			// Each call creates its own DefaultHttpClient, and shutting down its connection
			// manager here releases that client's connections.
			httpClient.getConnectionManager().shutdown();
		}
		long endTime = System.currentTimeMillis();
		Analytics.getInstance(context).send("OPERATION " + urlStr + " (" + (endTime - startTime) + " ms)");

		return answer.toString();
	}


	public static <T extends ResponseBase> T execute(Context context, String url, byte[] file, String jsonObject, Class<T> responseClass)
	{
		Logger.log(url + "; " + jsonObject);

		Logger.log("fileBase64: " + Base64.encodeToString(file, Base64.DEFAULT));

		String serverResponse = null;
		ResponseBase res = new ResponseBase();
		try
		{
			res = responseClass.newInstance();
			serverResponse = execute(context, url, file, jsonObject);
		}
		catch(Exception e)
		{
			Logger.log(e);
			res.result = new APIResult(APIResult.connection_timeout.code, context.getString(R.string.server_not_available_try_later));

			return (T) res;
		}
		Logger.log(serverResponse);
		try
		{
			res = responseClass.newInstance();
			res = JsonMapper.getInstance().mapper.readValue(serverResponse, responseClass);
		}
		catch(Exception exception)
		{
			Logger.log(exception);
			res.result = new APIResult(APIResult.server_parser_error.code, serverResponse);
		}
		return (T) res;
	}
	

	private static String execute(Context context, String urlStr, byte[] file, String jsonObject) throws Exception
	{
		long startTime = System.currentTimeMillis();

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost postRequest = new HttpPost(urlStr);

		MultipartEntity multipartContent = new MultipartEntity();

        // The file travels as Base64 text. Base64.DEFAULT inserts a line break every 76
        // characters, so the part holds several lines for larger files.
        multipartContent.addPart("Base64Sign", new StringBody(Base64.encodeToString(file, Base64.DEFAULT)));

		// Sent with content type application/json in UTF-8; the JSON text is also logged a second
		// time here.
		StringBody jsonBody = new StringBody(jsonObject, "application/json", Charset.forName("UTF-8"));
		Logger.log(jsonObject);
        // The JSON part is named "signPaymentCommand" and is added after the signature part.
        FormBodyPart JSONBodyPart = new FormBodyPart( "signPaymentCommand", jsonBody);
		multipartContent.addPart(JSONBodyPart);

		postRequest.setEntity(multipartContent);

		HttpResponse res = httpClient.execute(postRequest);

		StringBuilder answer = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(res.getEntity().getContent(), "UTF-8"));
		try
		{
			String line;
			while((line = reader.readLine()) != null)
			{
				answer.append(line);
			}
		}
		finally
		{
			reader.close();
			httpClient.getConnectionManager().shutdown();
		}
		long endTime = System.currentTimeMillis();
		Analytics.getInstance(context).send("OPERATION " + urlStr + " (" + (endTime - startTime) + " ms)");

		return answer.toString();
	}
}
