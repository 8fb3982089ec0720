/*
 * Robolectric tests that store a row through the table subclass and read it back, both through
 * that class and directly from nohttp_cache.db. A second test checks that a store's on/off flag
 * decides which added cookies it returns.
 */
package com.yanzhenjie.nohttp;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.yanzhenjie.nohttp.b.b;
import com.yanzhenjie.nohttp.b.c;
import com.yanzhenjie.nohttp.c.e;
import com.yanzhenjie.nohttp.tools.d;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTableTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void cacheRowReadsBackFromTransformedStoreAndFailedWriteLeavesNoRow() {
		// The anonymous subclass adds a SELECT * over the name that a() gives, so the test can
		// read every row back.
		var table = new c(app) {
			List<b> all() {
				return a("SELECT * FROM " + a());
			}
		};
		h head = new h();
		head.a("ResponseCode", "200");
		head.a("ETag", "\"v1\"");
		b row = new b();
		row.a("GET http://game.example/a");
		row.a(head);
		row.a(new byte[]{0, 1, (byte) 255});
		row.b(1700000000123L);
		// A successful write returns a positive value. The row with a null body returns -1 and is
		// not stored, as the single row read below shows.
		assertTrue(table.a(row) > 0);
		b bad = new b();
		bad.a("GET http://game.example/b");
		bad.a((byte[]) null);
		assertEquals(-1, table.a(bad));

		List<b> rows = table.all();
		assertEquals(1, rows.size());
		b got = rows.get(0);
		assertEquals("GET http://game.example/a", got.b());
		assertEquals(head.a(), got.d());
		assertArrayEquals(new byte[]{0, 1, (byte) 255}, got.e());
		assertEquals(1700000000123L, got.f());
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("nohttp_cache.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor cur = db.rawQuery("SELECT key, head, local_expires FROM cache_table", null)) {
			assertTrue(cur.moveToFirst());
			assertEquals(got.b(), cur.getString(0));
			// In the file, the raw head column must not equal the header text; the next lines
			// compare both columns with the values that were written.
			assertNotEquals(head.a(), cur.getString(1));
			d open = new d(app.getPackageName());
			assertEquals(head.a(), open.b(cur.getString(1)));
			assertEquals("1700000000123", open.b(cur.getString(2)));
		}
	}

	@Test
	public void startCookieStoreIsOnByDefaultAndFollowsItsFlag() {
		// A new instance answers true from a() before any change is made.
		assertTrue(new e(app).a());
		e store = (e) n.a().b;
		URI uri = URI.create("http://game.example/");
		// a(false) returns the same instance, so calls can be chained.
		assertSame(store, store.a(false));
		store.add(uri, new HttpCookie("off", "1"));
		store.a(true).add(uri, new HttpCookie("on", "1"));
		assertEquals("on", store.get(uri).get(0).getName());
		assertEquals(1, store.getCookies().size());
		// While off, getCookies returns nothing; the final a(true) puts the shared instance back
		// the way it started for other tests.
		assertTrue(store.a(false).getCookies().isEmpty());
		store.a(true);
	}
}
