/*
 * Draws text with an outline by painting it twice in each onDraw: first in the outer color with a
 * thick, fake-bold stroke, then in the inner color with no stroke on top of it. Only the first
 * constructor sets the two colors; the other constructors leave both at 0.
 */
package com.zenbevio.notification;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import java.lang.reflect.Field;

public class NotifyTextView extends TextView{
	private TextPaint m_TextPaint;
	
	int mInnerColor, mOuterColor;
	
	public NotifyTextView(Context context,int outercolor,int innercolor){
		super(context);
		m_TextPaint = getPaint();
		this.mInnerColor = innercolor;
		this.mOuterColor = outercolor;
	}
	
	public NotifyTextView(Context context) {
		super(context);
		m_TextPaint = getPaint();
	}
		
	public NotifyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_TextPaint = getPaint();
	}

	public NotifyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_TextPaint = getPaint();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		//设置绘制外层描边区域
		setTextColorUseReflection(mOuterColor);
		// A 3-pixel stroke with FILL_AND_STROKE widens each glyph, so the rim that the thinner
		// second pass leaves uncovered shows as the outline.
		m_TextPaint.setStrokeWidth(3F);
		m_TextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		m_TextPaint.setFakeBoldText(true);
		super.onDraw(canvas);
			
		//设置绘制内文字
		setTextColorUseReflection(mInnerColor);
		m_TextPaint.setStrokeWidth(0);
		m_TextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		m_TextPaint.setFakeBoldText(false);
		m_TextPaint.setShadowLayer(0, 0, 0, 0);
		super.onDraw(canvas);
	}
	
	/**
	 * Writes TextView's private current-color field, which TextView reads when it draws, and also
	 * sets the paint color; if reflection fails, the error is printed and only the paint color
	 * changes.
	 */
	private void setTextColorUseReflection(int color){
		Field textColorField;
		try {
			textColorField = TextView.class.getDeclaredField("mCurTextColor");
			textColorField.setAccessible(true);
			textColorField.set(this, color);
			textColorField.setAccessible(false);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		m_TextPaint.setColor(color);
	}
}
