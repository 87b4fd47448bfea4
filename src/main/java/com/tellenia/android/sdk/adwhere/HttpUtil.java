/*
 * Blocking HTTP helpers. Two POST methods put the parameters in the URL query string and return
 * the response body as a String, and the second also uploads a file as one multipart form part. A
 * third method downloads an image and decodes it into a Bitmap. Failures are mostly printed and
 * swallowed, so callers get the current result, usually "" or null, rather than an exception. Each
 * method ends by requesting garbage collection.
 */
package com.tellenia.android.sdk.adwhere;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

public class HttpUtil {
	/**
	 * Both timeouts are in milliseconds: 10 s to read and 12.5 s to connect.
	 */
	private static final int READ_TIMEOUT = 10000;
	private static final int CONNECT_TIMEOUT = 12500;

	/**
	 * Nothing is written to the output stream, so the request body is empty and all data travels
	 * in the query string. Of all failures, only UnknownHostException reaches the caller.
	 */
	public static String post(String url, String urlParameters) throws UnknownHostException {
		String ret = "";
		URL u = null;
		URLConnection uc = null;
		try {
			u = new URL(url+"?"+urlParameters);
			uc = u.openConnection();
			((HttpURLConnection)uc).setReadTimeout(READ_TIMEOUT);
			((HttpURLConnection)uc).setConnectTimeout(CONNECT_TIMEOUT);
			uc.setDoOutput(true);
			uc.setDoInput(true);
			((HttpURLConnection)uc).setRequestMethod("POST");
			// getInputStream sends the request and waits for the reply. Bytes are then copied one
			// at a time until read returns -1, which collects the whole body.
			BufferedInputStream buf = new BufferedInputStream(((HttpURLConnection)uc).getInputStream());
			try {
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				int ch;
				while ((ch = buf.read()) != -1) {
					bao.write(ch);
				}
				byte[] content = bao.toByteArray();
				// Decodes the body with the platform's default charset.
				ret = new String(content);
			} finally { 
				buf.close();
			}
		} catch(MalformedURLException e) {
			e.printStackTrace();
		} catch(UnknownHostException e) {
			throw e;
		} catch(IOException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		System.gc();
		return ret;
	}
	
	/**
	 * Sends "--*****" and a Content-Disposition header naming part profile_PIC, with the full
	 * photoPath as filename. Then come a blank line, the file bytes and "\r\n--*****--\r\n".
	 */
	public static String post(String url, String urlParameters, String photoPath) {
		String ret = "";
		URL u = null;
		URLConnection uc = null;
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary =  "*****";
		String partName = "profile_PIC";
		int maxBufferSize = 1*1024*1024; 
		int bufferSize;
		FileInputStream fileInputStream = null;
		
		try {
			// The file is opened before any connection, so a missing file fails without network
			// traffic.
			fileInputStream = new FileInputStream(new File(photoPath));
			u = new URL(url+"?"+urlParameters);
			uc = u.openConnection();
			((HttpURLConnection)uc).setReadTimeout(READ_TIMEOUT);
			((HttpURLConnection)uc).setConnectTimeout(CONNECT_TIMEOUT);
			uc.setDoOutput(true); 
			uc.setDoInput(true);
			uc.setUseCaches(false);
			((HttpURLConnection)uc).setRequestMethod("POST");
			((HttpURLConnection)uc).setRequestProperty("Connection", "Keep-Alive"); 
			((HttpURLConnection)uc).setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

			DataOutputStream dos = new DataOutputStream(uc.getOutputStream());
			dos.writeBytes(twoHyphens + boundary + lineEnd); 
			dos.writeBytes("Content-Disposition: form-data; name=\""+partName+"\";filename=\"" + photoPath +"\"" + lineEnd); 
			dos.writeBytes(lineEnd);

			// Each chunk is what the stream reports as available, capped at 1*1024*1024 =
			// 1,048,576 bytes. For example, a 3,000,000-byte file goes out as 1,048,576,
			// 1,048,576, then 902,848 bytes. The loop stops once a read yields no bytes.
			bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
			byte[] buffer = new byte[bufferSize]; 
			int bytesRead = fileInputStream.read(buffer, 0, bufferSize); 

			while (bytesRead > 0) {
				dos.write(buffer, 0, bytesRead);
				bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
				bytesRead = fileInputStream.read(buffer, 0, bufferSize); 
			}

			dos.writeBytes(lineEnd);
			// The closing delimiter is the boundary with two trailing hyphens.
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			dos.flush();

			BufferedInputStream buf = new BufferedInputStream(((HttpURLConnection)uc).getInputStream());
			try {
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				int ch;
				while ((ch = buf.read()) != -1) {
					bao.write(ch);
				}
				byte[] content = bao.toByteArray();
				ret = new String(content);
			} finally { 
				buf.close();
			}
		} catch(MalformedURLException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on every caught failure, so the file is closed either way.
			try {
				if (fileInputStream != null)
					fileInputStream.close();
			} catch(IOException ie) {}
		}
		
		System.gc();
		return ret;
	}
	
	/**
	 * decodeStream gives null when the data is not a decodable image. With doDownSize, the bitmap
	 * is scaled to exactly 64x64 without filtering, so the aspect ratio is not kept.
	 */
	public static Bitmap getPhoto(String photoUrl, boolean doDownSize) {
		URL u = null;
		URLConnection uc = null;
		BufferedInputStream buf = null;
		Bitmap img = null;
		InputStream is = null;
		
		try {
			u = new URL(photoUrl);
			uc = u.openConnection();
			((HttpURLConnection)uc).connect();
			is = ((HttpURLConnection)uc).getInputStream();
			buf = new BufferedInputStream(is);
			img = BitmapFactory.decodeStream(buf);
			
			if (doDownSize && img != null)
				img = Bitmap.createScaledBitmap(img, 64, 64, false);		//downsize image to save memory
			
		} catch(MalformedURLException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		} catch(Exception e) {
			// other failures are silently ignored
		} finally {
			// The two closes are tried separately, so a failure in the first does not skip the
			// second.
			try {
				if (is != null)
					is.close();
			} catch(IOException ie) {}
			
			try {
				if (buf != null)
					buf.close();
			} catch(IOException ie) {}
		}
		
		System.gc();
		return img;
	}
}
