/*
 * Thin facade over `EasyWebService` that Unity calls to start HTTP POSTs and then poll them by
 * numeric id. `createPostWithUrl` must run first, because it lazily creates the service; every
 * other method dereferences it.
 */
package com.solsavo.curiosity;

public class AndroidWebService
{
	private EasyWebService m_webService = null;
	
	public AndroidWebService()
	{

	}
	
	/**
	 * Creates the service on the first post and reuses it afterwards; the returned id keys all the
	 * later calls.
	 */
	public int createPostWithUrl(String url, String contentType, byte[] postBytes)
	{
		if (m_webService == null)
		{
			m_webService = new EasyWebService();
		}
		
		return m_webService.createPostWithUrl(url, contentType, postBytes);		
	}
	
	/**
	 * Throws a `NullPointerException` if called before any post has been created.
	 */
	public int getPostErrorCode(int postId)
	{
		return m_webService.getPostErrorCode(postId);
	}
	
	public String getPostErrorString(int postId)
	{
		return m_webService.getPostErrorString(postId);
	}
	
	public int checkPostComplete(int postId)
	{
		return m_webService.checkPostComplete(postId);
	}
	
	public byte[] getPostResponseBytes(int postId)
	{
		return m_webService.getPostResponseBytes(postId);
	}
	
	public void destroyPost(int postId)
	{
		m_webService.destroyPost(postId);
	}
}
