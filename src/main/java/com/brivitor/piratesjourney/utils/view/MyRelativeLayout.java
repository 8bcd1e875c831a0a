package com.brivitor.piratesjourney.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

/**
 * Root of game_layout. While a text box is edited, the Back key reaches this layout before the
 * soft keyboard takes it, and goes to the IME back listener instead.
 */
public class MyRelativeLayout extends RelativeLayout {

    public interface IMEBackKeyListener {
        void onIMEBackKeyPressed();
    }

    private IMEBackKeyListener imeBackKeyListener = null;

    public MyRelativeLayout(Context context) {
        super(context);
    }

    public MyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImeBackKeyListener(IMEBackKeyListener listener) {
        imeBackKeyListener = listener;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        IMEBackKeyListener listener = imeBackKeyListener;
        if (listener != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                listener.onIMEBackKeyPressed();
            }
            return true;
        }
        return super.dispatchKeyEventPreIme(event);
    }
}
