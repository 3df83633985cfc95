/*
 * Edit text that moves the cursor to the end after every selection change and swallows a
 * touch-down that comes within 500 ms of the previous touch-down. The cursor rule comes from
 * onSelectionChanged resetting the selection to the text length. The double-tap filter comes from
 * onTouchEvent comparing each touch-down time with lastTime.
 */
package com.dravevel.healthpassportpad.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 输入框：屏蔽快速双击，光标始终保持在末尾
 */

public class MyEditText extends AppCompatEditText {
    /**
     * Starts at 0, so the first tap always passes: the current time minus 0 is far above 500.
     */
    private long lastTime = 0;//标记上次点击的时间

    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Any selection, including a range the user drags, collapses to the end; with the text
        // "abc" the cursor goes to 3.
        setSelection(getText().length());
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                long currentTime = System.currentTimeMillis();        //获取点击时间

                // Taps at 1000 and 1300 ms differ by 300, so the second is swallowed; lastTime
                // still becomes 1300, so a third tap at 1700 (400 later) is swallowed as well.
                if((currentTime - lastTime) < 500){                    //当两次点击时间间隔小于指定的延迟时
                    lastTime = currentTime;
                    return true;                                      //拦截点击事件，不向EditText传递
                }

                lastTime = currentTime;                               //更新上次点击的时间，以便于作下一次判断
                break;
            default:
                break;
        }

        // Only ACTION_DOWN is filtered; every other action, including the up event of a swallowed
        // tap, reaches the superclass.
        return super.onTouchEvent(event);
    }
}
