/*
 * Connects a native game's text-input requests to a single on-screen Android EditText and the soft
 * keyboard. Each TextObject configures the shared static EditText with its settings on the UI
 * thread and opens the keyboard. Every edit then passes through the TextWatcher callbacks, which
 * hand it to native code on the GL thread via mGLView.queueEvent and block until a volatile flag
 * shows the native call ran. If native code vetoes an edit or the text passes maxLength, the text
 * is rolled back to its previous string. Done, the IME back key or hide() end editing by releasing
 * the view and telling native that editing ended and the keyboard is hidden; init() must run first
 * so imeManager exists, and purge() tears the static state down.
 */
package com.brivitor.piratesjourney.utils.keyboard;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivitor.piratesjourney.GameActivity;
import com.brivitor.piratesjourney.R;
import com.brivitor.piratesjourney.utils.system.DebugUtil;
import com.brivitor.piratesjourney.utils.system.DeviceInfo;
import com.brivitor.piratesjourney.utils.view.MyRelativeLayout;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;

public class TextObject implements TextView.OnEditorActionListener, TextWatcher, View.OnFocusChangeListener, View.OnKeyListener, MyRelativeLayout.IMEBackKeyListener{
    private static final String TAG = "TextObject";
    private static final boolean DEBUG = true;
    private static final boolean DEBUG_EDIT_ACTION = true;
    private static final boolean DEBUG_TEXT_INPUT = true;
    private static final boolean DEBUG_INIT_INFO = true;
    private static final boolean USE_COMPATIBLE_MODE_NO_MOVE = true;
    private static final boolean DEBUG_KEYBOARD_ACTION = true;

    private static final boolean USE_SYS_DEFAULT_KEYBOARD_ADJUST = false; // use sys default set windows adjustResize
    private static final boolean USE_EXTRA_BOTTOM_PADDING = false; // is the bottom padding after keyboard opened

    private static final int COLOR_ALPHA = 0x77FFFFFF;
    private static final int EXTRA_BOTTOM_PADDING = 15;
    private static final float SHOW_KEYBOARD_HEIGHT_TO_SCREEN_HEIGHT_RATIO = 2.0f/3.0f;

    /**
     * Used by setFontSize: incoming sizes are multiplied by 2/3 and then by the device height
     * scale.
     */
    private static final float FONTSIZE_IOS_TO_ANDROID_SCALE = 2.0f/3.0f;
    private static final int FIXED_FONT_SIZE = 22;

    // won't change view layout, use fixed edittext size
    private static final float FIXED_ONELINE_EDITTEXT_HEIGHT_TO_SCREEN_HEIGHT_RATIO = 0.14285714285f;
    /**
     * One-line boxes take 1/7 of the screen height and multi-line boxes 1/4; on a 1400 px screen
     * that is 200 px and 350 px.
     */
    private static final float FIXED_MULTILINE_LINE_EDITTEXT_HEIGHT_TO_SCREEN_HEIGHT_RATIO = 0.25f;

    private static final int COLOR_OPAQUE= 0xFFFFFFFF;
    private static final int ADD_LISTENER_DELAY = 500;
    /**
     * Set true only after initInput has run on the UI or handler thread, so other threads can tell
     * when the constructor's deferred setup has finished.
     */
    private volatile boolean isInitComplete = false;

    /**
     * Static state is shared by every instance: one EditText is created once and reused, and these
     * fields are only cleared by purge().
     */
    public static InputMethodManager imeManager = null;
    public static Timer keyboardTimer = null;
    public static TimerTask keyboardTimerTask = null;
    public static EditText mEditText = null;
    /**
     * True while a box is open; the watcher and editor-action callbacks ignore events while it is
     * false, and releaseSelf clears it.
     */
    public static boolean isShowing = false;

    private String mInputName = null;
    private boolean isMultiLine = false;
    /**
     * Start index of the most recent user edit, recorded in onTextChanged; this differs from the
     * live selection returned by getCursorPosition.
     */
    private int mCursorPosition = 0;

    /**
     * Handshake flags are written on one thread and polled in wait loops on another, hence
     * volatile; isNativeComplete is reused by every native round trip and is also read by getText.
     */
    private volatile boolean isNativeComplete = false;
    private volatile boolean isUIComplete = false;
    private volatile boolean isEndEditing = false;
    private boolean isFromShowKeyboard = false;
    /**
     * Set by setSize's UI runnable and cleared the first time isUnconcernedAction reads it, so
     * exactly one following keyboard state change is skipped.
     */
    private boolean isFromSetSize = false;

    private boolean enabled = true;
    /**
     * Checked in nativeAfterTextChanged; 0 or less means no limit.
     */
    private int maxLength = 0;
    /**
     * Text before the current edit, captured in beforeTextChanged; revertText restores it when an
     * edit is rejected.
     */
    private String originStr = "";
    /**
     * True only inside revertText, so the clear and append it performs neither update originStr
     * nor reach native code.
     */
    private boolean isFromSelfReverse = false;
    /**
     * The before count of the last onTextChanged; a positive value, meaning characters were
     * removed or replaced, makes getText read the live text.
     */
    private int savedBefore = 0;
    /**
     * These strings serve only as monitors for the wait/notify handshakes between threads.
     */
    private String textInputBlock = "";
    private String showBlock = "";
    private String hideBlock = "";
    private String setPosBlock = "";
    /**
     * Native verdict on the last edit, overwritten by each jniChangeCharacter call.
     */
    private volatile boolean canTextChange = true;

    /**
     * Doesn't build the view itself: setup is deferred to initInput, and isInitComplete reports
     * when it has run. If the shared EditText is in any state other than INVISIBLE, setup is
     * delayed by 1000 ms on gameHandler; otherwise it is queued with runOnUiThread, so the
     * constructor returns before either runs.
     */
    public TextObject(final String inputName, final String type, final String keyboardType, String content, final int x, final int y,
            final int w, final int h, final boolean enable, final int alpha, final int fontSize, final int fontColor) throws InterruptedException{
        if(DEBUG_INIT_INFO) {
            DebugUtil.LogInfo(TAG, String.format("Init info:\n"
                    + "m_instname: %s, type: %s, keyboardType: %s, content: %s, x: %d, y: %d, w: %d, h: %d, enable: %s, alpha: %d, fontSize: %d, fontColor: %d",
                    inputName, type, keyboardType, content, x, y, w, h, enable, alpha, fontSize, fontColor));
        }
        isInitComplete = false;
        if(mEditText != null && mEditText.getVisibility() != View.INVISIBLE) {
            GameActivity.gameHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Cleared first so that any watcher still attached ignores the setText that
                    // initInput performs while reconfiguring.
                    isShowing = false;
                    initInput(inputName, type, keyboardType, content, x,
                            y, w, h, enable, alpha, fontSize, fontColor);
                    isInitComplete = true;
                }
            }, 1000L); // the previous input box is still visible, wait before reusing it
        } else {
            GameActivity.gameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isShowing = false;
                    initInput(inputName, type, keyboardType, content, x,
                            y, w, h, enable, alpha, fontSize, fontColor);
                    isInitComplete = true;
                }
            });
        }
    }
    /**
     *  Gets the input method manager and initializes the native side.
     */
    public static void init() {
        imeManager = (InputMethodManager) GameActivity.gameActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        initJNI();
    }

    /**
     * Order matters: the content is loaded while isShowing is still false and before this
     * instance's watcher is attached, so the initial text isn't reported to native. Listeners,
     * focus and the keyboard request come afterward.
     */
    private void initInput(String inputName, String type, String keyboardType,
            String content, int x, int y, int w, int h, boolean enable, int alpha,
            int fontSize, int fontColor) {
        mInputName = inputName;
        enabled = enable;

        //multiple line for textview

        if (type.equals("TextView")) {
            isMultiLine = true;
        }

        float height = DeviceInfo.getScreenHeight();
        int EDITTEXT_HEIGHT = (int) (height * (isMultiLine ? FIXED_MULTILINE_LINE_EDITTEXT_HEIGHT_TO_SCREEN_HEIGHT_RATIO : FIXED_ONELINE_EDITTEXT_HEIGHT_TO_SCREEN_HEIGHT_RATIO));
        DebugUtil.LogInfo(TAG, "EditText Height: " + EDITTEXT_HEIGHT);
        //create when there is no
        if (mEditText == null) {
            mEditText = new EditText(GameActivity.gameActivity);
            mEditText.setPadding(2, 0, 2, 0);
            mEditText.setGravity(Gravity.TOP | Gravity.LEFT);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DeviceInfo.getScreenWidth(), EDITTEXT_HEIGHT);
            lp.leftMargin = 0;
            lp.topMargin = 0;
            GameActivity.gameActivity.getGameLayout().addView(mEditText, lp);
            // IME_ACTION_DONE makes the keyboard's action key report Done to onEditorAction;
            // IME_FLAG_NO_EXTRACT_UI stops landscape keyboards from replacing the game with a
            // full-screen editor.
            mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            mEditText.setBackgroundResource(R.drawable.edit_text_shape);
            mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, FIXED_FONT_SIZE); // use fixed font size

        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mEditText.getLayoutParams();
            lp.height = EDITTEXT_HEIGHT;
            mEditText.setLayoutParams(lp);
        }
        mEditText.bringToFront(); // make sure on top to let user input
        mEditText.setVisibility(View.VISIBLE);
        mEditText.setEnabled(true);
        mEditText.setText(content);
        // Places the cursor after the loaded text.
        mEditText.setSelection(content.length());
        originStr = content;

        setKeyboardType(keyboardType);
        setFontColor(fontColor);
        // Routes the IME back key to onIMEBackKeyPressed until stopEventListening clears it.
        GameActivity.gameActivity.getGameLayout().setImeBackKeyListener(this);
        setEditListener();

        mEditText.requestFocus();
        isEndEditing = false;

        isShowing = true;
        // Asks the window to keep the keyboard visible, then requests it directly for the focused
        // view.
        GameActivity.gameActivity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        imeManager.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT); // show keyboard immediately
        DebugUtil.LogWarn(TAG, "init mEditText complete!");
    }

    /**
     * Builds an ARGB color with the given value as the alpha byte over white; alpha 0x77 gives
     * 0x77FFFFFF. A negative value leaves the background unchanged.
     */
    private void setAlpha(int alpha) {
        if(alpha >= 0) {
            mEditText.setBackgroundColor(alpha << 24 | 0xFFFFFF);
        }
    }

    /**
     * For example, size 30 with a height scale of 1.5 gives 30 × 2/3 × 1.5 = 30, applied in sp,
     * the default unit of setTextSize(float). A negative size leaves the text size unchanged.
     */
    private void setFontSize(int size) {
        if(size >= 0) {
            float changedSize = size * FONTSIZE_IOS_TO_ANDROID_SCALE * DeviceInfo.getHeightScale();
            DebugUtil.LogInfo(TAG, String.format("setFontSize : %d, resize to: %f" , size, changedSize));
            mEditText.setTextSize(changedSize);
        }
    }

    /**
     * Only non-negative ints are applied, so an ARGB color whose alpha byte is 0x80 or more, such
     * as 0xFFFFFFFF, is a negative int and leaves the text color unchanged.
     */
    private void setFontColor(int color) {
        if(color >= 0) {
            mEditText.setTextColor(color);
        }
    }

    /**
     *  Set keyboardtype of input. Set keyboard input type as specified.
     *  see also @setInputType of mEditText
     */
    private void setKeyboardType(String keyboardType) {
        // Null, empty and unrecognized names all fall back to plain text, and several names share
        // a class; for example, NumbersAndPunctuation and NumberPad both give TYPE_CLASS_NUMBER.
        int type = InputType.TYPE_CLASS_TEXT;
        if(keyboardType != null && keyboardType.length() >= 1) {
            if(keyboardType.equals("ASCIICapable")) {
                type = InputType.TYPE_CLASS_TEXT;
            } else if(keyboardType.equals("NumbersAndPunctuation")) {
                type = InputType.TYPE_CLASS_NUMBER;
            } else if(keyboardType.equals("URL")) {
                type = InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT;
            } else if(keyboardType.equals("NumberPad")) {
                type = InputType.TYPE_CLASS_NUMBER;
            } else if(keyboardType.equals("PhonePad")) {
                type = InputType.TYPE_CLASS_PHONE;
            } else if(keyboardType.equals("NamePhonePad")) {
                type = InputType.TYPE_CLASS_TEXT;
            } else if(keyboardType.equals("EmailAddress")) {
                type = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;
            } else if(keyboardType.equals("Password")) {
                type = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
            } else {
                type = InputType.TYPE_CLASS_TEXT;
            }
        }
        // The multi-line flag is OR-ed onto whichever class was chosen above.
        if(isMultiLine) {
            type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }
        mEditText.setInputType(type);
    }
    /**
     * Only Done closes the box: the keyboard is hidden, the window is told to keep it hidden, then
     * the blocking close runs. Returning false also leaves the event to the view's default
     * handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(isShowing) {
            if(DEBUG && DEBUG_EDIT_ACTION) {
                DebugUtil.LogWarn(TAG, String.format("%s onEditorAction, actionId: %d", mInputName, actionId));
            }
            if (actionId == EditorInfo.IME_ACTION_DONE) { // only close the input on IME_ACTION_DONE
                imeManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                GameActivity.gameActivity.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                closeInputFromUIThread();
            }
        }
        return false;
    }
    /**
     * Only logs; returning false lets the EditText process the key normally.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if(isShowing) {
            if(DEBUG && DEBUG_KEYBOARD_ACTION) {
                DebugUtil.LogWarn(TAG, String.format("%s onKey, keyCode: %d", mInputName, keyCode));
            }
        }
        return false;
    }


    /**
     * Reopens the keyboard whenever the box regains focus; imeManager is null after purge, hence
     * the check.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(DEBUG && DEBUG_KEYBOARD_ACTION) {
            DebugUtil.LogWarn(TAG, String.format( "%s onFocusChange, hasFocus: %s", mInputName, hasFocus));
        }
        if(hasFocus && imeManager != null) {
            imeManager.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT); // show keyboard immediately
        }
    }

    /**
     * Follows the same close path as Done in onEditorAction.
     */
    @Override
    public void onIMEBackKeyPressed() {
        imeManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        GameActivity.gameActivity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        closeInputFromUIThread();
    }

    private void closeInputFromUIThread() { // blocks until the native side has ended editing
        // Detaches the back-key route before anything else, so later back presses no longer reach
        // this instance.
        stopEventListening();
        isEndEditing = true;
        isNativeComplete = false;
        // jniEndEditing and jniNotifyKeyboardHidden run on the GL thread. The caller holds
        // hideBlock while running releaseSelf, so the GL runnable cannot enter its block until
        // wait releases the monitor. The loop also covers the case where the GL thread finished
        // first and the flag is already true.
        GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
            @Override public void run() {
                synchronized(hideBlock) {
                    jniEndEditing();
                    jniNotifyKeyboardHidden();
                    isNativeComplete = true;
                    hideBlock.notify();
                }
            }
        });
        synchronized(hideBlock) {
            releaseSelf();
            while(!isNativeComplete){
                try {
                    hideBlock.wait();
                } catch (InterruptedException e) {
                    DebugUtil.LogException(TAG, e);
                }
            }
        }
    }
    /**
     * The set* calls replace any earlier listener, but addTextChangedListener appends, which is
     * why releaseSelf removes this watcher explicitly.
     */
    private void setEditListener() {
        mEditText.setOnFocusChangeListener(this);
        mEditText.setOnKeyListener(this);
        mEditText.setOnEditorActionListener(this);
        mEditText.addTextChangedListener(this);
    }

    /**
     * Returns true once after setSize and clears the flag, so a caller can drop the single
     * keyboard state change a resize causes.
     */
    private boolean isUnconcernedAction() {
        boolean returnValue = false;
        // skip the one state change caused by setSize()
        if(isFromSetSize) {
            isFromSetSize = false;
            DebugUtil.LogInfo(TAG, "onKeyboardStateChanged trim isFromSetSize");
            returnValue = true;
        }
        return returnValue;
    }

    /**
     * Snapshots the pre-edit text as the rollback point, except while the box is closed or
     * revertText itself is editing.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if(DEBUG && DEBUG_TEXT_INPUT) {
            DebugUtil.LogWarn(TAG, String.format("%s beforeTextChanged, content: %s, isShowing? %s, isFromSelfReverse? %s", mInputName, s,
                    isShowing, isFromSelfReverse));
        }
        if(isShowing && !isFromSelfReverse) {
            originStr = s.toString();
        }
    }

    /**
     * Sends each edit to native code: a pure deletion (count 0) is sent as a backspace, otherwise
     * everything from start to the end of the text. Typing x at index 1 of "abc" gives s "axbc",
     * start 1 and count 1, so "xbc" is sent. The call waits until the GL thread has answered.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Recorded before the isShowing check, so revertText's own edits also update it.
        savedBefore = before;
        if(DEBUG && DEBUG_TEXT_INPUT) {
            DebugUtil.LogWarn(TAG, String.format("%s onTextChanged, content: %s, start: %d, before: %d, count: %d, isShowing? %s, isFromSelfReverse? %s",
                    mInputName, s, start, before, count, isShowing, isFromSelfReverse));
        }
        if(isShowing && !isFromSelfReverse) {
            mCursorPosition = start;
            try {
                String str;
                if (count == 0) {
                    str = "\b";
                } else {
                    str = s.toString().substring(start);
                }
                nativeOnTextChanged(str, start, count);
            } catch (InterruptedException e) {
                DebugUtil.LogException(TAG, e);
            }
        }
    }

    /**
     * Hands the finished edit to nativeAfterTextChanged, which confirms it or rolls it back.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if(DEBUG && DEBUG_TEXT_INPUT) {
            DebugUtil.LogWarn(TAG, String.format("%s afterTextChanged, content: %s, isShowing? %s, isFromSelfReverse? %s", mInputName, s,
                    isShowing, isFromSelfReverse));
        }
        if(isShowing && !isFromSelfReverse) {
            try {
                nativeAfterTextChanged(s);
            } catch (InterruptedException e) {
                DebugUtil.LogException(TAG, e);
            }
        }
    }

    /**
     * Only the back-key route is detached here; the view listeners are removed in releaseSelf.
     */
    private void stopEventListening(){
        GameActivity.gameActivity.getGameLayout().setImeBackKeyListener(null);
    }

    /**
     * Queues jniChangeCharacter on the GL thread and waits on textInputBlock until it has run; its
     * boolean result becomes canTextChange, which nativeAfterTextChanged reads next.
     */
    private void nativeOnTextChanged(final String str, final int position, final int range) throws InterruptedException{
        if(DEBUG && DEBUG_TEXT_INPUT) {
            DebugUtil.LogVerbose(TAG, String.format("nativeOnTextChanged start, str: %s, length: %d, position: %d, range: %d",
                    str, str.length(), position, range));
        }
        canTextChange = true;
        // Cleared before queuing; the wait loop exits only after the GL runnable sets it under the
        // same lock.
        isNativeComplete = false;
        GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
            @Override public void run() {
                synchronized(textInputBlock) {
                    canTextChange = jniChangeCharacter(str, position, range);
                    isNativeComplete = true;
                    textInputBlock.notify();
                }
            }
        });
        synchronized(textInputBlock) {
            while(!isNativeComplete){
                textInputBlock.wait();
            }
        }
        if(DEBUG && DEBUG_TEXT_INPUT) {
            DebugUtil.LogVerbose(TAG, "finish nativeOnTextChanged, canTextChange? " + canTextChange);
        }
    }

    /**
     * Rolls the edit back when native refused it or the text exceeds maxLength; otherwise confirms
     * it with jniDidChange on the GL thread, waiting as nativeOnTextChanged does. With maxLength
     * 5, typing a sixth character restores the five-character originStr.
     */
    private void nativeAfterTextChanged(Editable s) throws InterruptedException{
        if(DEBUG && DEBUG_TEXT_INPUT) {
            DebugUtil.LogVerbose(TAG, String.format("start nativeAfterTextChanged, canTextChange? %s", canTextChange));
        }
        if(canTextChange == false) {
            revertText(s);
        } else if(maxLength > 0 && getStringLengthInUTF8(s.toString()) > maxLength) {
                revertText(s);
        } else {
            isNativeComplete = false;
            GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
                @Override public void run() {
                    synchronized(textInputBlock) {
                        jniDidChange();
                        isNativeComplete = true;
                        textInputBlock.notify();
                    }
                }
            });
            synchronized(textInputBlock) {
                while(!isNativeComplete){
                    textInputBlock.wait();
                }
            }
        }
    }

    /**
     * Round-trips the string through UTF-8 bytes and returns the decoded UTF-16 char count, so it
     * counts chars rather than bytes: "é" yields 1, and a character outside the BMP yields 2.
     * Returns 0 if UTF-8 is reported unsupported.
     */
    private int getStringLengthInUTF8(String str) {
        int length = 0;
        try {
            ByteBuffer bb = ByteBuffer.wrap(str.getBytes("UTF-8"));
            CharBuffer cb = Charset.forName("UTF-8").decode(bb);
            length = cb.length();
        } catch (UnsupportedEncodingException e) {
            DebugUtil.LogException(TAG, e);
        }
        return length;
    }

    /**
     * Rewrites the Editable in place. The clear and append fire the watcher callbacks again, and
     * the flag makes them skip native work and originStr updates.
     */
    private void revertText(Editable s) {
        isFromSelfReverse = true;
        s.clear();
        s.append(originStr);
        isFromSelfReverse = false;
    }

    public String getInputName() {
        return mInputName;
    }

    /**
     * Only logs; initInput has already shown the box and opened the keyboard.
     */
    public void show() throws InterruptedException{
        if(DEBUG && DEBUG_INIT_INFO) {
            DebugUtil.LogInfo(TAG, String.format("show, mEditText == null? %s", mEditText == null));
        }
    }

    /**
     * Posts releaseSelf and the keyboard hiding to gameHandler and waits on hideBlock until that
     * has run. It then calls jniEndEditing and jniNotifyKeyboardHidden on the calling thread
     * itself, whereas closeInputFromUIThread queues them to the GL thread.
     */
    public void hide() throws InterruptedException{
        if(DEBUG && DEBUG_INIT_INFO) {
            DebugUtil.LogInfo(TAG, String.format("hide, mEditText == null? %s", mEditText == null));
        }
        stopEventListening();
        isEndEditing = true;
        isUIComplete = false;
        GameActivity.gameHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized(hideBlock) {
                    releaseSelf();
                    imeManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                    GameActivity.gameActivity.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    isUIComplete = true;
                    hideBlock.notify();
                }
            }
        });
        synchronized(hideBlock) {
            while(!isUIComplete){
                hideBlock.wait();
            }
            jniEndEditing();
            jniNotifyKeyboardHidden();
        }
    }

    // scales w and h by the device's width and height scale
    public void setSize(final int w, final int h) {
        if(mEditText != null) {
            // For example, w 200 with a width scale of 1.5 gives 300 px; the casts truncate any
            // fraction.
            final int newW = (int) (w * DeviceInfo.getWidthScale());
            final int newH = (int) (h * DeviceInfo.getHeightScale());
            if(DEBUG) {
                DebugUtil.LogInfo(TAG, String.format("setSize, w %d, h %d, newW %d, newH %d", w, h, newW, newH));
            }
            GameActivity.gameActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Marks the layout change so isUnconcernedAction can skip the one keyboard
                    // state change it triggers.
                    isFromSetSize = true;
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mEditText.getLayoutParams();
                    lp.width = newW;
                    lp.height = newH;
                    mEditText.setLayoutParams(lp);
                }
            });
        }
    }

    /**
     * Scales like setSize, then blocks until the UI thread has applied the new margins;
     * isUIComplete is the handshake flag shared with hide.
     */
    public void setPos(final int x, final int y) {
        final int newX = (int) (x * DeviceInfo.getWidthScale());
        final int newY = (int) (y * DeviceInfo.getHeightScale());
        if(DEBUG) {
            DebugUtil.LogInfo(TAG, String.format("setPos, x %d, y %d, newX %d, newY %d", x, y, newX, newY));
        }
        isUIComplete = false;
        GameActivity.gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized(setPosBlock) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mEditText.getLayoutParams();
                    lp.leftMargin = newX;
                    lp.topMargin = newY;
                    mEditText.setLayoutParams(lp);
                    isUIComplete = true;
                    setPosBlock.notify();
                }
            }
        });
        synchronized(setPosBlock) {
            while(!isUIComplete) {
                try {
                    setPosBlock.wait();
                } catch (InterruptedException e) {
                    DebugUtil.LogException(TAG, e);
                }
            }
        }
    }

    /**
     * Takes effect on the next edit; text already longer than the limit is not trimmed.
     */
    public void setMaxLength(int len) {
        maxLength = len;
    }

    /**
     * Returns the live text if the last edit removed or replaced characters, editing has ended, or
     * the last native round trip finished; otherwise it returns originStr, the text before the
     * current edit.
     */
    public String getText() {
        String result;
        if(savedBefore > 0 || isEndEditing || isNativeComplete) {
            result = mEditText.getText().toString();
        } else {
            result = originStr;
        }
        if(DEBUG) {
            DebugUtil.LogInfo(TAG, String.format("getText: %s", result));
        }
        return result;
    }

    /**
     * Replaces the whole text with the old text plus the new, on the UI thread, so while the box
     * is showing the watcher reports it to native like typed input.
     */
    public void addText(final String text) {
        if(DEBUG) {
            DebugUtil.LogInfo(TAG, String.format("addText: %s", text));
        }
        GameActivity.gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEditText.setText(mEditText.getText().toString() + text);
            }
        });
    }

    /**
     * Asynchronous: returns before the text is actually set.
     */
    public void setText(final String text) {
        if(DEBUG) {
            DebugUtil.LogInfo(TAG, String.format("setText: %s", text));
        }
        GameActivity.gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEditText.setText(text);
            }
        });
    }

    public void setCursorPosition(final int pos) {
        if(DEBUG) {
            DebugUtil.LogInfo(TAG, String.format("setCursorPosition: %d", pos));
        }
        // Ignored when no EditText exists; pos must lie within the current text, or setSelection
        // throws.
        if(mEditText != null) {
            GameActivity.gameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mEditText.setSelection(pos);
                }
            });
        }
    }

    /**
     * Reads the live selection directly, with no thread hop, unlike the setters.
     */
    public int getCursorPosition() {
        return mEditText.getSelectionStart();
    }

    public int getMCursorPosition() {
        if(DEBUG) {
            DebugUtil.LogVerbose(TAG, "getMCursorPosition: " + mCursorPosition);
        }
        return mCursorPosition;
    }
    public void setMCursorPosition(int pos) {
        mCursorPosition = pos;
    }

    public void release() {
        if(DEBUG) {
            DebugUtil.LogWarn(TAG, String.format("%s release", mInputName));
        }
    }
    /**
     * Hides and disables the shared view and detaches every listener this instance added, so the
     * next TextObject can reuse the EditText without this one receiving its events.
     */
    private void releaseSelf() {
        if(DEBUG) {
            DebugUtil.LogWarn(TAG, String.format("%s releaseSelf", mInputName));
        }
        isShowing = false;
        mEditText.clearFocus();
        mEditText.setEnabled(false);
        mEditText.setOnFocusChangeListener(null);
        mEditText.setOnKeyListener(null);
        mEditText.setOnEditorActionListener(null);
        mEditText.removeTextChangedListener(this);
        mEditText.setVisibility(View.INVISIBLE);
    }

    /**
     * Tears down the static state: native release is queued to the GL thread, the timers are
     * cancelled, the EditText is removed from the layout and imeManager is cleared. init() must
     * then run again, and the next instance creates a fresh EditText.
     */
    public static void purge() {
        GameActivity.gameActivity.mGLView.queueEvent(new Runnable(){
            @Override public void run() {
                releaseJNI();
            }
        });
        if(keyboardTimerTask != null) {
            keyboardTimerTask.cancel();
            keyboardTimerTask = null;
        }
        if(keyboardTimer != null) {
            keyboardTimer.cancel();
            keyboardTimer.purge();
            keyboardTimer = null;
        }
        if(mEditText != null) {
            GameActivity.gameActivity.getGameLayout().removeView(mEditText);
            mEditText = null;
        }
        imeManager = null;
    }

    /**
     * Implemented in native code. The calls made here come from GL-thread runnables, except in
     * hide(), which calls jniEndEditing and jniNotifyKeyboardHidden on its own thread.
     */
    public native void jniNotifyKeyboardShown(int duration, int height);
    public native void jniNotifyKeyboardHidden();
    public native void jniBeginEditing();
    public native void jniEndEditing();
    public native boolean jniChangeCharacter(String str, int position, int range);
    public native void jniDidChange();
    private static native void initJNI();
    private static native void releaseJNI();
}
