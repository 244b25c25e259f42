package eu.ixtetro.NativeMedAbbrev;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;

import eu.ixtetro.Animations.IChildAttach;
import eu.ixtetro.Animations.OnItemSwipedListener;
import eu.ixtetro.ListItem.AddPairItem;
import eu.ixtetro.ListItem.AskCommunityItem;
import eu.ixtetro.NativeMedAbbrevLib.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * RecyclerView that lets some rows be dragged sideways and swiped off the screen. It drives click,
 * scroll and swipe itself from raw touch coordinates instead of relying on the default gesture
 * handling.
 */
public class MyRecycler extends RecyclerView
{
	public static final int SWIPED_LEFT = 1;
	public static final int SWIPED_RIGHT = 2;
	
	/**
	 * For example, on a 1080 px wide screen, 0.08 gives a threshold of about 86 px of horizontal
	 * travel before a row starts moving.
	 */
	public static final float SWIPE_START_THRESHOLD_FACTOR = 0.08f;	// determines how far the finger must be moved to decide, that we are going to perform swipe action
	
	public static final long SHORT_CLICK_DURATION = 200;	// duration of the click, which is interpreted as short
	
	OnItemSwipedListener swipedListener;
	
	private IChildAttach childAttachObserver = null;
	
	boolean allActionsDisabled = false;
	
	int adapterIndexOfActionDownItem = -1;
	
	float actionDown_X = -1;
	float actionDown_Y = -1;
	boolean pointerScreenContact = false;
	boolean itemBeingMoved = false;		// the item is being carried by swipe move
	boolean canStartItemMovement = false;	// this variable prevents the item movement, when scrolling may be needed earlier than movement
	float lastActionMoveX = -1;
	float lastActionMoveY = -1;
	float offsetFromAnimationCancel = 0;	//This variable is for storing last TranslationX value
											//from animation. It is because when user press the item, that is
											//being animated (to swiped away or go back),
											//if this variable is 0, animation will cancel and sprung row back
											//to its original position
	
	float clickStartX;		// used to track the click position and duration
	float clickStartY;
	long clickStart;
	
	float swipeStartThreshold;	// how far the finger must be moved, from its start position,
								// to interpret that as request to move the item itself
								// this value is the proportion of sreen width
	
	boolean stopScrolling = false;	// for preventing the scrolling, when the item is moved
	
	List<ItemAnimation> animationsList = new ArrayList<>();
	
	String connectionErrorText = null;

	public MyRecycler(Context context)
	{
		super(context);
		connectionErrorText = context.getResources().getString(R.string.askingDatabaseConnectionProblem);
	}

	public MyRecycler(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		connectionErrorText = context.getResources().getString(R.string.askingDatabaseConnectionProblem);
	}

	public MyRecycler(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		connectionErrorText = context.getResources().getString(R.string.askingDatabaseConnectionProblem);
	}

	public void setOnItemSwipedListener(OnItemSwipedListener lis)
	{
		swipedListener = lis;
	}
	public void clearOnItemSwipedListener()
	{
		swipedListener = null;
	}
	

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Every event is intercepted, so child views never receive touches directly. Taps reach
		// them only through callOnClick in ACTION_UP.
		if(!allActionsDisabled && !stopScrolling)
			super.onInterceptTouchEvent(ev);	// skipped while an item is being moved or all actions are disabled
		// Returning true unconditionally is what routes every gesture into onTouchEvent below.
		return true;
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		boolean callSuperTouchEvent;
		
		if(!allActionsDisabled)
		{
			View touchedView;
			switch(ev.getActionMasked())
			{
			case MotionEvent.ACTION_DOWN:
				//first check if the item can be swipe
				
				clickStartX = ev.getRawX();
				clickStartY = ev.getRawY();
				clickStart = Calendar.getInstance().getTimeInMillis();
				
				// The threshold is recomputed on each press, so it follows the current screen
				// width after a rotation.
				swipeStartThreshold = BaseBrowserActivity.getScreenWidth() * SWIPE_START_THRESHOLD_FACTOR;
				
				touchedView = findChildViewUnder(ev.getX(), ev.getY());
				boolean isItemSwipeable = false;
				
				if(touchedView != null)
				{
					// if the touched item can be swipe, we'll set actionDown_X to non-sentinel value,
					// so all the further actions for such item will be noticed
					adapterIndexOfActionDownItem = getChildAdapterPosition(touchedView);
					
					if(adapterIndexOfActionDownItem >= 0)
					{
						// The shown list is read under its guard. The adapter position found above
						// indexes into getAbbrevsList(1), so both must refer to the same list.
						synchronized(GlobalAbbrevsList.getInstance().ShownListGuard)
						{
							if(GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(adapterIndexOfActionDownItem) instanceof AddPairItem &&
							   ((AddPairItem)GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(adapterIndexOfActionDownItem)).addOwnExplanationSearchContent != null)
								isItemSwipeable = true;
							else if(GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(adapterIndexOfActionDownItem) instanceof AskCommunityItem)
							{
								// An ask-community row can be swiped only when it has search
								// content and its credits text is not the connection error
								// message.
								if(((AskCommunityItem)GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(adapterIndexOfActionDownItem)).abbrevsListAskSearchContent != null)
								{
									if(((AskCommunityItem)GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(adapterIndexOfActionDownItem)).abbrevsListAskCredits != null &&
									   ((AskCommunityItem)GlobalAbbrevsList.getInstance().getAbbrevsList(1).get(adapterIndexOfActionDownItem)).abbrevsListAskCredits.equals(connectionErrorText))
										isItemSwipeable = false;
									else
										isItemSwipeable = true;
								}
							}
						}
					}
				}
				
				// Only swipeable rows get real actionDown coordinates. For any other row they stay
				// at -1, and the index is reset to -1 so later MOVE events never match it.
				if(isItemSwipeable)
				{
					actionDown_X = ev.getRawX();
					actionDown_Y = ev.getRawY();
					canStartItemMovement = true;
					
					// check, whether the touched item is currently being animated
					ItemAnimation itemAnimation = null;
					for(ItemAnimation anim : animationsList)
					{
						if(anim.getAnimatedView() == touchedView)
						{
							itemAnimation = anim;
							break;
						}
					}
					
					if(itemAnimation != null)
					{
						// Pressing a row while it springs back stops that animation. The drag then
						// resumes from the row's current offset instead of jumping back to zero.
						if(itemAnimation.getAnimationType() == ItemAnimation.GO_BACK)
						{
							itemAnimation.getGoBackAnimator().cancel();
							// Clears the disabled flag that a swipe-away sets, so touches work
							// again for this row.
							setAllActionsDisabled(false);
							itemBeingMoved = true;	// continue moving the item from its animated position
							
							View v = (View) itemAnimation.getGoBackAnimator().getTarget();	// if user press the animated view, we will save the position from animation,
																							// and move the view from animation position
							if(v != null)
							{
								float animatedValue = (Float) itemAnimation.getGoBackAnimator().getAnimatedValue();
								v.setTranslationX(animatedValue);
								offsetFromAnimationCancel = animatedValue;
							}
						}
						else if(itemAnimation.getAnimationType() == ItemAnimation.SWIPE_AWAY)
							canStartItemMovement = false;
					}
				}
				else
					adapterIndexOfActionDownItem = -1;
				
				
				pointerScreenContact = true;
				// When the row is not swipeable these copy -1, so the first MOVE scroll delta is
				// taken from -1.
				lastActionMoveX = actionDown_X;
				lastActionMoveY = actionDown_Y;
				break;
	
			case MotionEvent.ACTION_UP:
				// A short tap means under 20 px of movement in each axis, shorter than
				// SHORT_CLICK_DURATION, and the list not scrolling. 0 is RecyclerView's idle
				// scroll state.
				if(Math.abs(ev.getRawX() - clickStartX) < 20 &&
						Math.abs(ev.getRawY() - clickStartY) < 20 &&
						Calendar.getInstance().getTimeInMillis() - clickStart < SHORT_CLICK_DURATION &&
						getScrollState() == 0)
				{
					View localView = findChildViewUnder(ev.getX(), ev.getY());
					if(localView != null)
						localView.callOnClick();
				}
				clickStart = 0;
				clickStartX = 0;
				clickStartY = 0;
				
				
				float localX = ev.getRawX();
				float localY = ev.getRawY();
				if(itemBeingMoved)
				{
					// Position -1 or a holder that has been recycled makes
					// findViewHolderForAdapterPosition return null, and v then stays null.
					RecyclerView.ViewHolder downHolder = findViewHolderForAdapterPosition(adapterIndexOfActionDownItem);
					View v = downHolder != null ? downHolder.itemView : null;
					
					// check if the finger was moved enough to decide, whether to rollback the line to the start position or swipe it away (how far?)
					if(v != null)
					{
						// Dragging more than half the screen width left or right dismisses the
						// row. For example, at 1080 px a drag of -541 px swipes left and -540 px
						// springs back.
						if((int)(localX - actionDown_X) < -(BaseBrowserActivity.getScreenWidth() / 2))
						{
							// get the view and set animation
							ItemAnimation itemAnimation = new ItemAnimation(this, v, ItemAnimation.SWIPE_AWAY);
							
							//get origin view coordinates and finish point, than create and run animation
							itemAnimation.setSwipeAwayAnimator(ObjectAnimator.ofFloat(v, "translationX", localX - actionDown_X + offsetFromAnimationCancel, -(BaseBrowserActivity.getScreenWidth()+50)));
							itemAnimation.getSwipeAwayAnimator().setDuration(300);
							itemAnimation.getSwipeAwayAnimator().setInterpolator(new AccelerateInterpolator());
							itemAnimation.setSwipeDirection(SWIPED_LEFT);
							itemAnimation.getSwipeAwayAnimator().addListener(itemAnimation.listener);
							
							animationsList.add(itemAnimation);
							itemAnimation.getSwipeAwayAnimator().start();
							
							// All touch handling stays off until a later press on a row that is
							// springing back clears the flag. The swipe-away end callback does not
							// clear it.
							setAllActionsDisabled(true);
						}
						else if((int)(localX - actionDown_X) > BaseBrowserActivity.getScreenWidth() / 2)
						{
							ItemAnimation itemAnimation = new ItemAnimation(this, v, ItemAnimation.SWIPE_AWAY);
							
							//get origin view coordinates and finish point, than create and run animation
							itemAnimation.setSwipeAwayAnimator(ObjectAnimator.ofFloat(v, "translationX", localX - actionDown_X + offsetFromAnimationCancel, BaseBrowserActivity.getScreenWidth() + 50));
							itemAnimation.getSwipeAwayAnimator().setDuration(300);
							itemAnimation.getSwipeAwayAnimator().setInterpolator(new AccelerateInterpolator());
							itemAnimation.setSwipeDirection(SWIPED_RIGHT);
							itemAnimation.getSwipeAwayAnimator().addListener(itemAnimation.listener);
							
							animationsList.add(itemAnimation);
							itemAnimation.getSwipeAwayAnimator().start();
							
							setAllActionsDisabled(true);
						}
						else
						{
							ItemAnimation itemAnimation = new ItemAnimation(this, v, ItemAnimation.GO_BACK);
							
							//get origin view coordinates and finish point, than create and run animation
							itemAnimation.setGoBackAnimator(ObjectAnimator.ofFloat(v, "translationX", localX - actionDown_X + offsetFromAnimationCancel, 0));
							itemAnimation.getGoBackAnimator().setDuration(800);
							itemAnimation.getGoBackAnimator().setInterpolator(new AccelerateInterpolator());
							itemAnimation.getGoBackAnimator().addListener(itemAnimation.listener);
							
							animationsList.add(itemAnimation);
							itemAnimation.getGoBackAnimator().start();
						}
					}
				}
				
				// Every piece of gesture state is reset to its sentinel value, so the next press
				// starts clean.
				stopScrolling = false;
				adapterIndexOfActionDownItem = -1;
				actionDown_X = -1;
				actionDown_Y = -1;
				canStartItemMovement = true;
				pointerScreenContact = false;
				lastActionMoveX = -1;
				lastActionMoveY = -1;
				itemBeingMoved = false;
				offsetFromAnimationCancel = 0;
				break;
	
			case MotionEvent.ACTION_CANCEL:
				localX = ev.getRawX();
				localY = ev.getRawY();
				if(itemBeingMoved)
				{
					RecyclerView.ViewHolder downHolder = findViewHolderForAdapterPosition(adapterIndexOfActionDownItem);
					View v = downHolder != null ? downHolder.itemView : null;
					if(v != null)
					{
						ItemAnimation itemAnimation = new ItemAnimation(this, v, ItemAnimation.GO_BACK);
						
						//get origin view coordinates and finish point, than create and run animation
						itemAnimation.setGoBackAnimator(ObjectAnimator.ofFloat(v, "translationX", localX - actionDown_X, 0));
						itemAnimation.getGoBackAnimator().setDuration(800);
						itemAnimation.getGoBackAnimator().setInterpolator(new LinearInterpolator());
						itemAnimation.getGoBackAnimator().addListener(itemAnimation.listener);
						
						animationsList.add(itemAnimation);
						itemAnimation.getGoBackAnimator().start();
					}
				}
				stopScrolling = false;
				adapterIndexOfActionDownItem = -1;
				actionDown_X = -1;
				actionDown_Y = -1;
				canStartItemMovement = true;
				pointerScreenContact = false;
				lastActionMoveX = -1;
				lastActionMoveY = -1;
				itemBeingMoved = false;
				offsetFromAnimationCancel = 0;
				break;
	
			case MotionEvent.ACTION_MOVE:
				localX = ev.getRawX();
				localY = ev.getRawY();
				
				touchedView = findChildViewUnder(ev.getX(), ev.getY());
				int currentItemIndex = -1;
				if(touchedView != null)
				{
					currentItemIndex = getChildAdapterPosition(touchedView);
				}
				
				if(!itemBeingMoved)
				{
					// A move over a different row, or over no row at all, cancels any chance of
					// starting a drag for the rest of this gesture.
					if(currentItemIndex >= 0 &&
						 	// the interesting action must come from the same item, which was put on ACTION_DOWN
							currentItemIndex == adapterIndexOfActionDownItem &&
							// the movement can be started, only if there was no later action
							canStartItemMovement)
					{
						// check, whether the item was dragged enough to render it's movement
						if(Math.abs(localX - actionDown_X) > swipeStartThreshold)
						{
							itemBeingMoved = true;
							
							// Once set, the event is no longer passed to RecyclerView, so the list
							// does not scroll while the row is carried.
							stopScrolling = true;	// we know, we have to stop scrolling in this particular case,
													// so we set up the variable at start of the event, than don't check it in if-else block later
							
							touchedView.setTranslationX(localX - actionDown_X);
						}
					}
					else
					{
						canStartItemMovement = false;
					}
				}
				else
				{
					stopScrolling = true;	// same like above, we don't have to check if the item is moved around every time,
											// but the set to 'true' value is dorect and crucial
					
					// first check, whether the ViewHolder, which should be at this moment at the actionDown_X position, still exists
					// (For example, user can be moving the item up and down, so if we set scroll to restore the previous positions,
					// the item, that was at actionDownPosition, can be invalid when reaching the home position)
					RecyclerView.ViewHolder vh = findViewHolderForAdapterPosition(adapterIndexOfActionDownItem);
					// The dragged row can scroll out of view and be recycled, so its holder may be
					// missing.
					if(vh != null) if(vh.itemView != null)
						vh.itemView.setTranslationX(localX - actionDown_X + offsetFromAnimationCancel);
				}
				
				if(stopScrolling && currentItemIndex >= 0 &&
						currentItemIndex == adapterIndexOfActionDownItem)
				{
					// This applies the finger's vertical delta as a manual scroll while the
					// default scrolling is suppressed. The distance is negated from the finger
					// movement.
					scrollBy(0, -(int)(localY - lastActionMoveY));
				}
				
				lastActionMoveX = localX;
				lastActionMoveY = localY;
				break;
			}
			
			//if the user moved the item, he doesn't want to perform scroll action,
			//so we set the callSuperTouchEvent variable to false and do not perform the
			//super().onTouchEvent() call with event correction
			//(that is why we cannot use only super().onTouchEvent(ev) call,
			//and that is why the callSuperTouchEvent variable exists)
			callSuperTouchEvent = !stopScrolling;
			
			if(callSuperTouchEvent)	return super.onTouchEvent(ev);
			else	return false;
		}
		
		// Reached only while actions are disabled. The event is consumed and nothing else happens.
		return true;
	}

	@Override
	public void onChildAttachedToWindow(View child)
	{
		if(childAttachObserver != null)
			childAttachObserver.onChildAttachedToWindow(child);
		
		super.onChildAttachedToWindow(child);
	}
	
	@Override
	public void onChildDetachedFromWindow(View child)
	{
		// A recycled view is reset to full alpha and zero vertical offset before reuse. Horizontal
		// translation is left unchanged here.
		child.setAlpha(1);
		child.setTranslationY(0);
		super.onChildDetachedFromWindow(child);
	}
	
	public void setAllActionsDisabled(boolean op)
	{
		allActionsDisabled = op;
	}

	public void setChildAttachObserver(IChildAttach obs)
	{
		childAttachObserver = obs;
	}

	public void releaseChildAttachObserver()
	{
		childAttachObserver = null;
	}

	/**
	 * Tracks one running spring-back or swipe-away animation. It holds weak references so a
	 * pending animation does not keep the list or the row alive.
	 */
	private static class ItemAnimation
	{
		private final WeakReference<MyRecycler> outerClass;
		private final WeakReference<View> animatedView;
		
		public static final int GO_BACK = 1;
		public static final int SWIPE_AWAY = 2;
		
		int animationType;
		int adapterPosition;
		int swipeDirection;
		
		ObjectAnimator goBackAnimator = null;
		ObjectAnimator swipeAwayAnimator = null;

		Animator.AnimatorListener listener;

		public ItemAnimation(MyRecycler rec, View view, int type)
		{
			outerClass = new WeakReference<>(rec);
			animatedView = new WeakReference<>(view);
			animationType = type;
			
			listener = new Animator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
				}
				
				@Override
				public void onAnimationRepeat(Animator animation)
				{
				}
				
				@Override
				public void onAnimationEnd(Animator animation)
				{
					MyRecycler myRecycler = outerClass.get();
					View animView = animatedView.get();
					if (myRecycler != null && animView != null) {
						// The finished animation removes itself from the list, so a later press no
						// longer finds it as in progress.
						myRecycler.animationsList.remove(getThisObject());

						//if this is swipe away animation, we have to tell the listener
						//about this action
						if (animationType == SWIPE_AWAY) {
							if (swipeDirection == SWIPED_LEFT) {
								// This assumes a swipe listener has been set. It reports the
								// holder that contains the animated view, looked up at the time
								// the animation ends.
								myRecycler.swipedListener.onSwiped(myRecycler.findContainingViewHolder(animView), SWIPED_LEFT);
							} else if (swipeDirection == SWIPED_RIGHT) {
								myRecycler.swipedListener.onSwiped(myRecycler.findContainingViewHolder(animView), SWIPED_RIGHT);
							}
						}
					}
				}
				
				@Override
				public void onAnimationCancel(Animator animation)
				{
				}
			};
		}
		
		public View getAnimatedView()
		{
			return animatedView.get();
		}

		public int getAnimationType()
		{
			return animationType;
		}

		public void setGoBackAnimator(ObjectAnimator goBackAnimator)
		{
			this.goBackAnimator = goBackAnimator;
		}

		public void setSwipeAwayAnimator(ObjectAnimator swipeAwayAnimator)
		{
			this.swipeAwayAnimator = swipeAwayAnimator;
		}

		public ObjectAnimator getGoBackAnimator()
		{
			return goBackAnimator;
		}
		
		public ObjectAnimator getSwipeAwayAnimator()
		{
			return swipeAwayAnimator;
		}
		
		private ItemAnimation getThisObject()
		{
			return this;
		}
		
		public void setSwipeDirection(int swipeDirection)
		{
			this.swipeDirection = swipeDirection;
		}

		/** Stores the adapter position of the animated item. */
		public void setAdapterPosition(int adapterPosition)
		{
			this.adapterPosition = adapterPosition;
		}

	}
}
