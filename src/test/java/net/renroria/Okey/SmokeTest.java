package net.renroria.Okey;

import static org.junit.Assert.assertNotNull;

import net.renroria.Okey.ui.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        IntroActivity a = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertNotNull(a.findViewById(R.id.guest_login));
    }
}
