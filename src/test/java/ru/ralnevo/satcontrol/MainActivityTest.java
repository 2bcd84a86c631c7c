package ru.ralnevo.satcontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.ralnevo.helper.MySettings;
import ru.ralnevo.satcontrolldemo.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void start() {
        MySettings.setLogin(RuntimeEnvironment.getApplication(), "user");
        MySettings.setPassword(RuntimeEnvironment.getApplication(), "secret");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearForm).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webView).getVisibility());
        assertEquals(R.drawable.background_rus,
                shadowOf(((ImageView) activity.findViewById(R.id.imageBackground)).getDrawable()).getCreatedFromResId());
        assertEquals("user", ((EditText) activity.findViewById(R.id.editLogin)).getText().toString());
        assertEquals("secret", ((EditText) activity.findViewById(R.id.editPassword)).getText().toString());
    }
}
