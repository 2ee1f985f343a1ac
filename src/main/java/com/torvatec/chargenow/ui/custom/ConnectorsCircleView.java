/*
 * Draws a connector count as a fraction inside a donut ring built on DonutProgress. setData stores
 * the numerator and denominator, resets progress and measures their text for centring.
 * onSizeChanged fixes the text baselines and divider line from the view size. onDraw chooses the
 * ring style from the two values, where -1 means unknown and is shown as "-", and tints the arc by
 * how far it reaches. animateCircle then raises progress one step per tick until it reaches
 * numerator*100/denominator.
 */
package com.torvatec.chargenow.ui.custom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.torvatec.chargenow.ChargeNowApp;
import com.torvatec.chargenow.R;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.github.lzyzsd.circleprogress.Utils;

import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Donut showing connectors as a fraction (numerator over denominator).
 * Usage:
 * - set numerator and denominator values with setData
 * - then call animateCircle to fill the progress arc
 */

public class ConnectorsCircleView extends DonutProgress
{

	/**
	 * -1 marks an unknown value; 0 and positive numbers are counts.
	 */
	private int numerator;
	private int denominator;
	private Paint finishedPaint;
	private Paint unfinishedPaint;
	private Paint emptyPaint;
	private Paint numPaint;
	private Paint denPaint;
	private RectF finishedOuterRect;
	private RectF unfinishedOuterRect;
	private RectF mInnerEmptyRect;

	/**
	 * Pixel positions set in onSizeChanged and read only in onDraw.
	 */
	private BigDecimal mTextNumeratorStartY;
	private BigDecimal mTextDenominatorStartY;
	private BigDecimal mDividerStartX;
	private BigDecimal mDividerLineCenterY;
	private BigDecimal mDividerEndX;
	/**
	 * Half text widths set in setData; these stay null until then, so setData must run before the
	 * first draw.
	 */
	private BigDecimal mNumTextFractionStartX;
	private BigDecimal mDenTextFractionStartX;
	private BigDecimal mInnerCircleShift;

	private DashPathEffect mDashPath;
	
	public ConnectorsCircleView(Context context)
	{
		super(context);
	}

	public ConnectorsCircleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ConnectorsCircleView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void initPainters()
	{
		super.initPainters();
		finishedOuterRect = new RectF();
		unfinishedOuterRect = new RectF();
		mInnerEmptyRect = new RectF();
		Paint innerCirclePaint = new Paint();
		innerCirclePaint.setColor(getInnerBackgroundColor());
		innerCirclePaint.setAntiAlias(true);
		finishedPaint = new Paint();
		finishedPaint.setStyle(Paint.Style.STROKE);
		finishedPaint.setAntiAlias(true);
		// Its color is set on each draw by computeProgressColor.
		finishedPaint.setStrokeWidth(getFinishedStrokeWidth());

		unfinishedPaint = new Paint();
		unfinishedPaint.setColor(getUnfinishedStrokeColor());
		unfinishedPaint.setStyle(Paint.Style.STROKE);
		unfinishedPaint.setAntiAlias(true);
		unfinishedPaint.setStrokeWidth(getUnfinishedStrokeWidth());

		emptyPaint = new Paint();
		emptyPaint.setStyle(Paint.Style.STROKE);
		emptyPaint.setAntiAlias(true);
		// Reused for the dashed unknown ring and for the divider; each use sets its own width and
		// effect before drawing.
		emptyPaint.setColor(getFinishedStrokeColor());
		emptyPaint.setStrokeWidth(getUnfinishedStrokeWidth());

		numPaint = new Paint();
		numPaint.setAntiAlias(true);
		numPaint.setTextSize(getTextSize());
		numPaint.setTypeface(Typeface.create(getContext().getString(R.string.fontFamily_medium), Typeface.NORMAL));

		denPaint = new Paint();
		denPaint.setAntiAlias(true);
		denPaint.setTextSize(getTextSize());
		denPaint.setTypeface(Typeface.create(getContext().getString(R.string.fontFamily_medium), Typeface.NORMAL));

		// Dashes 30 px on and 30 px off, with a phase of 2.
		mDashPath = new DashPathEffect(new float[]{30, 30}, 2);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Radius = (w - min stroke + |finished stroke| - unfinished stroke) / 2, rounded up to 4
		// decimals; with w=200 and both strokes 10 this gives 95, and the numerator baseline below
		// becomes 85.
		BigDecimal innerCircleRadius = BigDecimal.valueOf(w).
				subtract(BigDecimal.valueOf(Math.min(getFinishedStrokeWidth(), getUnfinishedStrokeWidth()))).
				add(BigDecimal.valueOf(Math.abs(getFinishedStrokeWidth()))).
				subtract(BigDecimal.valueOf(getUnfinishedStrokeWidth())).
				divide(BigDecimal.valueOf(2), 4, BigDecimal.ROUND_CEILING);
		mInnerCircleShift = BigDecimal.valueOf(Utils.dp2px(getResources(), 3));
		mTextNumeratorStartY = innerCircleRadius.subtract(BigDecimal.valueOf(getFinishedStrokeWidth()));
		// With h=200 the divider sits at y=100 and the denominator baseline at 100+50=150; with
		// w=200 the divider spans x=50 to x=150.
		mDividerLineCenterY = BigDecimal.valueOf(h).divide(BigDecimal.valueOf(2), 4, BigDecimal.ROUND_CEILING);
		mTextDenominatorStartY = mDividerLineCenterY.add(mDividerLineCenterY.divide(BigDecimal.valueOf(2), 4, BigDecimal.ROUND_CEILING));
		mDividerStartX = BigDecimal.valueOf(w).divide(BigDecimal.valueOf(4), 4, BigDecimal.ROUND_CEILING);
		mDividerEndX = BigDecimal.valueOf(w).divide(BigDecimal.valueOf(2), 4, BigDecimal.ROUND_CEILING).add(mDividerStartX);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Set the size of the outer circles
		BigDecimal inset = BigDecimal.valueOf(Math.max(getFinishedStrokeWidth() , getUnfinishedStrokeWidth()));
		// The rect is inset by the wider stroke so the ring stays inside the view, and width is
		// used for both axes; for w=200 with 10 px strokes it spans 10 to 190.
		BigDecimal rectEnd = BigDecimal.valueOf(getWidth()).subtract(inset);
		finishedOuterRect.set(inset.floatValue(), inset.floatValue(), rectEnd.floatValue(), rectEnd.floatValue());
		unfinishedOuterRect.set(inset.floatValue(), inset.floatValue(), rectEnd.floatValue(), rectEnd.floatValue());
		mInnerEmptyRect.set(finishedOuterRect.left + mInnerCircleShift.intValue(), finishedOuterRect.top + mInnerCircleShift.intValue(), finishedOuterRect.right - mInnerCircleShift.intValue(), finishedOuterRect.bottom - mInnerCircleShift.intValue());

		BigDecimal progressAngle = getProgressAngle();

		// A positive numerator draws a coloured arc; zero draws the remaining ring, grey when the
		// denominator is zero or positive and dashed when it is negative; -1 draws grey when the
		// denominator is 0, otherwise a full dashed ring.
		if(numerator > -1)
		{
			if(numerator > 0)
			{
				computeProgressColor();
				// Starting at -90 degrees begins the arc at twelve o'clock.
				canvas.drawArc(finishedOuterRect, -BigDecimal.valueOf(90).floatValue(), progressAngle.floatValue(), false, finishedPaint);
			}
			else
			{
				// Num = 0
				if(numerator == 0 && denominator > 0)
				{
					unfinishedPaint.setColor(ContextCompat.getColor(ChargeNowApp.getContext(), R.color.charge_now_light_gray));
					unfinishedPaint.setPathEffect(null);
					numPaint.setColor(ContextCompat.getColor(ChargeNowApp.getContext(), R.color.charge_now_light_red));
				}
				else if(denominator == 0)
				{
					unfinishedPaint.setColor(ContextCompat.getColor(ChargeNowApp.getContext(), R.color.charge_now_light_gray));
					unfinishedPaint.setPathEffect(null);
					numPaint.setColor(ContextCompat.getColor(ChargeNowApp.getContext(), R.color.circle_connector_denominator_text));
				}
				else
				{
					initDashPaint(unfinishedPaint);
				}

				// The sweep covers what the progress arc leaves; with a zero numerator progress
				// stays 0, because setData resets it and animateCircle only advances positive
				// numerators, so this is a full circle.
				canvas.drawArc(unfinishedOuterRect, progressAngle.subtract(BigDecimal.valueOf(90)).floatValue(), BigDecimal.valueOf(360).subtract(progressAngle).floatValue(), false, unfinishedPaint);
			}
		}
		else
		{
			if(denominator == 0)
			{
				unfinishedPaint.setColor(ContextCompat.getColor(ChargeNowApp.getContext(), R.color.charge_now_light_gray));
				unfinishedPaint.setPathEffect(null);
				canvas.drawArc(unfinishedOuterRect, progressAngle.subtract(BigDecimal.valueOf(90)).floatValue(), BigDecimal.valueOf(360).subtract(progressAngle).floatValue(), false, unfinishedPaint);
			}
			else
			{
				initDashPaint(emptyPaint);
				canvas.drawArc(finishedOuterRect, -BigDecimal.valueOf(90).floatValue(), 360, false, emptyPaint);
		}
		}

        // Reset on every draw because only the numerator colour varies by case.
        denPaint.setColor(ContextCompat.getColor(ChargeNowApp.getContext(), R.color.circle_connector_denominator_text));

		// Draw numerator
		if(numerator == -1)
		{
			// Centred by subtracting half the text width, measured in setData, from the centre x.
			canvas.drawText("-", (canvas.getWidth() / 2 - mNumTextFractionStartX.floatValue()), mTextNumeratorStartY.floatValue(), numPaint);
		}
		else
		{
			canvas.drawText(Integer.toString(numerator), (canvas.getWidth() / 2 - mNumTextFractionStartX.floatValue()), mTextNumeratorStartY.floatValue(), numPaint);
		}

		// Draw divider
		emptyPaint.setColor(getUnfinishedStrokeColor());
		// The 1 dp width overwrites the ring width on emptyPaint; initDashPaint restores it before
		// the next dashed draw.
		emptyPaint.setStrokeWidth(Utils.dp2px(getResources(), 1));
		emptyPaint.setPathEffect(null);
		canvas.drawLine(mDividerStartX.floatValue(), mDividerLineCenterY.floatValue(), mDividerEndX.floatValue(), mDividerLineCenterY.floatValue(), emptyPaint);

		// Draw denominator
		if(denominator == -1)
		{
			canvas.drawText("-", (canvas.getWidth() / 2 - mDenTextFractionStartX.floatValue()), mTextDenominatorStartY.floatValue(), denPaint);
		}
		else
		{
			canvas.drawText(Integer.toString(denominator), (canvas.getWidth() / 2 - mDenTextFractionStartX.floatValue()), mTextDenominatorStartY.floatValue(), denPaint);
		}
	}

	private void initDashPaint(Paint paint)
	{
		// The numerator text takes the dash colour too, matching an unknown ring.
		numPaint.setColor(ContextCompat.getColor(ChargeNowApp.getContext(), R.color.circle_unknown_dash));
		paint.setColor(ContextCompat.getColor(ChargeNowApp.getContext(), R.color.circle_unknown_dash));
		paint.setStrokeWidth(getUnfinishedStrokeWidth());
		paint.setPathEffect(mDashPath);
	}
	
	private void computeProgressColor()
	{
		// Bands are 72 degrees wide, a fifth of the circle, and intValue truncates; for example,
		// progress 50 of max 100 gives 180 degrees, which falls in the light green band.
		if(getProgressAngle().intValue() <= 72)
		{
			numPaint.setColor(ContextCompat.getColor(ChargeNowApp.getContext(), R.color.charge_now_green));
			finishedPaint.setColor(ContextCompat.getColor(ChargeNowApp.getContext(), R.color.charge_now_green));
		}
		else if(getProgressAngle().intValue() > 72 && getProgressAngle().intValue() < 144)
		{
			numPaint.setColor(ContextCompat.getColor(ChargeNowApp.getContext(), R.color.charge_now_less_half_green));
			finishedPaint.setColor(ContextCompat.getColor(ChargeNowApp.getContext(), R.color.charge_now_less_half_green));
		}
		else if(getProgressAngle().intValue() >= 144 && getProgressAngle().intValue() < 216)
		{
			numPaint.setColor(ContextCompat.getColor(ChargeNowApp.getContext(), R.color.charge_now_light_green));
			finishedPaint.setColor(ContextCompat.getColor(ChargeNowApp.getContext(), R.color.charge_now_light_green));
		}
		else if(getProgressAngle().intValue() >= 216 && getProgressAngle().intValue() < 288)
	    {
		    numPaint.setColor(ContextCompat.getColor(ChargeNowApp.getContext(), R.color.charge_now_more_half_green));
		    finishedPaint.setColor(ContextCompat.getColor(ChargeNowApp.getContext(), R.color.charge_now_more_half_green));
	    }
	    else
	    {
		    numPaint.setColor(ContextCompat.getColor(ChargeNowApp.getContext(), R.color.charge_now_dark_green));
		    finishedPaint.setColor(ContextCompat.getColor(ChargeNowApp.getContext(), R.color.charge_now_dark_green));
	    }
	}
	
	private BigDecimal getProgressAngle()
	{
		BigDecimal progress = BigDecimal.valueOf(getProgress());
		BigDecimal max = BigDecimal.valueOf(getMax());
		// Example: 33 of 100 gives 0.33 × 360 = 118.8 degrees. A max of 0 makes divide throw
		// ArithmeticException.
		return progress.divide(max, 4, BigDecimal.ROUND_CEILING).multiply(BigDecimal.valueOf(360));
	}

	public void setData(int numerator, int denominator)
	{
		this.numerator = numerator;
		this.denominator = denominator;
		// Progress starts at 0 so a following animateCircle fills from empty.
		setProgress(0);
		String denText;
		if(denominator == -1)
			denText = "-";
		else
			denText = String.valueOf(denominator);
		String numText;
		if(numerator == -1)
			numText = "-";
		else
			numText = String.valueOf(numerator);
		Rect numBounds = new Rect();
		textPaint.getTextBounds(numText, 0, numText.length(), numBounds);
		int numWidth = (int) textPaint.measureText(numText);
		Rect denBounds = new Rect();
		textPaint.getTextBounds(denText, 0, denText.length(), denBounds);
		int denWidth = (int) textPaint.measureText(denText);
		// Example: a 31 px wide text gives a shift of 15.5, rounded up.
		mNumTextFractionStartX = BigDecimal.valueOf(numWidth).divide(BigDecimal.valueOf(2), 10, BigDecimal.ROUND_UP);
		mDenTextFractionStartX = BigDecimal.valueOf(denWidth).divide(BigDecimal.valueOf(2), 10, BigDecimal.ROUND_UP);
	}

	public void animateCircle()
	{
		// Nothing animates unless the denominator is positive, which rules out unknown and zero
		// totals.
		if(denominator > 0)
		{
			final Timer timer = new Timer();
			// The Timer runs on its own thread, so each tick posts to the UI thread; the context
			// must be an Activity or the cast fails.
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					((Activity) getContext()).runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if(denominator > 0 && numerator > 0)
							{
								// Integer percent: 3 of 8 gives 300/8 = 37, so about 37 ticks of
								// 10 ms each.
								int thresholdStop = numerator * 100 / denominator;
								if(getProgress() < thresholdStop)
								{
									setProgress(getProgress() + 1);
								}
								else
								{
									timer.cancel();
								}
							}
							else
							{
								// Stops the timer if setData has since changed the values so that
								// either one is no longer positive.
								timer.cancel();
							}
						}
					});
				}
			}, 1000, 10);
		}
	}
}
