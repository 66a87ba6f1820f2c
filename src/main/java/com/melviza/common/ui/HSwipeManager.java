/*
 * Drags a view horizontally with the finger and, after release, animates it until it rests at
 * offset 0 or at the full swipe distance, passing each offset to a User. A touch listener
 * installed on the view decides once per gesture whether motion is horizontal or vertical, moves
 * the offset and collects velocity samples. On release it starts a 20 ms Timer whose ticks pull
 * the offset toward the nearer end, bounce it off either end and finally snap it. Ticks run on a
 * timer thread, so they hand offsets to the Handler's thread, and syncObj decides which timer is
 * still current.
 */
package com.melviza.common.ui;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.melviza.common.DBG;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Built only through the static factories; enabled starts false, so no touch is handled until
 * setEnabled(true) is called.
 */
public class HSwipeManager {
	// User is an object that will receive information from this controller.
	private User user;

	public interface User {
		/**
		 * The offset is signed: it runs from 0 toward getFSD(), which is negative in right-to-left
		 * mode.
		 */
		public void applyOffset(float offset);

		/**
		 * Called once, after an animation snaps to the full distance.
		 */
		public void performTransition();

		/**
		 * Called only when a touch starts with the view at rest; y is the touch position truncated
		 * to an int.
		 */
		public void startClick(int y);

		public void enactClick();

		public void cancelClick();
	}

	/**
	 * Guards hOffsetTimer, which the touch thread cancels or replaces while timer ticks check
	 * whether their own timer is still the current one.
	 */
	private Object syncObj = new Object();

	// Did the last swipe initiate a scroll movement?
	private boolean hScroll, vScroll, heavyDamping;
	private boolean enabled;

	// Is a touch currently in progress?
	private boolean down = false;

	// The interesting view - the horizontally-moving one.
	private View swipeView;
	private View embeddedScrollView;
	private View.OnTouchListener embeddedListener;

	// The prevailing motion is right-to-left?
	private boolean rightToLeft;

	// A "phantom" motion makes it appear as if started in a particular
	// direction, without the direction actually being determined by a swipe.
	private boolean phantomSwipe;

	// Swipes never start a horizontal scroll.
	private boolean noSwipe;

	// The swiped view itself stays put, so the current offset is not added
	// back to touch positions.
	private boolean viewDoesntMove;

	private boolean bounceEnabled = true;

	private float touchX = 0.0f;
	private float touchY = 0.0f;
	/**
	 * When nonzero, getFSD uses it as given, so it is not negated for right-to-left.
	 */
	private float userFSD = 0.0f;

	public void setFSD(float fsd) {
		userFSD = fsd;
	}

	// Consume every touch event, not only those during a swipe.
	private boolean catchAll;

	// How far the view has moved.
	private float hOffset, hVelocity;

	// Because animation is via a timer thread, it must not interfere with the
	// UI thread.
	// Offsets are handed to the UI thread through hOffsetHandler.
	private Timer hOffsetTimer;
	/**
	 * A message with what 1 marks the tick that snapped to the full distance.
	 */
	private Handler hOffsetHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			user.applyOffset(hOffset);
			if (msg.what != 0)
				user.performTransition();
		}
	};

	/**
	 * Example: a view 480 wide in right-to-left mode gives -480; the width is kept once measured
	 * nonzero, so a later resize is not picked up.
	 */
	public float getFSD() {
		if (userFSD != 0) {
			screenWidth = userFSD;
		} else if (screenWidth == 0) {
			screenWidth = swipeView.getWidth();
			if (rightToLeft) {
				screenWidth = -screenWidth;
			}
		}
		return screenWidth;
	}

	/**
	 * Signed full swipe distance; stays 0 until a nonzero width is measured.
	 */
	private float screenWidth;

	/**
	 * Velocity is in pixels per 20 ms tick, the timer period.
	 */
	private void flingWithVelocity(final float v) {
		hVelocity = v;
		final Timer timer = new Timer();
		synchronized (syncObj) {
			// A fling still running is replaced by this one.
			if (hOffsetTimer != null)
				hOffsetTimer.cancel();
			hOffsetTimer = timer;
		}
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				boolean transition = false;
				boolean settled = false;
				// Phantom swipes speed up steadily toward the far end. Otherwise the pull is
				// toward the nearer end: with a width of 400, an offset of 150 gains -3 per tick
				// and 250 gains +3. The same comparison holds for negative widths.
				if (phantomSwipe) {
					if (screenWidth < 0)
						hVelocity -= 2;
					else
						hVelocity += 2;
				} else if (hOffset < screenWidth / 2) {
					hVelocity -= 3;
				} else {
					hVelocity += 3;
				}
				float tmp = hOffset + hVelocity;

				boolean bounce = false;
				if (rightToLeft) {
					if (tmp >= 0 || tmp < screenWidth) {
						bounce = true;
						if (tmp >= 0)
							tmp = -tmp;
						else
							tmp = 2 * screenWidth - tmp;
					}
				} else {
					// Overshoot is reflected back inside: with a width of 400, tmp 413 becomes 400
					// - 14 = 386, and -6 becomes 6.
					if (tmp < 0 || tmp >= screenWidth) {
						bounce = true;
						if (tmp < 0)
							tmp = -tmp;
						else
							tmp = screenWidth - (tmp - screenWidth + 1);
					}
				}

				// Example: a speed of 23 damped by 0.4 gives -9.2, which is still fast enough to
				// bounce again.
				if (bounce) {
					if (!bounceEnabled)
						hVelocity = 0;
					else if (phantomSwipe || heavyDamping) {
						hVelocity = -hVelocity * 0.1f;
					} else {
						hVelocity = -hVelocity * 0.4f;
					}

					DBG.write("hVelocity at bounce = " + hVelocity);
					// Once a bounce leaves less than 5 per tick, the offset snaps: past half goes
					// to the full distance with a transition, otherwise back to 0.
					if (Math.abs(hVelocity) < 5) {
						synchronized (syncObj) {
							// A new touch or fling may already have replaced this timer while this
							// tick ran. In that case no snap or transition happens.
							if (hOffsetTimer == timer) {
								phantomSwipe = heavyDamping = false;
								hOffsetTimer.cancel();
								settled = true;
								if (rightToLeft) {
									if (tmp < screenWidth / 2) {
										tmp = screenWidth;
										transition = true;
									} else
										tmp = 0;
								} else {
									if (tmp > screenWidth / 2) {
										tmp = screenWidth;
										transition = true;
									} else
										tmp = 0;
								}
							}
						}
					}
				}
				synchronized (syncObj) {
					// A new touch or fling may have stopped this timer while the tick ran. Its
					// offset is then dropped.
					if (hOffsetTimer != timer)
						return;
					if (settled)
						hOffsetTimer = null;
					hOffset = tmp;
					hOffsetHandler.sendEmptyMessage(transition ? 1 : 0);
				}
			}
		}, 20, 20);
	}

	/**
	 * Starts 1 pixel into the swipe direction, so the offset is nonzero, at a tenth of the full
	 * distance per tick, for example 40 for a width of 400.
	 */
	public void injectPhantomSwipe() {
		getFSD();
		phantomSwipe = true;
		if (rightToLeft)
			hOffset = -1;
		else
			hOffset = 1;
		flingWithVelocity(screenWidth / 10);
	}

	public float getTouchX() {
		return touchX;
	}

	public float getTouchY() {
		return touchY;
	}

	private View.OnTouchListener lvTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent ev) {
			// Returning false lets the view handle touches normally.
			if (!enabled)
				return false;
			// Lets the parent intercept again, undoing the request made by the embedded view's
			// listener.
			if (embeddedScrollView != null)
				embeddedScrollView.getParent()
						.requestDisallowInterceptTouchEvent(false);
			float x = ev.getX();
			float y = ev.getY();

			touchX = x;
			touchY = y;

			getFSD();
			long evTime = System.currentTimeMillis();
			long evDelta = evTime - prevEvTime;
			String tStamp;
			// Millisecond part of the clock, zero-padded for logs: 7 becomes "007".
			int mills = (int) (evTime % 1000);
			if (mills < 10)
				tStamp = "00" + mills;
			else if (mills < 100)
				tStamp = "0" + mills;
			else
				tStamp = mills + "";

			// After a gap of more than 50 ms, older samples no longer reflect the current speed,
			// so the ring restarts.
			if (evDelta > 50) // Reset velocity ring
				vrCount = vrIdx = 0;
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				DBG.write("[" + tStamp + "]: DOWN: " + x + "," + y);
				downStarted(x, y);
				break;
			case MotionEvent.ACTION_MOVE: {
				if (!down)
					downStarted(x, y);
				long elapsed = System.currentTimeMillis() - startTime;
				float dx;
				// x is relative to the view, which has been shifted by hOffset; adding the offset
				// back measures the move in the unshifted frame.
				if (viewDoesntMove)
					dx = x - downX;
				else
					dx = x - (downX - hOffset);
				float dy = y - downY;
				float dst = (float) Math.sqrt(dx * dx + dy * dy);
				// Moving more than 50 px from the touch point ends any pending click.
				if (dst > 50)
					user.cancelClick();

				// Measured from startX, which follows the finger when it moves against the swipe
				// direction, so the drag always counts from the furthest backward point.
				if (viewDoesntMove)
					dx = x - startX;
				else
					dx = x - (startX - hOffset);
				dy = y - startY;

				DBG.write("[" + tStamp + "]: (M)DX/DY: " + dx + "," + dy + " "
						+ vScroll + "/" + hScroll + "/" + viewDoesntMove);
				// The direction locks after 30 px: horizontal only if the move is mostly sideways
				// and swiping is allowed. Vertical freezes hOffset for the rest of the gesture.
				if (dst > 30 && !vScroll && !hScroll) {
					if (Math.abs(dx) > Math.abs(dy) && !noSwipe)
						hScroll = true;
					else
						vScroll = true;
				}
				if (!vScroll) {
					if (rightToLeft) {
						if (dx < -50)
							hOffset = dx;
						else {
							if (dx > 0)
								startX = x;
							hOffset = 0;
						}
					} else {
						// 50 px dead zone: moving left-to-right, a dx of 40 leaves the offset at
						// 0, and 60 gives 60.
						if (dx > 50)
							hOffset = dx;
						else {
							if (dx < 0)
								startX = x;
							hOffset = 0;
						}
					}
					user.applyOffset(hOffset);
					if (hScroll) {
						long delta = evTime - prevEvTime;
						if (evDelta != 0) {
							// Converted to pixels per 20 ms so it can go straight to
							// flingWithVelocity: 30 px over 15 ms gives 40.
							float ftmp = (dx - prevDx) * 20 / evDelta;
							veloRing[vrIdx++] = ftmp;
							vrCount++;
							if (vrIdx == veloRing.length)
								vrIdx = 0;
						}
					}
				}
				prevDx = dx;
			}
				break;
			case MotionEvent.ACTION_UP: {
				getFSD();
				long elapsed = System.currentTimeMillis() - startTime;
				user.enactClick();
				float dx = x - prevX;
				float dy = y - prevY;
				DBG.write("[" + tStamp + "]: (U)DX/DY: " + dx + "," + dy);

				float tmp = hOffset;
				// Less than 10 px snaps back at once, with no animation.
				if (Math.abs(tmp) < 10) // Return to base position
				{
					hOffset = 0;
					user.applyOffset(hOffset);
				} else if ((screenWidth < 0 && tmp < screenWidth)
						|| (screenWidth > 0 && tmp > screenWidth)) {
					hOffset = screenWidth;
					user.applyOffset(hOffset);
					// Dragged past the end: the slow inward fling bounces on its first tick and
					// settles at the full distance, firing the transition.
					flingWithVelocity(hOffset < 0 ? 1 : -1);
				} else {
					hVelocity = 0;
					if (vrCount != 0) {
						hVelocity = 0;
						int i;
						// Averages up to five of the newest samples, walking back from vrIdx:
						// samples of 30, 40 and 50 give 40. With no samples, a velocity of 0
						// settles at the nearer end.
						for (i = 0; (i < vrCount) && (i < veloRing.length); i++) {
							int idx = vrIdx - 1 - i;
							if (idx < 0)
								idx += veloRing.length;
							hVelocity += veloRing[idx];
						}
						hVelocity /= i;
					}
					DBG.write("Fling Velocity: " + hVelocity);
					flingWithVelocity(hVelocity);
				}
				down = false;
				break;
			}
			case MotionEvent.ACTION_CANCEL:
				// The parent took over the gesture; settle the view at the nearer end.
				user.cancelClick();
				if (hOffset != 0)
					flingWithVelocity(0);
				down = false;
				break;
			default:
				DBG.write("Whoa: " + ev.getAction());
				break;
			}
			prevX = x;
			prevY = y;
			prevEvTime = evTime;

			// Events are consumed while the view is displaced, so the view underneath does not act
			// on them.
			return (catchAll || hOffset != 0);
		}

		// Runs once per gesture, guarded by down; cancelling the animation freezes the view where
		// it is.
		private void downStarted(float x, float y) {
			if (!down) {
				vScroll = hScroll = phantomSwipe = heavyDamping = false;
				if (hOffsetTimer != null) {
					synchronized (syncObj) {
						hOffsetTimer.cancel();
						hOffsetTimer = null;
					}
				}
				down = true;
				startTime = System.currentTimeMillis();
				downX = x;
				downY = y;
				startX = x;
				startY = y;
				prevX = x;
				prevY = y;
				for (int i = 0; i < veloRing.length; i++)
					veloRing[i] = 0;
				vrCount = vrIdx = 0;
				DBG.write("SwipeMgr downStarted: " + hOffset);
				if (hOffset == 0) // Only "click" if the swipe isn't moved.
					user.startClick((int) y);
				else
					hScroll = true;
			}
		}

		private long startTime;
		private float downX, downY, startX, startY, prevDx;
		private float prevX, prevY;
		private long prevEvTime;
		float[] veloRing = new float[5];
		int vrCount, vrIdx;
	};

	private HSwipeManager(User user, View view, View embeddedScrollView,
			boolean rightToLeft, boolean noSwipe) {
		this.user = user;
		swipeView = view;
		this.embeddedScrollView = embeddedScrollView;
		swipeView.setOnTouchListener(lvTouchListener);
		this.rightToLeft = rightToLeft;
		this.noSwipe = noSwipe;
		screenWidth = 0;
		// Asks the parent not to intercept, so the embedded view keeps its own scrolling;
		// returning false leaves the event to that view.
		embeddedListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		};
		if (embeddedScrollView != null)
			embeddedScrollView.setOnTouchListener(embeddedListener);
	}

	public void setCatchAll() {
		catchAll = true;
	}

	public boolean isLeftToRight() {
		return !rightToLeft;
	}

	public boolean isRightToLeft() {
		return rightToLeft;
	}

	/**
	 * Disabling cancels any animation and zeroes the offset and gesture flags without calling the
	 * user.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// Fully stop.
		if (!enabled) {
			synchronized (syncObj) {
				if (hOffsetTimer != null) {
					hOffsetTimer.cancel();
					hOffsetTimer = null;
				}
			}
			down = false;
			hOffset = 0;
			hScroll = vScroll = false;
		}
	}

	public void setViewDoesntMove(boolean vdm) {
		viewDoesntMove = vdm;
	}

	/**
	 * Left-to-right only. Starts 1 px short of the full distance and flings back toward 0 with 0.1
	 * bounce damping: a width of 400 starts at 399 with velocity -40.
	 */
	public void injectReverseSwipe() {
		if (!rightToLeft) {
			heavyDamping = true;
			hOffset = getFSD() - 1;
			user.applyOffset(hOffset);
			flingWithVelocity(-screenWidth / 10);
		}
	}

	/**
	 * A bounce then sets the velocity to 0, which is under 5, so the animation settles at that
	 * bounce.
	 */
	public void disableBounce() {
		bounceEnabled = false;
	}

	public static HSwipeManager createRightToLeft(User user, View view,
			View embeddedScrollView) {
		return new HSwipeManager(user, view, embeddedScrollView, true, false);
	}

	public static HSwipeManager createRightToLeft(User user, View view) {
		return new HSwipeManager(user, view, null, true, false);
	}

	public static HSwipeManager createLeftToRight(User user, View view,
			View embeddedScrollView) {
		return new HSwipeManager(user, view, embeddedScrollView, false, false);
	}

	public static HSwipeManager createLeftToRight(User user, View view) {
		return new HSwipeManager(user, view, null, false, false);
	}

	/**
	 * Every gesture locks vertical once it passes 30 px, so mainly clicks reach the user.
	 */
	public static HSwipeManager createWithoutSwipe(User user, View view) {
		return new HSwipeManager(user, view, null, false, true);
	}

}
