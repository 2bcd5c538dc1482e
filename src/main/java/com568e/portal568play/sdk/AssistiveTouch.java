/*
 * A floating overlay button drawn over other apps. showInGameIcon builds one shared instance, adds
 * it to the WindowManager and wires drag, snap-to-edge and tap handling; hideInGameIcon removes
 * it. The constructor reads setup state from static fields (asButtonInfo, mainIconPath, gcInfo,
 * gcEnabled), so these must be filled before showing. A tap toggles between the lone main icon and
 * an expanded bar of ASButtons plus an optional game-center button. After ten seconds without a
 * touch, a delayed runnable dims the main icon to half opacity.
 */
package com568e.portal568play.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

@SuppressLint({ "ClickableViewAccessibility", "RtlHardcoded", "InlinedApi", "NewApi" })
class AssistiveTouch extends LinearLayout {

	// The single live overlay, or null while hidden. The static handlers reach the view through
	// it.
	static AssistiveTouch asTouch;

	static boolean asEnabled, asLoaded;
	static SparseArray<ASButtonInfo> asButtonInfo;
	static boolean asWillShow;
	static String mainIconPath;
	static GameCenterButtonInfo gcInfo;
	static boolean gcEnabled;

	// Window params shared with the drag handler. asX and asY keep the last snapped position, so a
	// later show reopens there.
	private static WindowManager.LayoutParams asParams;
	private static WindowManager wm;
	private static int asX = 0, asY = 0;
	// asAdded stops a second addView. asIsLeft sets the order of views in showIcons. asHasTouched,
	// set on touch down, stops a pending dim from firing.
	private static boolean asAdded, asIsLeft = true, asHasTouched;
	// Delay in milliseconds before the main icon dims.
	private static final int DELAY_TIME = 10000;
	
	private static SDKHandler handler = new SDKHandler();
	// Dims only if no touch began since the last dimIcon call.
	private static Runnable runnable = new Runnable() {
		public void run() {
			if(asTouch != null && !asHasTouched) {
				asTouch.dimMainIcon();
				asHasTouched = false;
			}
		}
	};
	
	private ImageView mainIcon;
	private ArrayList<ASButton> asButtons;
	private GameCenterASButton gcButton;
	private boolean hasSubIcon;

	// Reads asButtonInfo by keys 0 to size-1, so its keys must be exactly those. gcInfo must also
	// be set when gcEnabled is true.
	public AssistiveTouch(Context context) {
		super(context);
		
		mainIcon = new ImageView(getContext());
		mainIcon.setImageDrawable(ResourcesUtils.getDrawableFromFile(mainIconPath));
		addMainIcon();
		
		asButtons = new ArrayList<ASButton>();
		for (int i = 0; i < asButtonInfo.size(); i++) {
			ASButtonInfo btnInfo = asButtonInfo.get(i);
			ASButton btn = new ASButton(context, btnInfo);
			asButtons.add(btn);
		}
		
		if (gcEnabled) {
			gcButton = new GameCenterASButton(context, gcInfo);
		}
	}
	
	private void addMainIcon() {
		int mainIconSize = getResources().getDimensionPixelSize(R.dimen.sdk568_size_48dp);
		LayoutParams mainIconParams = new LayoutParams(mainIconSize, mainIconSize);
		mainIconParams.gravity = Gravity.CENTER_VERTICAL;
		addView(mainIcon, mainIconParams);
	}

	// The main icon is removed and re-added so it sits on the docked edge: first when docked left,
	// last when docked right. The game-center button ends up farthest from it.
	private void showIcons() {
		hasSubIcon = true;
		removeView(mainIcon);
		
		int margin = getResources().getDimensionPixelSize(R.dimen.sdk568_size_10dp);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		params.rightMargin = margin;
		params.leftMargin = margin;

		if (asIsLeft) {
			addMainIcon();
			
			for (int i = 0; i < asButtons.size(); i++) {
				addView(asButtons.get(i), params);
			}
			if (gcEnabled) {
				addView(gcButton, params);
			}

		} else {
			
			if (gcEnabled) {
				addView(gcButton, params);
			}
			for (int i = 0; i < asButtons.size(); i++) {
				addView(asButtons.get(i), params);
			}
			addMainIcon();
		}
		
		setBackgroundResource(R.drawable.sdk568_bg_assistive_touch);
		setPadding(margin, margin, margin, margin);
	}
	
	// Only the sub-buttons, background and padding go; the main icon stays in place.
	private void hideIcons() {
		setBackgroundColor(Color.TRANSPARENT);
		setPadding(0, 0, 0, 0);

		if (gcEnabled) {
			removeView(gcButton);
		}
		for (int i = 0; i < asButtons.size(); i++) {
			removeView(asButtons.get(i));
		}
		hasSubIcon = false;
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void dimMainIcon() {
		// View.setAlpha(float) exists from Honeycomb on. Older devices use ImageView.setAlpha(int)
		// on a 0-255 scale, where 128 matches 0.5.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			mainIcon.setAlpha(0.5f);
		} else {
			mainIcon.setAlpha(128);
		}
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void unDimMainIcon() {
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			mainIcon.setAlpha(1f);
		} else {
			mainIcon.setAlpha(255);
		}
	}
	
	// Nothing is added without overlay permission, while disabled, before loading, or when already
	// added, so repeated calls add only one view.
	public static void showInGameIcon(Context context) {
		LogUtil.getInstance().log(
				"[AssistiveTouch] showInGameIcon: 1");
		if (!Utils.canDrawOverlays(context)) {
			return;
		}
		LogUtil.getInstance().log(
				"[AssistiveTouch] showInGameIcon: 2");
		if (asEnabled && asLoaded && !asAdded) {
			LogUtil.getInstance().log(
					"[AssistiveTouch] showInGameIcon: 3");

			// Using the application context lets the overlay outlive the activity that called
			// this.
			context = context.getApplicationContext();
			
			wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			asParams = new WindowManager.LayoutParams();  
			asParams.format = PixelFormat.TRANSLUCENT; 
			asParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			asParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			asParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			// NOT_FOCUSABLE and NOT_TOUCH_MODAL pass keys and touches outside the overlay to the
			// app beneath. WATCH_OUTSIDE_TOUCH still reports outside touches to the listener,
			// which collapses the bar.
			asParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE  
			          | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
			          | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
			asParams.y = asY;
			asParams.x = asX;
			// TOP|START makes x and y offsets from the top-left corner.
			asParams.gravity = Gravity.TOP | Gravity.START;
			
			asTouch = new AssistiveTouch(context);
			asTouch.setOnTouchListener(new OnTouchListener() {
				private int initialX;
				private int initialY;
				private float initialTouchX;
				private float initialTouchY;

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// Records the drag start and cancels dimming. Returning false lets the click
					// listener still receive the tap.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						initialX = asParams.x;
						initialY = asParams.y;
						initialTouchX = event.getRawX();
						initialTouchY = event.getRawY();
						asTouch.unDimMainIcon();
						asHasTouched = true;
						return false;
					} else if (!asTouch.hasSubIcon && event.getAction() == MotionEvent.ACTION_MOVE) {
						// Dragging only works while collapsed. Position follows the finger's raw
						// offset from the start, so a start x of 0 and a 120-pixel move give
						// x=120.
						asParams.x = initialX + (int) (event.getRawX() - initialTouchX);
						asParams.y = initialY + (int) (event.getRawY() - initialTouchY);
						wm.updateViewLayout(asTouch, asParams);
						return false;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						float distanceX = Math.abs(event.getRawX() - initialTouchX);
						float distanceY = Math.abs(event.getRawY() - initialTouchY);

						// No movement means a tap, which is left to the click listener.
						if (distanceX == 0 && distanceY == 0) {
							return false;
						} else {
							DisplayMetrics metrics = new DisplayMetrics();
							wm.getDefaultDisplay().getMetrics(metrics);

							int screenWidth = metrics.widthPixels;
							// Snaps to the nearer half. On a 1080-wide screen, x=500 snaps to 0,
							// and x=600 snaps right to 1080 minus half the view width.
							if (asParams.x <= screenWidth / 2) {
								asIsLeft = true;
								asParams.x = 0;
							} else {
								asIsLeft = false;
								asParams.x = screenWidth - asTouch.getWidth() / 2;
							}
							
							// Stored in the statics so the next showInGameIcon reopens at the
							// snapped spot.
							asX = asParams.x;
							asY = asParams.y;
							
							// re-add the view so the snap to the screen edge is animated
							wm.removeViewImmediate(asTouch);
							asParams.windowAnimations = android.R.style.Animation_Translucent;
							wm.addView(asTouch, asParams);
							dimIcon();
						}
					}
					// Events reaching here are moves while expanded, releases after a drag, and
					// outside touches. Those inside the view's bounds keep the bar; the rest
					// collapse it and restart the dim timer.
					if(isTouchUpInside(asTouch, event)) {
						return false;
					}
					
					asTouch.hideIcons();
					dimIcon();
					return false;
				}
			});

			asTouch.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// A tap toggles the bar. The dim timer restarts only on collapse, so an
					// expanded bar stays bright.
					if (asTouch.hasSubIcon) {
						asTouch.hideIcons();
						dimIcon();
					} else {
						asTouch.showIcons();
					}
				}
			});
			wm.addView(asTouch, asParams);
			asAdded = true;
			
			dimIcon();

			LogUtil.getInstance().log(
					"[AssistiveTouch] showInGameIcon: 4");
		}
	}
	
	// Clearing asTouch and wm makes showInGameIcon rebuild both. A pending dim then finds asTouch
	// null and does nothing.
	public static void hideInGameIcon() {
		LogUtil.getInstance().log(
				"[AssistiveTouch] hideInGameIcon: 1");
		if (asEnabled && asAdded) {
			LogUtil.getInstance().log(
					"[AssistiveTouch] hideInGameIcon: 2");
			wm.removeViewImmediate(asTouch);
			asAdded = false;
			asTouch = null;
			wm = null;
		}
	}

    // Compares raw screen coordinates with the view's on-screen rectangle. Rect.contains excludes
    // the right and bottom edges.
    private static boolean isTouchUpInside(AssistiveTouch as, MotionEvent event) {
    	int touchX = (int) event.getRawX();
    	int touchY = (int) event.getRawY();
    	int[] locationOnScreen = new int[2];
    	as.getLocationOnScreen(locationOnScreen);
    	
    	int frameX = locationOnScreen[0];
    	int frameY = locationOnScreen[1];
    	Rect rect = new Rect(frameX, frameY, frameX + as.getWidth(), frameY + as.getHeight());
    	if(rect.contains(touchX, touchY)) {
    	    return true;
    	}
    	
    	return false;
    }
    
    // Restarts the ten-second timer. Removing the old callback first leaves only one dim pending.
    private static void dimIcon() {
    	asHasTouched = false;
    	handler.removeCallbacks(runnable);
    	handler.postDelayed(runnable, DELAY_TIME);
    }
}
