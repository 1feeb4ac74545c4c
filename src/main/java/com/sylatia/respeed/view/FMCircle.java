/*
 * Draws three filled concentric circles with the current FM frequency and a tip, and lets the user
 * set that frequency by dragging around the outer ring. onTouchEvent turns each touch point into a
 * clockwise angle from twelve o'clock through computeDegree. It counts wraps past zero in
 * circleCount and maps the total rotation since the press to 0.1 steps added to the frequency held
 * at the press. initCanvas rebuilds the centre and radii on every onDraw, so touch handling
 * depends on at least one draw having happened. On release or cancel the clamped frequency is
 * broadcast with action CONNECT_FM; FMCircleHandler can resend it when it gets a message whose
 * what is 1.
 */
package com.sylatia.respeed.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sylatia.respeed.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 旋转选择 FM 频率的圆盘，松手时把选中的频率广播出去
 */
public class FMCircle extends View {

    /**
     * 6度
     */
    public static final int DEGREES_PER_STEP = 6;
    /**
     * fm 收音机频率
     */
    private double fm = 87.5;
    /**
     * 屏幕密度
     */
    private int mDensity;
    /**
     * 底下基准的大圆的半径
     */
    private int mBlackCircleRadius;
    /**
     * 中间基头的白色圆的半径
     */
    private int mWhiteCircleRadius;
    /**
     * 正中间黄色圆的半径
     */
    private int mYellowCircleRadius;
    /**
     * 中心点
     */
    private Point mCenterPoint;
    /**
     * 黑色圆画笔
     */
    private Paint mBlackCirclePaint;
    /**
     * 白色圆画笔
     */
    private Paint mWhiteCirclePaint;
    /**
     * fm 单位文字
     */
    private Paint mFmTextPaint;
    /**
     * 数字文字
     */
    private Paint mHzTextPaint;
    /**
     * tip文字
     */
    private Paint mTextPaint;
    /**
     * 黄色的圆
     */
    private Paint mYellowCirclePaint;
    /**
     * 画布
     */
    private Canvas mCanvas;
    /**
     * 新建bitmap
     */
    private Bitmap mTempBitmap;
    /**
     * 距离中心的距离
     */
    private double distance;
    /**
     * 按的位置
     */
    private int mTouchPosType = 0;
    /**
     * 保存角度
     */
    private List<Float> degreeList = new ArrayList<>();
    /**
     * 圈数标志
     */
    private int circleCount = 0;
    /**
     * 触摸事件启动设置值
     */
    private double tempFM = 0;
    /**
     * 发送广播标志
     */
    private boolean sendBroadFlag;
    /**
     * down时角度
     */
    private float downDegree = 0;

    private SharedPreferences sp;

    /**
     * All three constructors end in initParam, so the paints and the preferences handle exist
     * before any draw or touch.
     */
    public FMCircle(Context context) {
        super(context);
        initParam(context);
    }

    public FMCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initParam(context);
    }

    public FMCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initParam(context);
    }

    /**
     * initition param
     *
     * @param context
     */
    private void initParam(Context context) {
        // Same preferences file that SettingActivity writes the send interval to.
        sp = context.getSharedPreferences("sendInterval", Context.MODE_PRIVATE); // 读取发送间隔
        // The density is truncated to an int, so a density of 2.75 becomes 2. The text sizes below
        // are 16 or 45 times that value in pixels; at density 3 the frequency text is 135 px.
        mDensity = (int) getContext().getResources().getDisplayMetrics().density;
        // black circle
        mBlackCirclePaint = new Paint();
        mBlackCirclePaint.setAntiAlias(true);
        mBlackCirclePaint.setColor(Color.BLACK);
        mBlackCirclePaint.setStyle(Style.FILL);
        mBlackCirclePaint.setStrokeWidth(2);
        // white circle
        mWhiteCirclePaint = new Paint();
        mWhiteCirclePaint.setAntiAlias(true);
        mWhiteCirclePaint.setColor(Color.WHITE);
        mWhiteCirclePaint.setStyle(Style.FILL);
        mWhiteCirclePaint.setStrokeWidth(2);
        // yellow circle
        mYellowCirclePaint = new Paint();
        mYellowCirclePaint.setAntiAlias(true);
        mYellowCirclePaint.setColor(getResources().getColor(R.color.yellow));
        mYellowCirclePaint.setStyle(Style.FILL);
        mYellowCirclePaint.setStrokeWidth(2);
        // set fm unit text paint
        mFmTextPaint = new Paint();
        mFmTextPaint.setAntiAlias(true);
        mFmTextPaint.setColor(Color.BLACK);
        mFmTextPaint.setTextSize(16 * mDensity);
        mFmTextPaint.setStyle(Style.FILL);
        mFmTextPaint.setStrokeWidth(5);
        // set fm number text paint
        mHzTextPaint = new Paint();
        mHzTextPaint.setAntiAlias(true);
        mHzTextPaint.setColor(Color.BLACK);
        mHzTextPaint.setTextSize(45 * mDensity);
        mHzTextPaint.setStyle(Style.FILL);
        mHzTextPaint.setStrokeWidth(5);
        // set tip text paint
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextSize(16 * mDensity);
        mTextPaint.setStyle(Style.FILL);
        mTextPaint.setStrokeWidth(5);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // This is requested again on every draw, which during a drag follows each invalidate from
        // onTouchEvent, so the parent does not intercept the touch stream while the ring is
        // turned.
        this.getParent().requestDisallowInterceptTouchEvent(true);
        // initCanvas must run first because it sets mCenterPoint and the three radii that
        // drawCircle, drawText and onTouchEvent all read.
        initCanvas(canvas);
        drawCircle(canvas);
        drawText(canvas);
    }

    /**
     * 画文字
     *
     * @param canvas
     */
    private void drawText(Canvas canvas) {
        canvas.save();
        // The frequency is printed through Double's string form, such as 87.5 or 100.0. It sits at
        // a fixed offset left of and above the centre, scaled by the truncated density.
        canvas.drawText(fm + "", mCenterPoint.x - mDensity * 60, mCenterPoint.y
                - mDensity * 15, mHzTextPaint);
        canvas.drawText("FM", mCenterPoint.x + mYellowCircleRadius / 2,
                mCenterPoint.y - mYellowCircleRadius / 2, mFmTextPaint);
        // The tip text is placed half the yellow radius below the centre and 75 density units to
        // its left.
        canvas.drawText(getResources().getString(R.string.fmTips),
                mCenterPoint.x - mDensity * 75, mCenterPoint.y
                        + mYellowCircleRadius / 2, mTextPaint);
        canvas.restore();
    }

    /**
     * 画圆
     *
     * @param canvas
     */
    private void drawCircle(Canvas canvas) {
        // The circles are drawn largest first so each smaller one covers the middle of the
        // previous one. This leaves a black outer ring and a thin white ring around the yellow
        // centre.
        canvas.save();
        // black circle
        canvas.drawCircle(mCenterPoint.x, mCenterPoint.y, mBlackCircleRadius,
                mBlackCirclePaint);
        // white circle
        canvas.drawCircle(mCenterPoint.x, mCenterPoint.y, mWhiteCircleRadius,
                mWhiteCirclePaint);
        // yellow circle
        canvas.drawCircle(mCenterPoint.x, mCenterPoint.y, mYellowCircleRadius,
                mYellowCirclePaint);

        canvas.restore();
    }

    /**
     * 初始化画布
     *
     * @param canvas
     */
    private void initCanvas(Canvas canvas) {
        int w = this.getWidth();
        int h = this.getHeight();
        // initition position
        mCenterPoint = new Point(w / 2, h / 2);
        // All radii come from the height alone. With integer division, h = 600 gives black 300,
        // white 300 - 60 = 240 and yellow 240 - 16 = 224, so the disc fits only when the width is
        // at least the height.
        mBlackCircleRadius = h / 2;
        mWhiteCircleRadius = mBlackCircleRadius - mBlackCircleRadius / 5;
        mYellowCircleRadius = mWhiteCircleRadius - mWhiteCircleRadius / 15;
        // set canvas
        mTempBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas.drawBitmap(mTempBitmap, 0.0F, 0.0F, null);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int pointX = (int) event.getX();
        int pointY = (int) event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The distance decides whether this gesture rotates the dial. tempFM keeps the
                // frequency at the press, so every later value is computed from it rather than
                // added up step by step.
                distance = computeDistanceToCentre(pointX, pointY);
                tempFM = fm;
                // Only presses strictly between half the black radius and the full black radius
                // start a rotation; with a radius of 300 that is a distance between 150 and 300.
                // Any other press sets mTouchPosType to 0, so move and up events are ignored until
                // the next press.
                if (distance < mBlackCircleRadius
                        && distance > (mBlackCircleRadius / 2)) {
                    mTouchPosType = 1;
                    sendBroadFlag = false;
                    // The reference point lies on the positive x axis from the centre, which makes
                    // the first slope in computeDegree zero. The result is 0 at twelve o'clock and
                    // grows clockwise up to 360.
                    downDegree = computeDegree(mCenterPoint.x
                                    + mBlackCircleRadius, mCenterPoint.y, pointX,
                            pointY);
                    // Seeding the list gives the first move a previous angle to compare against
                    // when checking for a wrap.
                    degreeList.add(downDegree);
                } else {
                    mTouchPosType = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchPosType == 1) {
                    float moveDegree = computeDegree(mCenterPoint.x
                                    + mBlackCircleRadius, mCenterPoint.y, pointX,
                            pointY);

                    // A jump of more than 180 degrees between consecutive samples counts as
                    // crossing twelve o'clock. Going from 355 to 5 gives -350, a clockwise wrap,
                    // so circleCount goes up; going from 5 to 355 gives +350, so it goes down.
                    // This relies on samples arriving less than half a turn apart.
                    if ((moveDegree
                            - degreeList.get(degreeList.size() - 1)) < -180) {
                        circleCount++;
                    } else if ((moveDegree
                            - degreeList.get(degreeList.size() - 1)) > 180) {
                        circleCount--;
                    }
                    degreeList.add(moveDegree);
                    // The rotation since the press, corrected by whole turns, is divided into 6
                    // degree steps and rounded toward positive infinity. Pressing at 350 and
                    // turning clockwise to 20 with circleCount 1 gives 20 - 350 + 360 = 30, which
                    // is 5 steps. 31 degrees gives ceil(5.17) = 6, while -31 gives ceil(-5.17) =
                    // -5.
                    int addHZ = (int) (Math.ceil((moveDegree - downDegree
                            + circleCount * 360)
                            / (double) DEGREES_PER_STEP));
                    // Each step is worth 0.1, so 5 steps from 87.5 gives 88.0 before rounding.
                    fm = tempFM + addHZ * 1.0 / 10;
                    DecimalFormat df = new DecimalFormat("0.0",
                            DecimalFormatSymbols.getInstance(Locale.US));
                    // Rounding through a one-decimal format drops float noise such as
                    // 87.80000000001. The format takes a point whatever the locale, so it parses.
                    fm = Double.valueOf(df.format(fm));
                    // The result is clamped to the range 76.0 to 108.0. Each value is derived from
                    // tempFM, so after turning past a limit the frequency moves again only once
                    // the total rotation comes back inside the range: from 107.5, +10 steps shows
                    // 108.0 and turning back 3 still shows 108.0.
                    if (fm < 76) {
                        fm = 76.0;
                    } else if (fm > 108.0) {
                        fm = 108.0;
                    }
                    // invalidate schedules onDraw so the new number shows during the drag.
                    invalidate();
                }
                break;

            // Release and cancel are handled the same way. The final position is computed just as
            // in a move, and then the result is broadcast.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTouchPosType == 1) {
                    float moveDegree = computeDegree(mCenterPoint.x
                                    + mBlackCircleRadius, mCenterPoint.y, pointX,
                            pointY);

                    if ((moveDegree
                            - degreeList.get(degreeList.size() - 1)) < -180) {
                        circleCount++;
                    } else if ((moveDegree
                            - degreeList.get(degreeList.size() - 1)) > 180) {
                        circleCount--;
                    }
                    degreeList.add(moveDegree);
                    int addHZ = (int) (Math.ceil((moveDegree - downDegree
                            + circleCount * 360)
                            / (double) DEGREES_PER_STEP));
                    fm = tempFM + addHZ * 1.0 / 10;
                    DecimalFormat df = new DecimalFormat("0.0",
                            DecimalFormatSymbols.getInstance(Locale.US));
                    fm = Double.valueOf(df.format(fm));
                    if (fm < 76) {
                        fm = 76.0;
                    } else if (fm > 108.0) {
                        fm = 108.0;
                    }
                    invalidate();
                    // Resetting the history and the turn count ends the gesture, so the next press
                    // starts from a fresh angle and zero wraps.
                    degreeList.clear();
                    circleCount = 0;
                    sendBroadCastToFM();
                }
                // Clearing here too leaves the list empty after every gesture, whatever
                // mTouchPosType was.
                degreeList.clear();
                break;
        }
        // Returning true for every action, including presses outside the ring, keeps this view
        // receiving the rest of each gesture.
        return true;
    }

    /**
     * 发送广播给fm
     */
    private void sendBroadCastToFM() {
        // Receivers get the action CONNECT_FM with the frequency as a double extra named fm. From
        // onTouchEvent only the final value of each drag is sent, not the values in between.
        Intent intent = new Intent("CONNECT_FM");
        intent.putExtra("fm", fm);
        getContext().sendBroadcast(intent);
    }

    /**
     * 收到 what == 1 的消息时把当前频率广播出去
     */
    static class FMCircleHandler extends Handler {
        /**
         * The handler keeps a direct reference to the view and reads its fm when the message is
         * handled, not when it was posted. Messages with any other what value are ignored.
         */
        final FMCircle circle;

        FMCircleHandler(FMCircle circle) {
            this.circle = circle;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Intent intent = new Intent("CONNECT_FM");
                intent.putExtra("fm", circle.fm);
                circle.getContext().sendBroadcast(intent);
            }
        }

    }

    /**
     * 计算距离圆心的距离
     *
     * @param pointX
     * @param pointY
     * @return
     */
    private double computeDistanceToCentre(int pointX, int pointY) {
        // This is the Euclidean distance in pixels from the centre, used only to test a press
        // against the ring.
        int x = Math.abs((pointX - mCenterPoint.x));
        int y = Math.abs((pointY - mCenterPoint.y));

        return Math.sqrt(x * x + y * y);
    }

    /**
     * 获取两点和圆心角度
     *
     * @param startX
     * @param startY
     * @param endX
     * @param endY
     * @return
     */
    public float computeDegree(float startX, float startY, float endX,
                                float endY) {
        float centerX = mCenterPoint.x;
        float centerY = mCenterPoint.y;
        // Callers pass a start point level with the centre, so k1 is 0. When endX equals the
        // centre x, k2 is infinite or undefined, but the axis branches below handle those cases
        // without reading tmpDegree.
        double k1 = (double) (startY - centerY) / (startX - centerX);
        double k2 = (double) (endY - centerY) / (endX - centerX);
        // This is the angle between two lines with slopes k1 and k2. With k1 = 0 it reduces to
        // atan(|k2|) in degrees, the acute angle between the touch ray and the horizontal, from 0
        // to 90.
        double tmpDegree = Math.atan(Math.abs(k1 - k2) / (1 + k1 * k2))
                / Math.PI * 180;

        // A point exactly at the centre matches no branch and returns 0.
        float touchDegree = 0;
        // Screen y grows downward, so endY < centre y means above the centre. Each branch turns
        // the acute angle into a clockwise bearing from twelve o'clock: at 45 degrees to the
        // horizontal, upper right gives 45, lower right 135, lower left 225 and upper left 315.
        if (endX > mCenterPoint.x && endY < mCenterPoint.y) { // 第一象限
            touchDegree = (float) (90 - tmpDegree);
        } else if (endX > mCenterPoint.x && endY > mCenterPoint.y) { // 第二象限
            touchDegree = (float) (90 + tmpDegree);
        } else if (endX < mCenterPoint.x && endY > mCenterPoint.y) { // 第三象限
            touchDegree = (float) (270 - tmpDegree);
        } else if (endX < mCenterPoint.x && endY < mCenterPoint.y) { // 第四象限
            touchDegree = (float) (270 + tmpDegree);
        } else if (endX == mCenterPoint.x && endY < mCenterPoint.y) { // y正方向
            touchDegree = 0;
        } else if (endX == mCenterPoint.x && endY > mCenterPoint.y) { // y负方向
            touchDegree = 180;
        } else if (endX > mCenterPoint.x && endY == mCenterPoint.y) { // x正方向
            touchDegree = 90;
        } else if (endX < mCenterPoint.x && endY == mCenterPoint.y) { // x负方向
            touchDegree = 270;
        }

        return touchDegree;
    }

}
