package com.yanzhenjie.nohttp.b;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.yanzhenjie.nohttp.k;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Stores cache rows; every field except the key is transformed before it is written.
 * <p/>
 */
public class c extends com.yanzhenjie.nohttp.db.a<b> {

    private com.yanzhenjie.nohttp.tools.d a;

    public c(Context context) {
        super(new d(context));
        String appName = context.getApplicationInfo().packageName;
        this.a = new com.yanzhenjie.nohttp.tools.d(appName);
    }

    @Override
    public long a(b entity) {
        long rowId = -1;
        SQLiteDatabase sdb = c();
        sdb.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("key", entity.b());
            values.put("head", e(entity.d()));
            // e() takes a String, so the bytes are Base64-encoded first; reading reverses the
            // order: f() first, then Base64.decode.
            values.put("data", e(Base64.encodeToString(entity.e(), Base64.DEFAULT)));
            // The expiry is stored as decimal text so it can pass through e(); reading parses it
            // back with Long.parseLong.
            values.put("local_expires", e(Long.toString(entity.f())));
            // replace() overwrites a conflicting row instead of failing, returning the new row id
            // or -1 on error; the catch also yields -1.
            rowId = sdb.replace(a(), null, values);
            sdb.setTransactionSuccessful();
        } catch (Exception e) {
            rowId = -1;
        } finally {
            // Without setTransactionSuccessful, endTransaction rolls the write back, so a failed
            // put leaves no partial row.
            sdb.endTransaction();
            a(sdb);
        }
        return rowId;
    }

    @Override
    protected String a() {
        return "cache_table";
    }

    @Override
    protected List<b> a(String sql) {
        SQLiteDatabase sdb = b();

        List<b> results = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = sdb.rawQuery(sql, null);
            // An exception on any row ends the loop; rows already read are still returned and the
            // rest are dropped.
            while (!cursor.isClosed() && cursor.moveToNext()) {
                b cache = new b();
                cache.a(cursor.getInt(cursor.getColumnIndex("_id")));
                cache.a(cursor.getString(cursor.getColumnIndex("key")));
                cache.b(f(cursor.getString(cursor.getColumnIndex("head"))));
                cache.a(Base64.decode(f(cursor.getString(cursor.getColumnIndex("data"))), Base64.DEFAULT));
                cache.b(Long.parseLong(f(cursor.getString(cursor.getColumnIndex("local_expires")))));
                results.add(cache);
            }
        } catch (Exception e) {
            k.a(e);
        } finally {
            a(cursor);
            a(sdb);
        }
        return results;
    }

    /**
     * Transforms a field value before it is stored.
     *
     * @param input the stored value.
     * @return the transformed value.
     */
    private String e(String input) {
        return a.a(input);
    }

    /**
     * Reverses {@link #e(String)} on a value read back from the table.
     *
     * @param stored the value read from the table.
     * @return the original value.
     */
    private String f(String stored) {
        return a.b(stored);
    }
}
