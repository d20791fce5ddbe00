package com.obbelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    @Test
    public void bundleGivesStringsImagesAndTable() {
        Context ctx = RuntimeEnvironment.getApplication();

        assertEquals("Pay 0.99 EUR", AppResources.getString(ctx, "cc_pay_title", "0.99 EUR"));
        assertNotNull(AppResources.getDrawable(ctx, "cart"));

        Cursor cursor = PaymentDatabase.getInstance(ctx).getDatabase().rawQuery("SELECT COUNT(*) FROM messages", null);
        assertTrue(cursor.moveToFirst());
        assertEquals(0, cursor.getInt(0));
        cursor.close();

        // an upgrade whose script is missing fails, so the version is not raised past it
        try {
            new DatabaseHelper(ctx).onUpgrade(PaymentDatabase.getInstance(ctx).getDatabase(), 6, 7);
            fail("upgrade without script 007 passed");
        } catch (SQLException expected) {
        }
    }
}
