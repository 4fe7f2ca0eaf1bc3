/*
 * Sends HTTP POST requests in the background from a Unity Android app and lets the caller poll for
 * results through integer handles. createPostWithUrl builds a request, reserves a slot in a
 * 256-entry table and starts the request there. The handle it returns feeds getPostErrorCode,
 * getPostErrorString, checkPostComplete and getPostResponseBytes, and destroyPost frees the slot.
 * Every request shares one connection manager, one parameter set and one context holding
 * credentials, all prepared by setup in the constructor.
 */
package com.solsavo.curiosity;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class EasyWebService
{
	
	private static final String TAG = "WebService";
	private ClientConnectionManager clientConnectionManager;
	private HttpParams params;
	private HttpContext context;
	private DefaultHttpClient client;
	/**
	 * Slots are indexed by the low 16 bits of a handle, and a null entry is free; only indexes 0
	 * to 255 are used.
	 */
	private postInstance [] m_postList = new postInstance [256];
	/**
	 * Generation counter stored in the high bits of each handle, so a handle to a freed and reused
	 * slot no longer matches; it starts at 1 and grows on every reservation, including ones that
	 * fail because the table is full.
	 */
	private int m_postListInc = 1;

	/**
	 * One request and its outcome; m_complete and m_response together give the state that the
	 * service methods poll.
	 */
	public class postInstance {
		public HttpPost m_post;
		public DefaultHttpClient m_client;
		public HttpContext m_context;
		public HttpResponse m_response;
		/**
		 * Volatile because onPostExecute writes it on the UI thread while another thread may poll
		 * it.
		 */
		public volatile boolean m_complete;
		/**
		 * Response body; it stays null if the request failed or reading the body threw, and is a
		 * zero-length array when the response has no entity.
		 */
		public byte [] m_data;
		public int m_inc;
		public AsyncHttpRequest m_async;
		/**
		 * Constructing an instance starts the request: the task is created and executed inside
		 * runOnUiThread, so the AsyncTask is started from the main thread, where its onPostExecute
		 * later marks completion.
		 */
		public postInstance(HttpPost post, HttpContext ctxt, DefaultHttpClient clt, int nInc) {
			m_post = post;
			m_client = clt;
			m_context = ctxt;
			m_response = null;
			m_complete = false;
			m_inc = nInc;
			final Activity activity = UnityPlayer.currentActivity;
		    activity.runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	m_async = new AsyncHttpRequest();
		        	m_async.execute(postInstance.this);
		        }});
		}
		public boolean Complete() { return m_complete; }
		/**
		 * Completion alone is not success: a request whose execute threw still finishes, but with
		 * m_response null.
		 */
		public boolean Success() { return m_complete && m_response != null; }
		
	    /**
	     * Inner class of postInstance, so m_response and m_data below are the enclosing instance's
	     * fields.
	     */
	    private class AsyncHttpRequest extends AsyncTask<postInstance, Integer, HttpResponse> {
	        @Override
	        protected HttpResponse doInBackground(postInstance... posts) {
	        	HttpResponse result = null;
	        	if (posts.length != 1)
	        		Log.i(TAG, "**POST post failed - exactly -one- instance should be provided, got " + posts.length);
	        	else {
	        		try {
	        			postInstance post = posts[0];
		                // Network I/O runs here on the background thread; an IOException jumps to
		                // the outer catch and leaves m_response null.
		                m_response = post.m_client.execute(post.m_post, post.m_context);
		                try {
		                	HttpEntity entity = m_response.getEntity();
		                	ByteArrayOutputStream bs = new ByteArrayOutputStream();
		                	// A response without an entity is read as an empty stream, which gives
		                	// a zero-length m_data rather than null.
		                	InputStream is = entity != null ? entity.getContent() : new ByteArrayInputStream(new byte[0]);
		                	while (true) {
		                		int nNextByte = is.read();
		                		if (nNextByte == -1)
		                			break;
		                		bs.write(nNextByte);
		                	}
		                	m_data = bs.toByteArray();
		                } catch (java.lang.ClassCastException e) {
		                	m_data = null;
		                	Log.i(TAG, "**POST post complete - data exception");
		                } catch (java.io.IOException e) {
		                	m_data = null;
		                	Log.i(TAG, "**POST post complete - io exception");
		                }
		                // Returned even if reading the body failed, so such a post still counts as
		                // a success, with null data.
		                result = m_response;
	        		} catch (IOException e) {
	                    Log.i(TAG, "**POST post failed");
	                }
	        	}
	            return result;
	        }
	        @Override
	        protected void onPostExecute(HttpResponse rsp) {
	            // Set whether or not the request succeeded; callers tell the two outcomes apart
	            // through Success.
	            m_complete = true;
	        }
	    }
	}
	
	public EasyWebService() {
		setup();
	}
		
	private void setup()
	{
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Plain HTTP uses port 80, and HTTPS on port 443 goes through EasySSLSocketFactory.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", new EasySSLSocketFactory(), 443));
		
		params = new BasicHttpParams();
		// Allows one connection in total and one per route, so concurrent posts wait for the
		// single pooled connection.
		params.setParameter("http.conn-manager.max-total", 1);
		params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(1));
		// Sends the body at once instead of waiting for a 100-continue reply.
		params.setParameter("http.protocol.expect-continue", false);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf8");
		
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();

	    // These credentials apply only to that host, on any port, and reach every post through the
	    // shared context set below.
	    credentialsProvider.setCredentials(
	            new AuthScope("service.example", AuthScope.ANY_PORT),
	            new UsernamePasswordCredentials("UserNameHere", "UserPasswordHere"));
		
		// A thread-safe manager is needed because each AsyncTask uses it from its own background
		// thread.
		clientConnectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
	
		context = new BasicHttpContext();
		context.setAttribute(ClientContext.CREDS_PROVIDER, credentialsProvider);
	}

	/**
	 * Builds a handle as (counter << 16) | slot from the first free slot; for example, counter 3
	 * and slot 5 give 196613, which GetInstance splits back into 5 and 3. Returns -1 when all 256
	 * slots are taken.
	 */
	private int FindPostInstance() {
		int inc = m_postListInc;
		m_postListInc++;
		for (int i = 0; i < 256; i++) {
			if (m_postList[i] == null) return (inc << 16) | i;
		}
		return -1;
	}
	private void SetInstance(int nPost, HttpPost p, HttpContext c, DefaultHttpClient client) {
		// A -1 handle means the table was full, so no instance is made and no request is sent.
		if (nPost != -1)
			m_postList[nPost & 0xffff] = new postInstance(p, c, client, nPost >> 16);
	}
	private postInstance GetInstance(int post) {
		if (post != -1) {
			int i = post & 0xffff;
			int inc = post >> 16;
			// Rejects a handle whose slot was freed or taken by a later post, since the stored
			// counter then differs.
			if (m_postList[i] != null && m_postList[i].m_inc == inc) 
				return m_postList[i];
		}
		return null;
	}
	private void ReleaseInstance(int post) {
		if (GetInstance(post) != null)
			m_postList[post & 0xffff] = null;
	}
	
	// create post object
	
	public int createPostWithUrl(String strUrl, String strContentType, byte [] postDataBuffer)
	{
		// Each post gets its own client, but all of them share the connection manager, params and
		// context.
		client = new DefaultHttpClient(clientConnectionManager, params);
		HttpPost p = new HttpPost(strUrl);
		
		ByteArrayEntity bytes = new ByteArrayEntity(postDataBuffer);
		
		p.setEntity(bytes);
		p.setHeader("Accept", "application/json");
		p.setHeader("Accept-Encoding", "");
		p.setHeader("Content-type",strContentType);
		p.setHeader("User-Agent", "StudioNetworkClient");
		
	    // The request actually starts inside SetInstance, when the postInstance is constructed.
	    int nPostInstance = FindPostInstance();
	    SetInstance(nPostInstance, p, context, client);
	    return nPostInstance;
	}
	
	public int getPostErrorCode(int post)
	{
	    // 0 means pending or succeeded, -1 means finished without a response, and -2 means the
	    // handle is unknown, released or was never created.
	    int result = 0;
	    postInstance p = GetInstance(post);
		if (p == null) result = -2;
		else if (p.Complete() && !(p.Success()))
			result = -1;
		return result;
	}

	public String getPostErrorString(int post)
	{
		String result = "";
		switch (getPostErrorCode(post)) {
		case -2: result = "HttpPost expired"; break;
		case -1: result = "HttpPost error"; break;
		}
		return result;
	}
	
	public int checkPostComplete(int post)
	{
		postInstance p = GetInstance(post);
		// Unknown or released handles report complete (1), so a polling loop ends; the error code
		// then tells them apart.
		return (p == null || p.Complete()) ? 1 : 0;
	}
	
	public byte [] getPostResponseBytes(int post)
	{
		byte [] result = null;
		postInstance p = GetInstance(post);
		// Stays null while the post is pending, after a failure, or when the body could not be
		// read.
		if (p != null && p.Success())
			result = p.m_data;
		return result;
	}
	
	public void destroyPost(int post)
	{
		// Only clears the table entry; a request still running is not stopped, and its result can
		// no longer be fetched.
		ReleaseInstance(post);
	}

}
