// The start command (README): runs the app under Robolectric, its host here, from the launcher activity against
// the stand-in servers, lets it reach MainActivity, prints what the screen shows and writes a screenshot.
// Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.synovia.vesti.MainActivity;
import ru.synovia.vesti.R;
import ru.synovia.vesti.SplashActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h840dp-xhdpi")
public class StartApp {

    @Test
    public void run() throws Exception {
        Host.boot();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.until("the splash screen to open MainActivity", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        Host.until("the tabs", () -> tabs.getTabCount() > 2);
        View root = main.getWindow().getDecorView();
        Host.until("the feed", () -> !titles(root).isEmpty());

        System.out.println("Activity: " + main.getClass().getName());
        List<String> tabTitles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) tabTitles.add(String.valueOf(tabs.getTabAt(i).getText()));
        System.out.println("Tabs: " + tabTitles + ", selected: " + tabs.getSelectedTabPosition());
        for (String title : titles(root)) System.out.println("Item: " + title);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("user.dir") + "/target/start-screen.png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    private static List<String> titles(View view) {
        List<String> found = new ArrayList<>();
        if (view.getId() == R.id.title_video && view.getGlobalVisibleRect(new Rect())) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(titles(group.getChildAt(i)));
        }
        return found;
    }
}
