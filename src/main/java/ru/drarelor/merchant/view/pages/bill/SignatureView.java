/*
 * Collects the finger strokes into one path that onDraw paints as a black 4-pixel line, and
 * records whether anything has been drawn since creation or the last clear.
 */
package ru.drarelor.merchant.view.pages.bill;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drawing surface on which the buyer signs with a finger.
 */
public class SignatureView extends View {

    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean empty = true;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    public void clear() {
        path.reset();
        empty = true;
        destroyDrawingCache();
        invalidate();
    }

    public boolean isEmpty() {
        return empty;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch down starts a new stroke at the touch point, so separate strokes are not joined;
        // every event, the down included, then extends the line and marks the view as signed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            path.moveTo(event.getX(), event.getY());
        }
        path.lineTo(event.getX(), event.getY());
        empty = false;
        invalidate();
        return true;
    }
}
