/*
 * Exercises DBUtils' order table once the game has started and the database is initialised. Three
 * orders for two users are saved, looked up by user and order id, and listed while open. One is
 * then closed, and its stored columns are read back with raw SQL. The close runs under a pinned
 * default time zone, so the stored hour shows which clock format is used.
 */
package com.brivitor.piratesjourney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.brivitor.piratesjourney.consts.PaymentChannel;
import com.brivitor.piratesjourney.utils.db.DBUtils;
import com.brivitor.piratesjourney.utils.db.GameDB;
import com.brivitor.piratesjourney.utils.store.OrderInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class OrdersStoreTest {

    /**
     * Derives the serial number from the order id, so each row's serial can be checked against its
     * order.
     */
    private static OrderInfo order(String user, String orderId, String itemId, String itemName, PaymentChannel channel) {
        OrderInfo info = new OrderInfo(user, orderId, itemId, channel);
        info.setItemName(itemName);
        info.setSerialNum("serial-" + orderId);
        return info;
    }

    @Test
    public void ordersAreStoredListedWhileOpenAndClosed() throws Exception {
        GameHost.mountEmptySdCard();
        GameHost.startGame();
        DBUtils.init();

        DBUtils.saveOrderInfo(order("anne", "o-1", "skulls_500", "500 skulls", PaymentChannel.PLATFORM_360));
        DBUtils.saveOrderInfo(order("anne", "o-2", "skulls_1200", "1200 skulls", PaymentChannel.GOOGLE_PLAY));
        DBUtils.saveOrderInfo(order("bart", "o-3", "skulls_500", "500 skulls", PaymentChannel.PLATFORM_360));

        assertEquals("1200 skulls", DBUtils.getOrderItemName("anne", "o-2"));
        // A lookup needs both user and order id to match; bart has no order o-2, so the result is
        // null.
        assertNull(DBUtils.getOrderItemName("bart", "o-2"));
        List<OrderInfo> open = DBUtils.getUnclosedOrder("anne");
        assertEquals(2, open.size());
        // Open orders come back in the order they were saved, o-1 before o-2.
        OrderInfo first = open.get(0);
        assertEquals("o-1", first.getOrderId());
        assertEquals("skulls_500", first.getItemId());
        assertEquals("anne", first.getUserName());
        assertEquals(PaymentChannel.PLATFORM_360, first.getPaymentChannel());
        assertEquals(PaymentChannel.GOOGLE_PLAY, open.get(1).getPaymentChannel());
        assertEquals("500 skulls", first.getItemName());
        assertEquals("serial-o-1", first.getSerialNum());
        assertFalse(first.isSucceeded());
        assertFalse(first.isClosed());
        assertTrue(first.getCreateDate(), first.getCreateDate().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertNull(first.getCloseDate());

        // Pinned to a zone where it is 15:xx now, so that a 12-hour clock would store 03.
        TimeZone zone = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks the offset that makes local time 15:xx. At 20 UTC, (15 - 20 + 24) % 24 = 19, which
        // becomes -5 hours; at 3 UTC it is +12.
        int offset = (15 - utcHour + 24) % 24;
        TimeZone.setDefault(new SimpleTimeZone((offset > 12 ? offset - 24 : offset) * 3600000, "afternoon"));
        try {
            DBUtils.closeOrder("anne", "o-1", true);
        } finally {
            // Restored in finally, so a failing close cannot leave later tests in the pinned zone.
            TimeZone.setDefault(zone);
        }

        open = DBUtils.getUnclosedOrder("anne");
        assertEquals(1, open.size());
        assertEquals("o-2", open.get(0).getOrderId());
        assertEquals(1, DBUtils.getUnclosedOrder("bart").size());
        // Closing keeps the row, so its item name stays readable after it leaves the open list.
        assertEquals("500 skulls", DBUtils.getOrderItemName("anne", "o-1"));
        try (Cursor closed = GameDB.sharedDB().getReadableDatabase().rawQuery(
                "SELECT is_succeeded, is_closed, close_date FROM order_info WHERE order_id = ?", new String[] {"o-1"})) {
            assertTrue(closed.moveToFirst());
            assertEquals(1, closed.getInt(0));
            assertEquals(1, closed.getInt(1));
            assertTrue(closed.getString(2), closed.getString(2).matches("\\d{4}-\\d\\d-\\d\\d 15:\\d\\d:\\d\\d"));
        }
        DBUtils.purge();
    }
}
