/*
 * Turns raw touch events on a view into tap, double-tap and drag callbacks for a subclass.
 * ACTION_DOWN records the start point, and move events are counted up to MAX_COUNT_MOVE before the
 * gesture counts as a drag. The first move after that classifies the drag once, and every later
 * move reports its offset from the start point. On release, a short gesture is a tap: a second tap
 * inside the wait window fires onDoubleClick and cancels the pending single click, otherwise
 * onClick is posted after a delay. startPoint, type and countMove carry over between events and
 * are reset on up or cancel.
 */
package ru.synovia.vesti.player;

import android.graphics.Point;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.Date;

public abstract class MainTouchListener implements View.OnTouchListener
{
    public static final int RIGHT_MOVE = 1;
    public static final int LEFT_MOVE = 2;
    public static final int HORIZONTAL_MOVE = 3;

    /**
     * Set only on ACTION_DOWN; every drag offset is measured from here, not from the previous
     * move.
     */
    private Point startPoint = new Point();
    private Point endPoint = new Point();
    private long lastTimeUp = 0;
    /**
     * 0 means the current drag is not classified yet; otherwise one of the three move constants.
     */
    private int type = 0;
    /**
     * Moves seen in the current gesture; once it reaches MAX_COUNT_MOVE the gesture is treated as
     * a drag.
     */
    private int countMove;
    /**
     * Milliseconds allowed between two taps, and also the delay before a single onClick fires.
     */
    private static final int LONF_WAINT_DOUBLE_CLICK = 300;
    private Handler handlerDoubleClick;
    private static final int MAX_COUNT_MOVE = 8;

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        int action = event.getAction();
        switch(action){
            case MotionEvent.ACTION_DOWN:
                startPoint.set((int) event.getX(), (int) event.getY());
                break;
            case MotionEvent.ACTION_MOVE:

                // gestures starting in the top tenth of the screen are ignored
                int height = (int) LBUtils.getHeightScreen(v.getContext());
                // Returning here leaves countMove unchanged, so a gesture that starts this high
                // still ends as a tap on release.
                if(startPoint.y < height / 10.0f) return false;

                // the first few move events only confirm that this is a drag, not a tap
                if(MAX_COUNT_MOVE > countMove){
                    countMove++;
                } else {
                    // Offsets are start minus current, so moving up or left gives positive values:
                    // a start y of 800 and a current y of 650 give 150.
                    endPoint.set((int) event.getX(), (int) event.getY());
                    switch (type){
                        case RIGHT_MOVE:
                            onMoveRightVertical(startPoint.y - endPoint.y);
                            break;
                        case LEFT_MOVE:
                            onMoveLeftVertical(startPoint.y - endPoint.y);
                            break;
                        case HORIZONTAL_MOVE:
                            onMoveHorizonal(startPoint.x - endPoint.x);
                            break;
                        default:
                            // The move that classifies gives no offset. For example, dx 20 and dy
                            // 60 make it vertical, and the side comes from the start x against
                            // half the screen width.
                            if (Math.abs(startPoint.x - endPoint.x) < Math.abs(startPoint.y - endPoint.y)) {
                                int width = (int) LBUtils.getWidthScreen(v.getContext());
                                if (startPoint.x > width / 2.0f) {
                                    type = RIGHT_MOVE;
                                } else {
                                    type = LEFT_MOVE;
                                }
                            } else {
                                type = HORIZONTAL_MOVE;
                            }

                            onStartMove(type);
                            break;
                    }

                }
                return true;
            case MotionEvent.ACTION_UP:

                if(MAX_COUNT_MOVE > countMove){
                    // Compares with the previous tap's release time: releases at 1000 ms and 1200
                    // ms differ by 200, under 300, so this is a double click.
                    if((getNowTime()-lastTimeUp) < LONF_WAINT_DOUBLE_CLICK){
                        onDoubleClick();
                        stopWaintDoubleClick();
                    } else {
                        lastTimeUp = getNowTime();
                        waintDoubleClick();
                    }
                } else {
                    onEndMove(type);
                    // Cleared so the next drag is classified again from its own first moves.
                    type = 0;
                }
                countMove = 0;
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag ends as a lifted one does; a cancelled tap is dropped.
                if(MAX_COUNT_MOVE <= countMove) onEndMove(type);
                type = 0;
                countMove = 0;
                break;
        }
        return false;
    }

    private long getNowTime(){
        return new Date().getTime();
    }

    /**
     * Removing any callback already queued keeps only one onClick pending; the new Handler posts
     * to the looper of the calling thread.
     */
    void waintDoubleClick(){
        if(handlerDoubleClick != null) {
            handlerDoubleClick.removeCallbacks(onClickRunnable);
        }
        handlerDoubleClick = new Handler();
        handlerDoubleClick.postDelayed(onClickRunnable, LONF_WAINT_DOUBLE_CLICK);
    }
    void stopWaintDoubleClick(){
        if(handlerDoubleClick != null) {
            handlerDoubleClick.removeCallbacks(onClickRunnable);
        }
    }
    /**
     * Runs only if no second tap cancelled it within the wait window.
     */
    Runnable onClickRunnable = new Runnable() {
        @Override
        public void run() {
            onClick();
        }
    };

    /**
     * For both vertical callbacks the value is positive when the finger moved up from its start
     * point.
     */
    abstract void onMoveLeftVertical(int y);
    abstract void onMoveRightVertical(int y);
    abstract void onMoveHorizonal(int x);
    abstract void onClick();
    abstract void onDoubleClick();
    abstract void onStartMove(int type);
    abstract void onEndMove(int type);
}
