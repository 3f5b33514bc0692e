package com.elravan.gallerylock;

import android.view.View;
import android.widget.TextView;

import com.android.client.SdkManager;
import com.android.core.SettingsStore;
import com.elravan.gallerylock.tool.AppState;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The premium screen shows the price from the remote data; paying is not possible here.
 */
public class AdvancedActivityTest extends RobolectricHost {

    @Test
    public void showsTheRemotePriceAndPayingLeavesTheAppUnpaid() throws Exception {
        SettingsStore.getInstance().put("cf", "{\"data\":{\"price_forever\":4.99}}");
        // the SDK reads "cf" once per process: start it again
        setStatic(SdkManager.class, "remoteConfig", null);
        setStatic(SdkManager.class, "appContext", null);

        AdvancedActivity advanced = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
        assertEquals("$4.99 forever", ((TextView) advanced.findViewById(R.id.price)).getText().toString());

        click(advanced, R.id.payBtn);
        assertFalse(AppState.isPurchased(app));
        assertEquals(View.VISIBLE, advanced.findViewById(R.id.payBtn).getVisibility());
        assertEquals(View.VISIBLE, advanced.findViewById(R.id.price).getVisibility());
    }
}
