/*
 * Wraps the order_info table of GameDB's writable database behind static calls that record in-app
 * payment orders, close them with a result, and read them back by user. init must run before any
 * call; the read methods and saveOrderInfo do nothing and return empty results while the handle is
 * null, and purge closes it. Writes are synchronized on the class, and reads are not.
 */
package com.brivitor.piratesjourney.utils.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.brivitor.piratesjourney.consts.PaymentChannel;
import com.brivitor.piratesjourney.utils.store.OrderInfo;
import com.brivitor.piratesjourney.utils.system.DebugUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DBUtils {

    private static final boolean DEBUG = false;
    private static final String TAG = "DBUtils";
    
    /**
     * Shared by all methods; set by init and cleared by purge.
     */
    private static SQLiteDatabase mDb = null;
    
    public static void init() {
        mDb = GameDB.sharedDB().getWritableDatabase();
    }
    
    /**
     * Counts rows with this order id for any user; returns false when no database is open.
     */
    public boolean isOrderSaved(String strOrderId) {
        boolean isSaved = false;
        if(mDb != null) {
            Cursor cursor = mDb.rawQuery("SELECT count(*) FROM order_info where order_id = ?", new String[]{strOrderId});
            if(cursor.moveToFirst()) {
                if(cursor.getInt(0) > 0) {
                    isSaved = true;
                }
            }
            cursor.close();
        }
        return isSaved;
    }
    
    /**
     * 保存订单到本地数据库
     */
    public synchronized static void saveOrderInfo(OrderInfo info){
        try{
            if(mDb != null) {
                // Only six columns are given, so is_succeeded and is_closed start at 0 and
                // create_date takes the database's current local time. SQLException is logged and
                // swallowed, so a failed insert is silent to the caller.
                mDb.execSQL("INSERT INTO order_info("
                        + "order_id, "
                        + "item_id, "
                        + "user_name, "
                        + "payment_channel, "
                        + "item_name, "
                        + "serial_num)"
                        + " VALUES(?, ?, ?, ?, ?, ?);", new Object[] {
                        info.getOrderId(), info.getItemId(), info.getUserName(), info.getPaymentChannel().value(), info.getItemName(), info.getSerialNum()});
            }
        }catch(SQLException e){
            DebugUtil.LogException(TAG,e);
        }
    }
    
    public static synchronized void closeOrder(String strUserName, String strOrderId, boolean isOrderSucceeded) {
        try{
            // Marks matching rows closed and records the result as 1 or 0. close_date uses the
            // same yyyy-MM-dd HH:mm:ss form as the create_date default. Both user name and order
            // id must match, and matching no row is not an error.
            mDb.execSQL("UPDATE order_info" 
                    + " SET is_closed=1" 
                    + " , close_date"
                    + "=?" + " , is_succeeded"
                    + "=?" + " WHERE user_name" 
                    + " = ? and order_id = ?",
                    new Object[] { 
                    (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()),
                    ((isOrderSucceeded) ? 1 : 0) ,strUserName, strOrderId});
        } catch (SQLException e) {
            DebugUtil.LogException(TAG,e);
        }
    }
    
    public static String getOrderItemName(String strUserName, String strOrderId) {
        if(mDb != null) {
            Cursor c = mDb.rawQuery("SELECT item_name" + 
                    " FROM order_info WHERE " 
                    + "order_id = ? AND "+
                    "user_name = ?", 
                    new String[] {strOrderId, strUserName});
            
            // Takes the first match only; null means no row or no open database.
            if(c.moveToNext()){
                String itemName = c.getString(0);
                c.close();
                return itemName;
            }
            c.close();
        }
        return null;
    }

    public static ArrayList<OrderInfo> getUnclosedOrder(String strUserName) {
        ArrayList<OrderInfo> retList = new ArrayList<OrderInfo>();
        if(mDb != null) {
            // Returns only rows still open, with is_closed 0, and an empty list rather than null
            // when there are none.
            Cursor c = mDb.rawQuery("SELECT * FROM order_info WHERE " + 
                    "user_name = ? AND is_closed = 0", 
                    new String[] {strUserName});

            while(c.moveToNext()){
                OrderInfo info = new OrderInfo();
                info.setOrderId(c.getString(c.getColumnIndex("order_id")));
                info.setItemId(c.getString(c.getColumnIndex("item_id")));
                info.setUserName(c.getString(c.getColumnIndex("user_name")));
                // The stored integer comes from PaymentChannel.value() in saveOrderInfo and is
                // mapped back through PaymentChannel.valueOf.
                info.setPaymentChannel(PaymentChannel.valueOf(c.getInt(c.getColumnIndex("payment_channel"))));
                info.setItemName(c.getString(c.getColumnIndex("item_name")));
                info.setSerialNum(c.getString(c.getColumnIndex("serial_num")));
                info.setSucceeded(c.getInt(c.getColumnIndex("is_succeeded")) != 0);
                info.setCreateDate(c.getString(c.getColumnIndex("create_date")));
                info.setCloseDate(c.getString(c.getColumnIndex("close_date")));
                info.setClosed(c.getInt(c.getColumnIndex("is_closed")) != 0);
                retList.add(info);
            }
            c.close();
        }
        return retList;
    }

    public static void purge() {
        // init must run again before further use.
        mDb.close();
        mDb = null;
    }
}
