/*
 * Robolectric tests for engine-driven text boxes. A TextObject built on the GL thread shows the
 * static EditText over the game layout and maps keyboard type names to input types. It reports
 * each edit to the engine as a jniChangeCharacter call, and it ends editing on IME done, on the
 * back key or when the engine hides it. setUp starts the game on an empty SD card. tearDown clears
 * the system property the test engine reads to refuse text, so a refusing test cannot leak into
 * the next one.
 */
package com.brivitor.piratesjourney;

import static com.brivitor.piratesjourney.GameHost.awaitEngineCall;
import static com.brivitor.piratesjourney.GameHost.engineCalls;
import static com.brivitor.piratesjourney.GameHost.onGlThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.brivitor.piratesjourney.utils.keyboard.TextObject;
import com.brivitor.piratesjourney.utils.system.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TextInputTest {
    private GameActivity game;
    private InputMethodManager ime;

    @Before
    public void setUp() throws Exception {
        GameHost.mountEmptySdCard();
        game = GameHost.startGame().get();
        ime = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @After
    public void tearDown() {
        System.clearProperty("piratesjourney.engine.acceptText");
    }

    /** The engine creates a text box from the GL thread. */
    private TextObject create(String type, String keyboard, String content) {
        // The box is built on the GL thread, where the engine creates it; onGlThread hands the
        // constructed object back.
        TextObject box = onGlThread(() -> new TextObject("name", type, keyboard, content, 10, 20, 300, 40, true, 255, 20, 0x112233));
        // a box that is still shown is reused after a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The log is cleared after creation, so later contains checks only see calls caused by the
        // test's own edits.
        GameHost.clearEngineCalls();
        return box;
    }

    private static EditText shown() {
        // mEditText is static, so this returns whichever view is currently shown without needing a
        // box reference.
        return TextObject.mEditText;
    }

    @Test
    public void textBoxShowsContentAndTypingReachesTheEngine() {
        TextObject box = create("TextField", "EmailAddress", "abc");

        EditText text = shown();
        assertEquals(game.getGameLayout(), text.getParent());
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("abc", text.getText().toString());
        // Content "abc" leaves the cursor at its end, index 3.
        assertEquals(3, text.getSelectionStart());
        // EmailAddress maps to the text class with the email variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, text.getInputType());
        assertTrue(shadowOf(ime).isSoftInputVisible());
        assertEquals("abc", onGlThread(box::getText));

        text.append("d");
        // The insertion is reported as the inserted string "d", start 3 and count 1, accepted with
        // true, and then followed by jniDidChange.
        assertTrue(engineCalls().contains("[engine] jniChangeCharacter(\"d\", 3, 1) -> true\n[engine] jniDidChange()"));
        assertEquals("abcd", onGlThread(box::getText));
        text.getText().delete(3, 4);
        // Deleting the character at 3 is reported as a backspace string at start 3 with count 0.
        assertTrue(engineCalls().contains("[engine] jniChangeCharacter(\"\b\", 3, 0) -> true"));
        assertEquals("abc", text.getText().toString());
    }

    @Test
    public void textViewIsMultiLineAndKeyboardTypesMapToInputTypes() {
        create("TextView", "NumberPad", "");
        // A TextView gets the multi-line flag on top of its keyboard type; each create replaces
        // the type of the shown view.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_MULTI_LINE, shown().getInputType());
        create("TextField", "Password", "");
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, shown().getInputType());
        create("TextField", "PhonePad", "");
        assertEquals(InputType.TYPE_CLASS_PHONE, shown().getInputType());
    }

    @Test
    public void changesTheEngineRefusesOrPastMaxLengthRevert() {
        TextObject box = create("TextField", "ASCIICapable", "abc");
        EditText text = shown();

        // With this property set the test engine returns false, so the append is rolled back and
        // jniDidChange never follows.
        System.setProperty("piratesjourney.engine.acceptText", "false");
        text.append("d");
        assertEquals("abc", text.getText().toString());
        assertFalse(engineCalls().contains("jniDidChange"));

        System.clearProperty("piratesjourney.engine.acceptText");
        box.setMaxLength(4);
        // "海" is one UTF-16 char, so "abc海" has length 4 and fits the limit; adding "e" would make
        // 5 and is reverted.
        text.append("海");
        assertEquals("abc海", text.getText().toString());
        text.append("e");
        assertEquals("abc海", text.getText().toString());
    }

    @Test
    public void imeDoneEndsEditing() {
        create("TextField", "ASCIICapable", "abc");

        shown().onEditorAction(EditorInfo.IME_ACTION_DONE);

        // Done sends jniEndEditing before jniNotifyKeyboardHidden, in that order, and leaves the
        // view INVISIBLE rather than removed.
        assertTrue(engineCalls().contains("[engine] jniEndEditing()\n[engine] jniNotifyKeyboardHidden()"));
        assertEquals(View.INVISIBLE, shown().getVisibility());
    }

    @Test
    public void backWhileTheKeyboardIsUpEndsEditing() {
        create("TextField", "ASCIICapable", "abc");

        View decor = game.getWindow().getDecorView();
        // While editing, both the down and the up of the back key are consumed before the IME sees
        // them.
        assertTrue(decor.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(decor.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));

        assertTrue(engineCalls().contains("[engine] jniEndEditing()\n[engine] jniNotifyKeyboardHidden()"));
        assertEquals(View.INVISIBLE, shown().getVisibility());
        // Once editing has ended, the back key is no longer consumed here and falls through to
        // normal handling.
        assertFalse(decor.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void engineCallsWorkOnTheShownBox() {
        TextObject box = create("TextField", "ASCIICapable", "abc");
        EditText text = shown();

        // The setters run on the GL thread as the engine calls them; the main looper is idled
        // afterwards so the resulting view changes are applied before the layout is checked.
        onGlThread(() -> {
            box.setPos(100, 50);
            box.setSize(200, 60);
            box.setText("hello");
            box.addText(" sea");
            box.setCursorPosition(2);
            return null;
        });
        shadowOf(Looper.getMainLooper()).idle();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) text.getLayoutParams();
        // Engine coordinates are scaled by DeviceInfo's width and height factors and truncated to
        // int, both for the margins and for the size.
        assertEquals((int) (100 * DeviceInfo.getWidthScale()), lp.leftMargin);
        assertEquals((int) (50 * DeviceInfo.getHeightScale()), lp.topMargin);
        assertEquals((int) (200 * DeviceInfo.getWidthScale()), lp.width);
        assertEquals((int) (60 * DeviceInfo.getHeightScale()), lp.height);
        // setText replaces the content and addText appends to it, giving "hello" plus " sea".
        assertEquals("hello sea", onGlThread(box::getText));
        assertEquals(2, text.getSelectionStart());

        onGlThread(() -> {
            box.hide();
            return null;
        });
        // Hiding completes asynchronously, so the keyboard-hidden notification is awaited before
        // the view state is checked.
        awaitEngineCall("jniNotifyKeyboardHidden()");
        assertEquals(View.INVISIBLE, text.getVisibility());
        assertFalse(shadowOf(ime).isSoftInputVisible());
    }
}
