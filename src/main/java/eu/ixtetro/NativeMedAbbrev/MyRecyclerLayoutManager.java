package eu.ixtetro.NativeMedAbbrev;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

import java.lang.ref.WeakReference;

/**
 * LinearLayoutManager that can defer scrollToPositionWithOffset until the view has a nonzero
 * height.
 */
public class MyRecyclerLayoutManager extends LinearLayoutManager
{
	Context activityContext;
	Context applicationContext;
	
	private ScrollWaitingThread scrollWaitingThread = null;	// this variable will help us in case the parent Activity
															// requires its RecyclerView to scroll,
															// but the position is not yet known
	public MyRecyclerLayoutManager(int orient, boolean rLayout, Context actContext)
	{
		super(actContext, orient, rLayout);
		activityContext = actContext;
		applicationContext = activityContext.getApplicationContext();
	}
	
	public MyRecyclerLayoutManager(Context actContext)
	{
		super(actContext);
		activityContext = actContext;
		applicationContext = activityContext.getApplicationContext();
	}
	
	public MyRecyclerLayoutManager(AttributeSet att, int dSAttr, int dSRes, Context actContext)
	{
		super(actContext, att, dSAttr, dSRes);
		activityContext = actContext;
		applicationContext = activityContext.getApplicationContext();
	}
	

	public ScrollWaitingThread getScrollWaitingThread()
	{
		return scrollWaitingThread;
	}

	/** If the position is requested by a thread, we can simply start that thread
	 * and set up all the variables needed. The thread begins to scroll as soon,
	 * as the view height is obtained (can be already done) .*/
	public void setPendingScroll(int indexToScroll, int offset)
	{
		// When the view is already laid out, the scroll happens right away. Otherwise a background
		// thread polls until there is a height.
		if(getHeight() > 0)
		{
			scrollToPositionWithOffset(indexToScroll, offset);
		}
		else
		{
			if(scrollWaitingThread == null)
			{
				scrollWaitingThread = new ScrollWaitingThread(indexToScroll, offset, getThisObject(), 0);
				new Thread(scrollWaitingThread).start();
			}
			else
			{
				// A running waiter is told to stop, and a fresh one is started. Only the latest
				// request is honoured, and an older stopped thread exits without scrolling.
				if(scrollWaitingThread.isThreadRunning())
				{
					scrollWaitingThread.stopThread();
					scrollWaitingThread = new ScrollWaitingThread(indexToScroll, offset, getThisObject(), 0);
					new Thread(scrollWaitingThread).start();
				}
				else
				{
					scrollWaitingThread = new ScrollWaitingThread(indexToScroll, offset, getThisObject(), 0);
					new Thread(scrollWaitingThread).start();
				}
			}
		}
	}

	/** If the position is requested by a thread, we can simply start that thread
	 * and set up all the variables needed. The thread begins to scroll as soon,
	 * as the view height is obtained (can be already done).
	 * @param startDelay defines how long (in milliseconds) the thread must wait before
	 * it checks for view height*/
	public void setPendingScroll(int indexToScroll, int offset, int startDelay)
	{
		if(scrollWaitingThread == null)
		{
			scrollWaitingThread = new ScrollWaitingThread(indexToScroll, offset, getThisObject(), startDelay);
			new Thread(scrollWaitingThread).start();
		}
		else
		{
			if(scrollWaitingThread.isThreadRunning())
			{
				scrollWaitingThread.stopThread();
				scrollWaitingThread = new ScrollWaitingThread(indexToScroll, offset, getThisObject(), startDelay);
				new Thread(scrollWaitingThread).start();
			}
			else
			{
				scrollWaitingThread = new ScrollWaitingThread(indexToScroll, offset, getThisObject(), startDelay);
				new Thread(scrollWaitingThread).start();
			}
		}
	}



	private MyRecyclerLayoutManager getThisObject()
	{
		return this;
	}




	// # helper classes ####################################################################################################################################


	public static class ScrollWaitingThread implements Runnable
	{
		private static final int SLEEP_PERIOD = 100;
		
		private volatile boolean isThreadRunning;
		/**
		 * This reference is static, so every waiting thread shares the manager passed in by the
		 * most recent constructor call.
		 */
		private static WeakReference<MyRecyclerLayoutManager> recyclerManager;

		int scrollTo;
		int offset;

		/** This is sleep period, the thread goes to sleep before waking up and checking view height. */
		int startDelay;

		/** This ensures the height of view to be available before calling scrollToPositionWithOffset.
		 * Unfortunately it is not bulletproof, so we call it in runnable on UI thread */
		public ScrollWaitingThread(int scrollTo, int offset, MyRecyclerLayoutManager manager, int delay)
		{
			super();
			this.scrollTo = scrollTo;
			this.offset = offset;
			startDelay = delay;
			recyclerManager = new WeakReference<>(manager);
		}
		
		@Override
		public void run()
		{
			// The running flag is set only once run starts. A stopThread call made before that
			// point is overwritten.
			isThreadRunning = true;

			final MyRecyclerLayoutManager recyclerLayoutManager = recyclerManager.get();
			if(recyclerLayoutManager != null)
			{
				if(startDelay > 0)
				{
					try	{	Thread.sleep(startDelay);	}
					catch (InterruptedException e) { e.printStackTrace(); }
				}
				
				
				while(
						// if it's interrupted from outside, we simply lose the pending position request
						isThreadRunning &&
						recyclerLayoutManager.getHeight() <= 0)
				{
					try {Thread.sleep(SLEEP_PERIOD);} catch (InterruptedException e) {e.printStackTrace();}
				}
				if(isThreadRunning)
				{
					((AppCompatActivity)recyclerLayoutManager.activityContext).runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							recyclerLayoutManager.scrollToPositionWithOffset(scrollTo, offset);
						}
					});
				}
				isThreadRunning = false;
			}
			else	isThreadRunning = false;
		}
		
		public void stopThread()
		{
			isThreadRunning = false;
		}
		
		public boolean isThreadRunning()
		{
			return isThreadRunning;
		}
	}
	
}
