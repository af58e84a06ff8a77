package com.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.app.ive.RoundedImg;
import com.doffman.dragarea.DragArea;
import com.doffman.dragarea.DragEvent;
import com.quarevex.FriendList;
import com.tellenex.LandingPage;

import org.json.JSONObject;

/**
 * An image that can be dragged inside a DragArea. It opens the options for the user stored in its
 * tag only when dropped exactly on FriendList.resultAxis.
 */
public class DraggableDot extends RoundedImg {
	private Bitmap bitmap;
	private Drawable mTranslucentDot;
	Animation toLeft,fromRight,shrink,shrink2,toLeft2;
	boolean notDropped;
	private void initDraggableDot() {
		// Slides along x from offset 100 to 20. toLeft below continues from 20 to 200. Fill-after
		// keeps each end position after the animation finishes.
		fromRight = new TranslateAnimation( 100, 20, 0, 0 );	
		fromRight.setDuration( 300 );
		fromRight.setFillAfter( true );
		shrink = new ScaleAnimation(1f, 0.5f, 1f, 0.7f);
		shrink.setDuration(500);		    
		shrink.setFillAfter(true);
        shrink2 = new ScaleAnimation(1f, 0.5f, 1f, 0.5f);
        shrink2.setDuration(300);		    
        shrink2.setFillAfter(true);
		toLeft = new TranslateAnimation(20,200,0,0);
		toLeft.setDuration(300);		
		toLeft.setFillAfter(true);    
		toLeft2 = new TranslateAnimation(20,200,0,0); 
		toLeft2.setDuration(300);		
		toLeft2.setFillAfter(true);         
	}
	
	/**
	 * Defines a DraggableDot, a RoundedImg that can be dragged within a DragArea.
	 */
	public DraggableDot(Context context) {

		super(context);

		initDraggableDot();
	}

	public DraggableDot(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initDraggableDot();
	}


	public DraggableDot(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initDraggableDot();
	}

	/**
	 * Starts a drag on touch down and listens for drag events within the given DragArea,
	 * so that this event is isolated from others.
	 * 
	 * @param dragArea the container in which the drag takes place
	 */
	public void setDragArea(final DragArea dragArea) {

		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;

				long currtime = System.currentTimeMillis();

				try {
					/*
					 * When user press MotionEvent.ACTION_DOWN I capture it and start a DragAndDrop
					 * event for it.
					 */
					if( event.getAction() == MotionEvent.ACTION_DOWN) {
						ret = true;

						notDropped=true;
						
						v.setDrawingCacheEnabled(true);
						v.buildDrawingCache(true);

						bitmap = Bitmap.createBitmap(v.getDrawingCache());

						mTranslucentDot = new BitmapDrawable(getResources(), bitmap);

						v.setDrawingCacheEnabled(false);
						

						Bundle bundle = new Bundle();
						// The tag must be set and its string must be JSON with "userid" and
						// "name", since the drop handler parses it. A null tag throws here and is
						// caught, so no drag starts.
						bundle.putCharSequence("tag", getTag().toString());


						// Position the drag shadow under the finger, corrected by the padding
						dragArea.startDrag(bundle, new DrawableDragShadowBuilder(DraggableDot.this, mTranslucentDot,new Point((int)event.getX()-getPaddingLeft(), (int)event.getY()-getPaddingTop())));
						FriendList.drag_icon.startAnimation(fromRight);
						FriendList.drag_icon.setVisibility(View.VISIBLE);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// True only for ACTION_DOWN, which keeps the following move/up events coming. It
				// stays true even if the drag setup threw after ret was set.
				return ret;
			}
		});




		dragArea.addDragListener(this, new com.doffman.dragarea.OnDragListener() {
			@Override
			public void onDrag(View view, DragEvent event) {
				switch (event.getAction()) {
				// A drop checks where the view now sits on screen and may open the options.
				case DragEvent.ACTION_DROP :
					try
					{
					int[] pos = new int[2]; 
		            view.getLocationOnScreen(pos);
		            // Only a drop on the target position opens the options
		            if(pos[0]==FriendList.resultAxis[0] && pos[1]==FriendList.resultAxis[1])
		            {
		            	notDropped=false;
						CharSequence tag = event.getBundle().getCharSequence("tag");
						FriendList.drag_icon.setVisibility(View.INVISIBLE);
						// The drag icon is already hidden at this point. A malformed tag fails
						// here, is only logged, and no options open.
						JSONObject jobj = new JSONObject(tag.toString());
						Functions.showOptions(LandingPage.activity, jobj.getString("userid")
								,	jobj.getString("name"),"0","");
		            }
					}
 		            catch(Exception ex)
		            {
		            	ex.printStackTrace();
		            }
					break;
					
				// The drag's end slides the drag icon out from offset 20 to 200 and hides it.
				case DragEvent.ACTION_DRAG_ENDED :
					FriendList.drag_icon.startAnimation(toLeft);
					FriendList.drag_icon.setVisibility(View.INVISIBLE);
					break;

				default:
					break;

				}
			}
		});

	}

}
