/*
 * Draws a QR scanner overlay: a translucent mask around a centred square, white corner brackets,
 * and a scan-line bitmap that moves down inside the square. initSize works out the geometry lazily
 * on the first draw, when the view has its size. Each onDraw then schedules a redraw of just the
 * square 10 ms later, which keeps the line moving.
 */
package com.melmelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.iv.imageview.R;

public class ScanMaskView extends View {

    private final Paint maskPaint; // 画笔
    private final Paint traAnglePaint;  //三角点画笔
    private final Bitmap scanLineBitmap;
    /**
     * The scan line's height in px, rounded from 10 dp by dp2px.
     */
    private final int scanLineHeight = dp2px(10);

    /**
     * The scan line's distance in px from the square's top; it grows by 4 on each drawn frame and
     * wraps to 0.
     */
    private int lineOffsetCount =0;

    /**
     * 扫描框大小
     */
    private final int regionWidth;

    int width = 0, height = 0;

    /**
     * 扫描框
     */
    private Rect frame = null;
    private Path path = new Path();

    private Rect lineRect = new Rect();
    /**
     * 构造函数
     *
     * @param context
     */
    public ScanMaskView(final Context context) {
        this(context, null);
    }

    /**
     * 构造函数
     *
     * @param context
     * @param attrs
     */
    public ScanMaskView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 构造函数
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public ScanMaskView(final Context context, final AttributeSet attrs,
                        final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        regionWidth = getResources().getDimensionPixelSize(R.dimen.qrcode_regionwidth);
        // 初始化画笔
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setColor(getResources().getColor(R.color.transparentMask));
        // 初始化三角形画笔
        traAnglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        traAnglePaint.setColor(getResources().getColor(R.color.white));
        traAnglePaint.setStrokeWidth(dp2px(4));
        traAnglePaint.setStyle(Paint.Style.STROKE);

        BitmapDrawable line = (BitmapDrawable) getResources().getDrawable(R.drawable.scan_line);
        scanLineBitmap = line.getBitmap();
    }

    /**
     * 初始化
     */
    private void initSize() {
        // The frame and path are built only once, so a later size change does not move them.
        if (frame == null) {
            width = getWidth();
            height = getHeight();
            int x = width / 2;
            int y = height / 2;
            // Example: regionWidth 600 in a 1080x1920 view gives x=540, y=960, frame
            // (240,660,840,1260) and corner arms 150 px long.
            int edgeLength = regionWidth/4;
            frame = new Rect(x - regionWidth / 2, y - regionWidth / 2,
                    x + regionWidth / 2, y + regionWidth / 2);

            // Each moveTo starts a separate L-shaped corner, so the four brackets are not joined.
            path.moveTo(frame.left + edgeLength, frame.top);
            path.lineTo(frame.left, frame.top);
            path.lineTo(frame.left, frame.top + edgeLength);

            path.moveTo(frame.right - edgeLength, frame.top);
            path.lineTo(frame.right, frame.top);
            path.lineTo(frame.right, frame.top + edgeLength);

            path.moveTo(frame.left, frame.bottom - edgeLength);
            path.lineTo(frame.left, frame.bottom);
            path.lineTo(frame.left + edgeLength, frame.bottom);

            path.moveTo(frame.right - edgeLength, frame.bottom);
            path.lineTo(frame.right, frame.bottom);
            path.lineTo(frame.right, frame.bottom - edgeLength);
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // 初始化
        initSize();

        // The four strips cover everything outside the frame; the +1 bounds leave the frame's
        // right and bottom edge pixels unmasked.
        canvas.drawRect(0,0,width,frame.top,maskPaint);
        canvas.drawRect(0,frame.top,frame.left,(frame.bottom+1),maskPaint);
        canvas.drawRect((frame.right+1),frame.top,width,(frame.bottom+1),maskPaint);
        canvas.drawRect(0,(frame.bottom+1),width,height,maskPaint);



        // 画三角形
        canvas.drawPath(path,traAnglePaint);
        // Example: frame height 600 and line height 30 give a limit of 570, so the offset runs 4,
        // 8, … 572; the next frame draws no line and resets to 0.
        if(lineOffsetCount > (frame.bottom-frame.top-scanLineHeight)){
            lineOffsetCount = 0;
        }else{
            lineOffsetCount += 4;
            lineRect.left = frame.left;
            lineRect.top = frame.top+lineOffsetCount;
            lineRect.right = frame.right;
            lineRect.bottom = frame.top+scanLineHeight+lineOffsetCount;
            canvas.drawBitmap(scanLineBitmap,null,lineRect,new Paint(Paint.ANTI_ALIAS_FLAG));
        }
        //指定更新刷新区域
        postInvalidateDelayed(10,frame.left,frame.top,frame.right,frame.bottom);

    }
    private int dp2px(int dp){
        // Rounds to the nearest pixel, for example 10 dp at density 2.75 gives (int)(27.5+0.5) =
        // 28.
        return  (int) ((dp * getContext().getResources().getDisplayMetrics().density)+0.5f);
    }
}
