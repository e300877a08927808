/*
 * Draws outlined text. The text is drawn normally, then drawn again on top with the paint in
 * stroke mode and the outline color, after which the color and paint are put back. A stroke color
 * of 0 turns the outline off, so fully transparent black cannot be used as an outline color.
 */
package com.branovel.branovel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import java.lang.reflect.Field;

public class StrokeTextView extends AppCompatTextView
{
    /**
     * 描边宽度
     */
    int strokeWidth = 4;
    /**
     * 描边颜色
     */
    int colorStroke;

    public StrokeTextView(Context context)
    {
        super(context);
    }

    public StrokeTextView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    public StrokeTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public int getColorStroke()
    {
        return colorStroke;
    }

    public void setColorStroke(int colorStroke)
    {
        // Does not redraw; the new color appears at the next draw.
        this.colorStroke = colorStroke;
    }

    public int getStrokeWdith()
    {
        return strokeWidth;
    }

    public void setStrokeWdith(int strokeWidth)
    {
        this.strokeWidth = strokeWidth;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (colorStroke != 0) {
            // 保存原文字颜色
            int textColor = getCurrentTextColor();
            // 绘制轮廓
            setTextColorUseReflection(colorStroke);
            TextPaint paint = getPaint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setFakeBoldText(true);

            // 以描边样式再绘制一次
            super.onDraw(canvas);

            // Restores the saved color and the paint settings, so the next normal pass and text
            // measuring use the fill settings again.
            setTextColorUseReflection(textColor);
            paint.setStrokeWidth(0);
            paint.setFakeBoldText(false);
            // 恢复画笔样式
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Writes TextView's private current-color field directly, which, unlike setTextColor, does not
     * request a redraw from inside onDraw. If the field can't be reached, the error is printed and
     * the color stays as it was, so the outline is drawn in the text's own color.
     */
    private void setTextColorUseReflection(int color)
    {
        Field textColor;
        try {
            textColor = TextView.class.getDeclaredField("mCurTextColor");
            textColor.setAccessible(true);
            textColor.set(this, color);
            textColor.setAccessible(false);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
