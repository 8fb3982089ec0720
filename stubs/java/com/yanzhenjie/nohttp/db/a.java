// Stand-in for the HTTP library's SQLite table base (outside code): a subclass names the table,
// writes a row and reads rows by SQL; this opens and closes databases and cursors.
package com.yanzhenjie.nohttp.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public abstract class a<T extends b> {
    private final SQLiteOpenHelper a;

    public a(SQLiteOpenHelper helper) {
        a = helper;
    }

    public abstract long a(T entity);

    protected abstract String a();

    protected abstract List<T> a(String sql);

    protected SQLiteDatabase b() {
        return a.getReadableDatabase();
    }

    protected SQLiteDatabase c() {
        return a.getWritableDatabase();
    }

    protected void a(SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    protected void a(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
