package com.bradeto.mapapi;

import static org.junit.Assert.assertNotNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bradeto.mapapi.data.Community;
import com.bradeto.mapapi.data.CommunityChangedListener;
import com.bradeto.mapapi.data.Drawing;
import com.bradeto.mapapi.data.DrawingLevel;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

import stubs.servers.IndoorMapServer;
import stubs.servers.StubServer;

/** Shared by the indoor map tests: the map server stand-in and a listener that queues what MapData tells. */
public class IndoorMapHelper implements CommunityChangedListener
{
	/** Runs the map server stand-in around a test class (its @ClassRule). */
	public static ExternalResource server()
	{
		return new ExternalResource()
		{
			private StubServer server;

			@Override
			protected void before() throws IOException
			{
				server = new IndoorMapServer().start(0);
				System.setProperty("snapp.indoor.url", server.url());
			}

			@Override
			protected void after()
			{
				server.stop();
			}
		};
	}

	/** A manager with the key the server knows, telling this listener. */
	public static BradetoManager manager(IndoorMapHelper events)
	{
		BradetoManager manager = new BradetoManager();
		manager.setRequestKey("YOUR_BRADETO_KEY");
		manager.getMapData().addCommunityChangedListener(events);
		return manager;
	}

	public static void tap(View view, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

	public void onCommunityChanged(Community community, Drawing drawing, DrawingLevel level, int flags)
	{
		events.add(new Object[] { drawing, level, flags });
	}

	public void onCommunityError(int errorCode, int cid, int levelId, int drawingId, int mapVersion)
	{
		events.add(new Object[] { errorCode });
	}

	/** The next call: {drawing, level, flags} or {errorCode}. */
	public Object[] next() throws InterruptedException
	{
		Object[] event = events.poll(30, TimeUnit.SECONDS);
		assertNotNull("MapData told nothing", event);
		return event;
	}
}
