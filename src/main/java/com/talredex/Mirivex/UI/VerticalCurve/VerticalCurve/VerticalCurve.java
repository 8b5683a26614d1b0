/*
 * Lays out a wrapping vertical list of icon-and-label rows along a curve and scales rows down the
 * further they sit from the centre row. Scroll gestures and D-pad keys change currentPos and
 * scaleStep or set the move flags, then submit a RefreshLoop to a one-thread executor, so the
 * loops run one after another. Each loop step recomputes row positions in updateItemsData and asks
 * for a redraw with postInvalidate, and onDraw then paints each ListItem. The UI thread and the
 * worker share scaleStep, currentPos and the move flags. Taps are hit-tested against the bounds
 * that the last draw stored in each row.
 */
package com.talredex.Mirivex.UI.VerticalCurve.VerticalCurve;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.talredex.Mirivex.Config.Model.Module;
import com.talredex.Mirivex.UI.UIActivity;
import com.talredex.Mirivex.Utils.Utils;
import com.talredex.ui.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VerticalCurve extends View implements GestureDetector.OnGestureListener
{
	private ArrayList<ListItem> items = new ArrayList<ListItem>();
	private Activity context;
	/**
	 * intialScale is the centre row's scale at rest; centerScale is the scale of the rows next to
	 * the centre, before decreaseScaleFactor shrinks rows further out.
	 */
	private float intialScale = 1.0f, centerScale = 0.7f;
	private int itemPadding = 20, itemsHeight = 0, centerIndex;
	/**
	 * Per-row scale decrements and their floors, applied by decreaseScaleFactor as each row moves
	 * further from the centre.
	 */
	private float yScaleFactor = 0.1f, xScaleFactor = 0.1f, yMinScale = 0.2f, xMinScale = 0.2f;
	private float yMaxScale = 0.6f, xMaxScale = 0.6f;
	private float density = 1.0f, curveFactor = 0.6f, smoothFactor = 0.02f;
	private int textSize = 20, currentPos;
	private GestureDetector gestures;
	private boolean isInScroll;

	private int vWidth, vHeight, hCenter, wCenter, startX, startY, xPadding=0;
	private ExecutorService pool;
	private RefreshLoop looper;
	/**
	 * When true, the list stops at its ends instead of wrapping, and the centre is kept between
	 * topStopCount and items.size() - bottomStopCount - 1.
	 */
	private boolean isToStopRotating=false;
	private int topStopCount,  bottomStopCount, upperY, afterY, itemsLen;
	
	private OnFlingListener flingListener;
	private OnItemClickListener listener;
	
	private int absPosition, xDiff2, centerIconInitialW, childCenter, centerRowCenter;
	/**
	 * scaleStep is the partial scroll between two rows; its sign gives the direction, and once its
	 * magnitude passes 0.1 it resets to zero and currentPos moves by one row.
	 */
	private float scaleStep=0, centerDiff, xDiff, absScale, xScale, yScale;
	// minimum scroll distance for a smooth step, and the distance that jumps a whole item
	private float SCROLL_MIN_DISTANCE_OFFSET = 2.0f;
	private int SCROLL_MIN_DISTANCE_TO_OVERSHOOT=40;
	/**
	 * The move flags and adjustPos keep RefreshLoop running; they are set on the UI thread and
	 * cleared by the worker.
	 */
	private boolean isMoveUpwards=false, isMoveDownwards=false, adjustPos;
	private ListItem item;
	
	private boolean isXXHighRes;
	
	/**
	 * itemsLen is taken once here, after the items are loaded, and updateItemsData uses it to size
	 * the wrap-around.
	 */
	public VerticalCurve(Context ctx, HashMap<Integer,Integer> icons,  ArrayList<Module> txt, int[] rowResources, int startPos)
	{
		super(ctx);
		context = ((Activity) ctx);
		currentPos = startPos;
		loadItemResources(icons, txt);
		itemsLen = items.size();
		gestures = new GestureDetector(ctx, this);
		pool = Executors.newFixedThreadPool(1);
	}
	
	public VerticalCurve(Context ctx, HashMap<Integer,Integer> icons,  ArrayList<Module> txt, int[] rowResources, int startPos, boolean isXXHighdpi)
	{
		super(ctx);
		context = ((Activity) ctx);
		currentPos = startPos;
		isXXHighRes = isXXHighdpi;
		loadItemResources(icons, txt);
		itemsLen = items.size();
		gestures = new GestureDetector(ctx, this);
		pool = Executors.newFixedThreadPool(1);
	}
	
	public void  setXXHighRes (boolean val)
	{
		this.isXXHighRes = val;
	}
	
	/**
	 * isXXHighRes, set by the constructor or setXXHighRes, wins over all three arguments. Only the
	 * last branch changes density.
	 */
	public void loadResolutionSettings(boolean isXhigh, boolean isHigh, boolean isNormal)
	{
		if(isXXHighRes)
		{	
			setTextSize(60);
			setItemPadding(50);
			setCurveFactor(0.4f);
			setTopStopCount(0);
			setBottomStopCount(0);
			setSmoothFactor(0.001f);
		}
		else if(isXhigh)
		{	
			setTextSize(40);
			setItemPadding(40);
			setCurveFactor(0.4f);
			setTopStopCount(0);
			setBottomStopCount(0);
			setSmoothFactor(0.001f);
		}
		else if(isHigh)
		{	
			setTextSize(30);
			setItemPadding(30);
			setCurveFactor(0.4f);
			setTopStopCount(0);
			setBottomStopCount(0);
		}
		else if(isNormal)
		{	
			setTextSize(18);
			setItemPadding(20);
			setCurveFactor(0.2f);
			setTopStopCount(0);
			setBottomStopCount(0);
		}
		else
		{	
			setTextSize(20);
			setItemPadding(20);
			setCurveFactor(0.3f);
			setDensity(0.5f);
			setTopStopCount(0);
			setBottomStopCount(0);
		}
	}
	
	/**
	 * Drawable lookup falls back from the module's custom icon to the activity's menu icon and
	 * then to a default drawable. Row ids count up from 0 in list order, so an id matches the
	 * row's index.
	 */
	private void loadItemResources(HashMap<Integer,Integer> icons,  ArrayList<Module> txt)
	{
		items.clear();
		try
		{
			int id = 0;
			for(Module module : txt)
			{
				Drawable drawable = Utils.getCustomDrawable(context, module.getPrimaryicon());
				if(drawable == null) drawable =  getResources().getDrawable(((UIActivity)context).getMenuIconDrawable(module.getId()));
				if(drawable == null) drawable =  context.getResources().getDrawable(R.drawable.links_vertical);
				
				// handle module badge if specific module id is retrieved
				if(module.getId()==82 && UIActivity.isBadgeIndicatorOn) 
				{
					// Modules 82 and 86 get a badge drawn onto their icon; module 82 gets one only
					// while UIActivity.isBadgeIndicatorOn is set.
					drawable = Utils.addBadgeCountInBitmap(context, drawable, 10, R.color.badge_color);
				}
				if(module.getId()==86)
				{
					drawable = Utils.addBadgeCountInBitmap(context, drawable, 10, R.color.badge_color, true);
			    }
				// The drawable must be a BitmapDrawable, because the row keeps only its bitmap.
				// startX and startY are still 0 here, and updateItemsData sets the real position
				// later.
				items.add(new ListItem(((BitmapDrawable) drawable).getBitmap(), module.getDisplayName(), startX, startY, intialScale, intialScale, textSize, id++));
			}
			
		}
		catch (Exception e)
		{
			// Any exception stops loading, and the rows added before it stay in the list.
			Log.d("VerticalCurve", "Icons is null in Icons Map items will zero lead to exception");
		}
	}

	@Override
	public void onDraw(Canvas c)
	{
		for (int i = 0; i < items.size(); i++)
		{
			items.get(i).draw(c, textSize);
		}
	}

	
	@SuppressLint("MissingSuperCall") @Override
	protected void onAttachedToWindow()
	{
		// With no move flag set, this loop skips its while body and does one layout and redraw.
		looper = new RefreshLoop();
		pool.submit(looper);
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		vWidth = measureWidth(widthMeasureSpec);
		vHeight = measureHeight(heightMeasureSpec);
		hCenter = vHeight / 2;
		wCenter = vWidth / 2;
		setMeasuredDimension(vWidth, vHeight);

		// The centre now depends on the new height, so the rows are placed again.
		updateItemsData(items, this.currentPos);
	}

	// 0.02
	public void setSmoothFactor(float factor)
	{
		// Only values strictly between 0.001 and 1 are accepted; any other value leaves the
		// current factor unchanged.
		if (factor < 1 && factor > 0.001f)
			smoothFactor = factor;

	}

	public void setXScaleFactor(float scaleFactor)
	{
		if (scaleFactor > 0.01f && scaleFactor < 1f)
			xScaleFactor = scaleFactor;
	}

	public void setYScaleFactor(float scaleFactor)
	{
		if (scaleFactor > 0.01f && scaleFactor < 1f)
			yScaleFactor = scaleFactor;
	}
	
	private int measureWidth(int measureSpec)
	{
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// Measure Width
		if (specMode == MeasureSpec.EXACTLY)
		{
			// Match_parent or fixed value
			result = specSize;
		}
		else  // wrap_content, so only the padding is required
		{
			result = getPaddingLeft() + getPaddingRight();


			if (specMode == MeasureSpec.AT_MOST)
			{
				// Can't be bigger than..
				result = Math.min(result, specSize);
			}
		}

		return result;

	}
	private int measureHeight(int measureSpec)
	{
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// Measure Height
		if (specMode == MeasureSpec.EXACTLY)
		{
			// Match_parent or fixed value
			result = specSize;
		}
		else  // wrap_content, so only the padding is required
		{
			result = getPaddingTop() + getPaddingBottom();

			if (specMode == MeasureSpec.AT_MOST)
			{
				// Can't be bigger than..
				result = Math.min(result, specSize);
			}
		}

		return result;

	}

	/**
	 * Maps any position onto 0..size-1 with wrap-around. Example with size 7: -3 gives (7 - 3) % 7
	 * = 4, -7 gives 0, and 9 gives 2. An empty list gives 0.
	 */
	public int getAbsPosition(int position)
	{
		int size = items.size();
		if (size == 0)
		{
			position = 0;
		}
		else if (position < 0)
		{
			position = (size - (Math.abs(position) % size)) % size;
		}
		else if (position > 0 && position < size)
		{
			position = position;
		}
		else
			position = position % size;
		return position;
	}
	//     this is the smart core, this actually locates items positions
	private synchronized void updateItemsData(ArrayList<ListItem> list, int position)
	{
		// Places the centre row first and then builds rows outward below and above it, using
		// upperY and afterY as running edges. Each row's scale is set before its position is
		// worked out, because imageW and imageH come from that scale.
		if (list.isEmpty()) return;
		absPosition = getAbsPosition(position);
		centerIndex = absPosition;

		absScale = Math.abs(scaleStep);
		item = list.get(absPosition);
		item.setScaleX(intialScale - absScale);
		if( Math.abs(scaleStep)==0)
			centerIconInitialW = item.imageW;
		item.setScaleY(intialScale - absScale);
		item.x = xPadding;
		// The centre row shifts by scaleStep times ten row heights. Example: imageH 100 and
		// scaleStep 0.05 move it 50 px up from the vertically centred spot, and at 0.1 it has
		// moved a full row.
		item.y = hCenter - (int) (item.imageH * (10*scaleStep)) - (item.imageH >> 1);
		upperY = item.y - itemPadding;
		afterY = item.y + item.imageH + itemPadding;

		// When rotating, about half the items go below the centre and the loop above wraps through
		// getAbsPosition. Example: 7 items, centre 2: rows 3, 4 and 5 go below, then rows 1, 0 and
		// 6 go above. When stopped, rows run to the list ends without wrapping.
		int max = !isToStopRotating ? (centerIndex + ((itemsLen + 1) >> 1)) : itemsLen;
		
		// 0.7 0.6 0.5 0.4 0.3 0.2 0.1 | 0.2 0.3 0.4 0.5 0.6 0.7
		xScale = absScale >= smoothFactor ? ( centerScale + scaleStep ) : centerScale;
		yScale = absScale >= smoothFactor ? ( centerScale + scaleStep ) : centerScale;

		// Rows below start at centerScale plus scaleStep, so they grow as the list scrolls toward
		// them, and then lose xScaleFactor per row down to xMinScale. Example: 0.7, 0.6, 0.5 and
		// so on, with a floor of 0.2.
		for (int i = centerIndex + 1; i < max; i++)
		{
			int curItem = getAbsPosition(i);
			item = list.get(curItem);
			item.setScaleX(xScale);
			item.setScaleY(yScale);

			childCenter = list.get(curItem).imageW >>1;
			centerRowCenter = centerIconInitialW >> 1;
			// The x offset grows with the squared gap between the centre and row half-widths,
			// which bends the list into a curve. Example: centre width 100 and row width 70 give
			// (50 - 35) * 0.6 = 9, and 81 / 0.7 / 1 ≈ 115.7, so 2 - 115.7 gives an offset of 113
			// px.
			centerDiff = Math.abs(centerRowCenter - childCenter) * curveFactor;
			xDiff = 2 - (centerDiff * centerDiff) / xScale / density;
			xDiff2 = (int) xDiff;
			item.x = xPadding + Math.abs(xDiff2);
			item.y = afterY;
			
			decreaseScaleFactor();
			afterY += item.imageH + itemPadding;
		}

		// Rows above use centerScale minus scaleStep, so they shrink while the lower rows grow.
		// When the list is stopped, they run down to index 0.
		max = !isToStopRotating ? (centerIndex - (itemsLen >> 1)) :0;
		xScale = absScale >= smoothFactor ? (centerScale - scaleStep) : centerScale;
		yScale = absScale >= smoothFactor ? (centerScale - scaleStep) : centerScale;
		for (int i = centerIndex - 1; i >= max; i--)
		{
			int curItem = getAbsPosition(i);
			item = list.get(curItem);
			item.setScaleX(xScale);
			item.setScaleY(yScale);
			
			childCenter = list.get(curItem).imageW >>1;
			centerRowCenter = centerIconInitialW >> 1;
			centerDiff = Math.abs(centerRowCenter - childCenter) * curveFactor;
			xDiff = 2 - (centerDiff * centerDiff) / xScale / density;
			xDiff2 = (int) xDiff;
			item.x = xPadding + Math.abs(xDiff2);
			item.y = upperY - item.imageH;

			decreaseScaleFactor();
			upperY = item.y - itemPadding;
		}

	}
	/**
	 * Each call shrinks the running scales by one step and clamps them at the minimum, so distant
	 * rows keep a visible size.
	 */
	public void decreaseScaleFactor()
	{
		yScale -= yScaleFactor;
		xScale -= xScaleFactor;

		if (yScale <= yMinScale)
			yScale = yMinScale;
		if (xScale <= xMinScale)
			xScale = xMinScale;
	}
	public void setDensity(float density)
	{
		this.density = density;
	}

	public void setCurveFactor(float curveFactor)
	{
		this.curveFactor = curveFactor;
	}


	/**
	 * In pixels
	 * 
	 * @param size
	 */
	public void setTextSize(int size)
	{
		this.textSize = size;
	}

	public void setItemPadding(int padding)
	{
		this.itemPadding = padding;
	}

	public boolean isScrolling()
	{
		return isInScroll;
	}
	
	
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean val=false;
		// Snapping starts before the detector sees the release, so a partial scroll settles onto a
		// row even when no fling follows.
		if(event.getAction()  == MotionEvent.ACTION_UP)
		{
			adjustCenterLock();
			val =  gestures.onTouchEvent(event);
		}
		else
		{
			val =  gestures.onTouchEvent(event);
		}
		return val;
	}

	/**
	 * A nonzero scaleStep means the list rests between rows, so the worker is told to settle it.
	 */
	private void adjustCenterLock()
	{
		isMoveUpwards=false;
		isMoveDownwards=false;
		
		if( Math.abs(scaleStep) != 0)
		{
			adjustPos = true;
			looper = new RefreshLoop();
			pool.submit(looper);
		}
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return true;
	}
	
	@Override
	public void onLongPress(MotionEvent e)
	{
		
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		if(flingListener!=null && !isScrolling()) flingListener.onFlinged(e1, e2, velocityX, velocityY);
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		// distanceY is the last touch y minus the current one, so a finger moving up gives a
		// positive value and moves currentPos forward. Moves with more than 5 px of leftward x are
		// ignored.
		isInScroll = false;
		if( distanceX>5) return true;
		if( distanceY > SCROLL_MIN_DISTANCE_OFFSET )
		{	
			if(isToStopRotating && currentPos+1 == (items.size() - bottomStopCount))
			{
				return true;
			}
			
			// A move over 40 px jumps a whole row at once and sets isInScroll, which keeps onFling
			// from calling its listener. Smaller moves add smoothFactor to scaleStep until it
			// passes 0.1.
			if ( distanceY > SCROLL_MIN_DISTANCE_TO_OVERSHOOT )
			{
				isInScroll = true;
				currentPos++;
			}
			else
			{
				scaleStep += smoothFactor;
				if( Math.abs(scaleStep) > 0.1f)
				{	
					scaleStep = 0;
					currentPos++;
				}
			}
			
			looper = new RefreshLoop();
			pool.submit(looper);
		}
		else if( distanceY < -SCROLL_MIN_DISTANCE_OFFSET)
		{
			// At the top stop the upward scroll is swallowed without moving.
			if(isToStopRotating && currentPos == topStopCount)
			{
				return true;
			}
			
			if ( distanceY < -SCROLL_MIN_DISTANCE_TO_OVERSHOOT )
			{
				isInScroll = true;
				currentPos--;
			}
			else
			{
				scaleStep -= smoothFactor;
				if( Math.abs(scaleStep) > 0.1f)
				{	
					scaleStep = 0;
					currentPos--;
				}
			}
			looper = new RefreshLoop();
			pool.submit(looper);
		}
		
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		// The hit test uses the right and bottom edges stored by draw, so it matches what was last
		// painted. The first matching row in list order wins.
		for (ListItem data : items)
		{

			if ((e.getX() >= data.x && e.getY() >= data.y && e.getX() <= data.w && e.getY() <= data.h))
			{
				if(listener!=null) listener.onItemClicked(data.getId());
				return true;
			}
		}

		// A tap that hits no row goes to onViewTouchDown, and false is returned.
		if(listener!=null) listener.onViewTouchDown(e);
		return false;
	}

	/**
	 * Steps scaleStep by smoothFactor on each pass, placing the rows and posting a redraw each
	 * time, until no flag remains set.
	 */
	private class RefreshLoop implements Runnable
	{

		@Override
		public void run()
		{
			try
			{
				while(isMoveDownwards || isMoveUpwards || adjustPos)
				{
					if(isMoveUpwards)
					{
						if(isToStopRotating && currentPos == topStopCount)
							break;
						
						scaleStep -= smoothFactor;
						if( Math.abs(scaleStep) >= 0.1f)
						{
							scaleStep = 0.0f;
							isMoveUpwards = false;
							currentPos--;
						}
					}
					else if(isMoveDownwards)
					{
						if(isToStopRotating && currentPos+1 == (items.size() - bottomStopCount))
							break;
						
						scaleStep += smoothFactor;
						if( Math.abs(scaleStep) >= 0.1f)				
						{
							scaleStep = 0.0f;
							isMoveDownwards  = false;
							currentPos++;
						}
					}
					else if(adjustPos)
					{
						// For |scaleStep| ≤ 0.025 the list eases back toward zero. Example with
						// smoothFactor 0.02: 0.02 becomes 0, then adjustPos clears. A larger
						// offset is finished as a full move, so 0.04 becomes a downward move of
						// 0.06, 0.08, 0.10, which resets scaleStep and increments currentPos.
						if( Math.abs(scaleStep)  <= 0.025 )
						{
							if(scaleStep  >= smoothFactor)
								scaleStep -= smoothFactor;
							else if(scaleStep <= -smoothFactor)
								scaleStep += smoothFactor;
							else 
								adjustPos = false;
						}
						else
						{
							adjustPos = false;
							if(scaleStep  >= smoothFactor)
							{
								isMoveUpwards=false;
								isMoveDownwards=true;
							}
							else if(scaleStep <= -smoothFactor)
							{
								isMoveUpwards=true;
								isMoveDownwards=false;
							}
								
						}
					}
					
					updateItemsData(items, currentPos);
					postInvalidate();
				}
				
				// finally update the previous state
				if(isMoveDownwards || isMoveUpwards ) return;
				// This is reached only when no move flag is left set; a stop-count break leaves
				// one set and returns before this.
				updateItemsData(items, currentPos);
				postInvalidate();
				
			}
			catch (Exception e)
			{
			}
		}
	}

	public OnFlingListener getFlingListener()
	{
		return flingListener;
	}


	public void setFlingListener(OnFlingListener listener)
	{
		this.flingListener = listener;
	}

	public OnItemClickListener getListener()
	{
		return listener;
	}
	
	public void setListener(OnItemClickListener listener)
	{
		this.listener = listener;
	}
	
	public void isSetToStopRotating(boolean val)
	{
		isToStopRotating = val;
	}
	public void setTopStopCount(int val)
	{
		topStopCount = val;
	}
	public void setBottomStopCount(int val)
	{
		bottomStopCount = val;
	}

	/**
	 * One row: a bitmap and a label drawn to its right, with a scale and position set by
	 * updateItemsData.
	 */
	class ListItem
	{
		private Bitmap image;
		private String text;
		private float scaleX, scaleY;
		private Matrix matrix;
		public int x, y, w, h, imageW, imageH;
		private Paint p = new Paint();
		private int id;
		private int xIconPadding = 15;
		
		public ListItem( Bitmap image, String text, int x, int y, float scaleX, float scaleY, int size, int id)
		{
			this.image = image;
			this.text = text;
			this.x = x;
			this.y = y;
			this.scaleX = scaleX;
			this.scaleY = scaleY;
			// Until the first draw, w and h hold the bitmap-plus-text size; draw replaces them
			// with absolute right and bottom edges.
			this.w = image.getWidth()+(int)p.measureText(text);
			this.h = image.getHeight();
			this.id = id;

			p.setColor(getContext().getResources().getColor(R.color.vertical_curve_text_color));
			p.setAntiAlias(true);
			p.setTextAlign(Paint.Align.LEFT);
			
			matrix = new Matrix();
		}
		public Bitmap getBitmap()
		{
			return image;
		}

		public String getText()
		{
			return text;
		}

		public void setText(String text)
		{
			this.text = text;
		}

		public int getIconW()
		{
			return imageW;
		}

		public int getIconH()
		{
			return imageH;
		}

		public int getId()
		{
			return id;
		}

		/**
		 * imageW and imageH stay 0 until the matching setter runs, and the layout reads them right
		 * after.
		 */
		public void setScaleX(float scaleX)
		{
			this.scaleX = scaleX;
			if (image != null)
			{
				imageW = (int) (image.getWidth() * scaleX);
			}
		}

		public void setScaleY(float scaleY)
		{
			this.scaleY = scaleY;
			if (image != null)
			{
				imageH = (int) (image.getHeight() * scaleY);
			}
		}
		public void draw(Canvas c, int size)
		{
			if(c == null || (image == null && text.equals(""))) return;
			// The scale is applied before the translate, so the bitmap's top-left corner lands at
			// (x, y).
			matrix.reset();
			matrix.postScale(scaleX, scaleY);
			matrix.postTranslate(x, y);	
			c.drawBitmap(image, matrix, p);
			
			p.setTextSize(scaleX*size);
			// The label size follows scaleX, and the baseline sits half a text height below the
			// icon's middle, which centres the label against the icon.
			c.drawText(text, x+imageW+xIconPadding, y+(imageH>>1)+(p.getTextSize()/2), p);
			// The extra 15 px widen the tap area past the end of the text.
			w = (int) (x+imageW+xIconPadding+p.measureText(text) + 15);
			h = y+imageH;
		}

	}

	public interface OnItemClickListener
	{
		public void onItemClicked(int pos);
		public void onViewTouchDown(MotionEvent e);
	}

	public interface OnFlingListener
	{
		public void onFlinged(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	
		boolean val = false;
	
		// Both D-pad keys report handled even at a stop end; no other key is handled, and those
		// return false without reaching super.
		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
		{
			val = true;
			if(!isToStopRotating || currentPos+1 != (items.size() - bottomStopCount))
			{
				
				isMoveUpwards=false;
				isMoveDownwards=true;
				
				looper = new RefreshLoop();
				pool.submit(looper);
			}
		}
		else if(keyCode == KeyEvent.KEYCODE_DPAD_UP)
		{
			val = true;
			if(!isToStopRotating || currentPos != topStopCount)
			{
				isMoveDownwards=false;
				isMoveUpwards=true;
				
				looper = new RefreshLoop();
				pool.submit(looper);
			}	
		}
		
		return  val;
	}

	protected String getActivityName()
	{
		// The app name resource with a fixed suffix.
		return getResources().getString(R.string.app_name)+" - Vertical Curve UI";
	}

}
