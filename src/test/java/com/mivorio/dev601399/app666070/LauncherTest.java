/*
 * Resolves the app's launcher activity the way the system would, starts it under Robolectric, and
 * reads the toolbar title, the URL its web view last loaded and every href in that bundled page.
 * It prints these, then asserts the expected launcher class, title, page, a laid-out web view and
 * the exact list of links. The links come from the asset file named by the loaded URL, not from
 * the web view.
 */
package com.mivorio.dev601399.app666070;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app as its launcher icon would (README: mvn -B test -Dtest=LauncherTest) and prints
 * what the launcher screen shows: its title, the page it loads and the screens that page links to.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherShowsItsTitleAndLoadsItsStartPageLinkingEveryScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Limiting the intent to this package makes resolveActivity pick the app's own launcher
        // entry. If nothing matches, launcher is null and the next lines throw.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
        // asSubclass throws ClassCastException if the manifest's launcher class is not an
        // Activity.
        Class<? extends Activity> launcherClass =
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // The explicit class name gives the activity the same intent the launcher sends. setup()
        // drives the activity through create, start, resume and visible, so its views are
        // measured.
        Activity activity = Robolectric.buildActivity(launcherClass,
                main.setClassName(context, launcher.activityInfo.name)).setup().get();

        CharSequence title = ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
        String page = shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();
        List<String> links = new ArrayList<>();
        try (InputStream in = activity.getAssets().open(page.substring("file:///android_asset/".length()))) {
            // With the \A delimiter, the scanner returns the whole stream as one token. The
            // pattern captures each double-quoted href value in document order, which is why the
            // list can be compared in order below.
            Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            while (href.find()) {
                links.add(href.group(1));
            }
        }
        System.out.println("Launcher: " + launcher.activityInfo.name);
        System.out.println("Title: " + title);
        System.out.println("Page: " + page);
        for (String link : links) {
            System.out.println("Link: " + link + " -> screen " + Uri.parse(link).getHost());
        }

        assertEquals(Website411842.class, launcherClass);
        assertEquals("Home", title.toString());
        assertEquals("file:///android_asset/Website411842/index.html", page);
        // A positive measured height shows the layout pass run by setup() reached the web view.
        assertTrue(activity.findViewById(R.id.webView1).getMeasuredHeight() > 0);
        assertEquals(Arrays.asList("mivorio://Website411843", "mivorio://Audio210298", "mivorio://Audio361933"), links);
    }
}
