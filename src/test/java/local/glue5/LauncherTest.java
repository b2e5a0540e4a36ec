package local.glue5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LauncherTest extends HostTest {
    ActivityController<VibeLauncher> launcher;

    VibeLauncher open() {
        launcher = Robolectric.buildActivity(VibeLauncher.class).setup();
        return launcher.get();
    }

    static <T> T find(ViewGroup root, Class<T> type) {
        for (int index = 0; index < root.getChildCount(); index++) {
            if (type.isInstance(root.getChildAt(index))) return type.cast(root.getChildAt(index));
        }
        return null;
    }

    @Test
    public void opensMenuOnceThePageHasLoadedAndTheBannerSettled() throws Exception {
        VibeLauncher activity = open();
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        root = (ViewGroup) root.getChildAt(0);
        assertNotNull("intro splash", find(root, VibeSplash.class));
        ViewGroup content = root;
        until(() -> find(content, WebView.class) != null);
        WebView web = find(root, WebView.class);
        assertEquals("file:///android_asset/launcher.html", shadowOf(web).getLastLoadedUrl());
        activity.new Controls().loaded();
        until(() -> find(content, VibeSplash.class) == null);
        JSONObject state = new JSONObject(activity.new Controls().state());
        System.out.println("Launcher state: " + state.toString(2));
        assertTrue(state.getBoolean("supported"));
    }
}
