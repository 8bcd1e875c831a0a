/*
 * Checks static helpers against fixed inputs: DataUtils size formatting, LocaleUitls language-code
 * mappings, and CommonUtils hashing and URL coding.
 */
package com.brivitor.piratesjourney;

import static org.junit.Assert.assertEquals;

import com.brivitor.piratesjourney.utils.common.CommonUtils;
import com.brivitor.piratesjourney.utils.common.LocaleUitls;
import com.brivitor.piratesjourney.utils.data.DataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void formatSizeTakesTheUnitPast900AndDecimalsBySize() {
        // 900 bytes stays in B, while 1000 moves to KB as 1000 / 1024 ≈ 0.977, printed 0.98; each
        // unit step divides by 1024.
        assertEquals("900B", DataUtils.formatSize(900));
        assertEquals("0.98KB", DataUtils.formatSize(1000));
        assertEquals("5.00KB", DataUtils.formatSize(5 * 1024));
        // With the second argument true, fewer decimals are kept as the number grows: one in
        // 5.0KB, none in 50MB.
        assertEquals("5.0KB", DataUtils.formatSize(5 * 1024, true));
        assertEquals("50.00MB", DataUtils.formatSize(50L * 1024 * 1024));
        assertEquals("50MB", DataUtils.formatSize(50L * 1024 * 1024, true));
        assertEquals("500GB", DataUtils.formatSize(500L * 1024 * 1024 * 1024));
    }

    @Test
    public void localeMappings() throws Exception {
        GameHost.mountEmptySdCard();
        GameHost.startGame();

        // The lookups accept an upper-case code and map Lua's cn to simplified and zh to
        // traditional Chinese. An unknown code falls back to en or Locale.US.
        assertEquals("zh_Hans", LocaleUitls.getIOSLanguageCodeFromJava("ZH"));
        assertEquals("fr", LocaleUitls.getIOSLanguageCodeFromJava("fr"));
        assertEquals("zh", LocaleUitls.getJavaLanguageCodeFromIOS("zh_Hant"));
        assertEquals("ko", LocaleUitls.getJavaLanguageCodeFromIOS("ko"));
        assertEquals("zh_Hans", LocaleUitls.getIOSLanguageCodeFromLua("cn"));
        assertEquals("zh_Hant", LocaleUitls.getIOSLanguageCodeFromLua("zh"));
        assertEquals("ko", LocaleUitls.getIOSLanguageCodeFromLua("kr"));
        assertEquals("en", LocaleUitls.getIOSLanguageCodeFromLua("xx"));
        assertEquals(Locale.JAPAN, LocaleUitls.getLocaleByIOSLanguageCode("ja"));
        assertEquals(Locale.US, LocaleUitls.getLocaleByIOSLanguageCode("xx"));
    }

    @Test
    public void md5AndUrlCoding() {
        // md5Encode returns upper-case hex; urlEncode writes a space as '+' and escapes &, = and
        // /, and urlDecode reverses it.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", CommonUtils.md5Encode("abc"));
        assertEquals("a+b%26c%3D%2F", CommonUtils.urlEncode("a b&c=/"));
        assertEquals("a b&c=/", CommonUtils.urlDecode("a+b%26c%3D%2F"));
    }
}
