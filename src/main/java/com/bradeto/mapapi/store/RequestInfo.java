package com.bradeto.mapapi.store;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * One request to the map server, run by DataStore: where to ask, how to read the reply, and whom
 * to tell. With doRamCache a reply is kept in memory under the request key and served again from
 * there.
 */
abstract class RequestInfo<T>
{
	final int cid;
	final String lang;
	final int version;
	final boolean doRamCache;

	RequestInfo(int cid, String lang, int version, boolean doExactVersion, boolean doPersistCache, boolean doRamCache)
	{
		// Nothing is kept on disk here: doPersistCache asks for a store this library has not got.
		// No request asks for doExactVersion, so no reply's version is checked.
		this.cid = cid;
		this.lang = lang;
		this.version = version;
		this.doRamCache = doRamCache;
	}

	abstract URI getRequestUri() throws RequestException;

	abstract T parseResponse(InputStream stream) throws RequestException;

	abstract int getResponseVersion(T data);

	abstract String getResponseLanguage(T data);

	abstract void onDataLoaded(T data);

	abstract void onDataError(int error);

	abstract String createRequestKey();

	abstract int getRequestType();

	String getStringFromInputStream(InputStream stream) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = stream.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
