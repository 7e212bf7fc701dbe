/*
 * Checks several app pieces inside a bare AppCompatActivity built for each test. It reads the
 * Glide singleton's decode format through reflection and attaches MivorioPreferencesFragment,
 * which has no preference screen. It measures AspectRatioImageView deriving one side from its
 * drawable's shape, alone and with a named ancestor capping it. Finally, it removes a
 * DetachingRecyclerView from its parent. imageView() builds each image view from an attribute set
 * and a 200×100 bitmap, and the checks use the drawable's intrinsic size rather than those
 * literals.
 */
package com.mivorio.dev601399.app666070;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndModulesTest {

    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @Test
    public void glideBuiltFromTheManifestModuleDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide does not expose this field publicly, so it is read by reflection. Renaming it in
        // the library would make this throw NoSuchFieldException.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }

    @Test
    public void preferencesFragmentAttachesWithNoPreferences() {
        MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
        // commitNow attaches the fragment synchronously, so isAdded holds on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isAdded());
        assertNotNull(fragment.getPreferenceManager());
        // A null screen means the fragment attached without adding any preferences.
        assertNull(fragment.getPreferenceScreen());
    }

    private AspectRatioImageView imageView(String mode, String parentId, String widthRatio, String heightRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode);
        // Ratio attributes are set only when an ancestor is named, since they size the view
        // against that ancestor.
        if (parentId != null) {
            attrs.addAttribute(R.attr.aspectRatioParent, parentId)
                    .addAttribute(R.attr.aspectRatioWidth, widthRatio)
                    .addAttribute(R.attr.aspectRatioHeight, heightRatio);
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static void measure(View view, int width, int height) {
        // Width is fixed and height is only bounded, leaving the view free to pick its height.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageViewSizesOneSideFromTheDrawable() {
        AspectRatioImageView widthToHeight = imageView("widthToHeight", null, null, null);
        measure(widthToHeight, 300, 1000);
        int drawableWidth = widthToHeight.getDrawable().getIntrinsicWidth();
        int drawableHeight = widthToHeight.getDrawable().getIntrinsicHeight();
        // For a 200×100 drawable, a width of 300 gives a height of 150.
        assertEquals(Math.round(300.0 * drawableHeight / drawableWidth), widthToHeight.getMeasuredHeight());

        AspectRatioImageView heightToWidth = imageView("heightToWidth", null, null, null);
        // Height is fixed at 50 and width is only bounded, so a 200×100 drawable gives a width of
        // 100.
        heightToWidth.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
        assertEquals(Math.round(50.0 * drawableWidth / drawableHeight), heightToWidth.getMeasuredWidth());

        // With both modes, the view scales the drawable to the limiting side. A 600×200 box holds
        // a 200×100 drawable at 2×, giving 400×200.
        AspectRatioImageView fit = imageView("widthToHeight|heightToWidth", null, null, null);
        fit.measure(MeasureSpec.makeMeasureSpec(drawableWidth * 3, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(drawableHeight * 2, MeasureSpec.EXACTLY));
        assertEquals(drawableWidth * 2, fit.getMeasuredWidth());
        assertEquals(drawableHeight * 2, fit.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByTheNamedAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        // @android:id/content resolves to the id given to ancestor, which sits two levels above
        // the view.
        AspectRatioImageView view = imageView("widthToHeight", "@android:id/content", "0.5", "1");
        parent.addView(view);
        // For a 200×100 drawable the height comes out at 100, not the 300 the 600 width alone
        // would give.
        measure(view, 600, 1000);
        int drawableWidth = view.getDrawable().getIntrinsicWidth();
        int drawableHeight = view.getDrawable().getIntrinsicHeight();
        // The ancestor caps the width at 400 * 0.5, so the derived height follows 200, not 600.
        assertEquals(Math.round(200.0 * drawableHeight / drawableWidth), view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(recycler);
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Removing the view from the window detaches it, and the assertion shows it has dropped
        // its adapter by then.
        content.removeView(recycler);
        assertNull(recycler.getAdapter());
    }
}
