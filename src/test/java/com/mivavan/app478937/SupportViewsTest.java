/*
 * Checks the app's small view and helper classes one at a time on a plain Activity under
 * Robolectric. These are the aspect-ratio image view, the recycler view that drops its adapter
 * when detached, the column grid layout manager, the wrapping checkbox preference, the Glide
 * decode setting and the store link fallback. Each test builds its own view or object, lays it out
 * or calls it, and asserts one measured size, column count, field value or started intent.
 */
package com.mivavan.app478937;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SupportViewsTest {
    /**
     * A new Activity for every test, since JUnit creates a test instance for each test method.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void aspectRatioImageViewFitsWidth() {
        AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width").build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // Fitting width, a 200x100 image in an exact 300 px width keeps its 2:1 ratio, so it is
        // 300 * 100 / 200 = 150 px high.
        assertEquals(150, view.getMeasuredHeight());

        // a share of an ancestor that is not there leaves the size as it is
        AspectRatioImageView shared = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.parentViewId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
        // The view is the content itself, so no ancestor carries the id recycler.
        activity.setContentView(shared, new ViewGroup.LayoutParams(300, 200));
        shadowOf(Looper.getMainLooper()).idle();
        // The width stays at the 300 px of the layout params instead of taking half of any
        // ancestor's width.
        assertEquals(300, shared.getMeasuredWidth());
    }

    @Test
    public void detachingRecyclerViewShowsRowsThenDropsAdapter() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
            }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }
            public int getItemCount() {
                return 3;
            }
        });
        activity.setContentView(list);
        ViewGroup rows = (ViewGroup) list.getChildAt(0);
        // The third row is bound with its position, showing the adapter was used while attached.
        assertEquals("row 2", ((TextView) rows.getChildAt(2)).getText().toString());
        ((ViewGroup) list.getParent()).removeView(list);
        // Taking the list out of its parent detaches it from the window, and afterwards it holds
        // no adapter.
        assertNull(list.getAdapter());
    }

    @Test
    public void columnGridLayoutManagerFitsColumnsToWidth() {
        RecyclerView grid = new RecyclerView(activity);
        activity.setContentView(grid, new ViewGroup.LayoutParams(1000, 400));
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 3);
        grid.setLayoutManager(layout);
        shadowOf(Looper.getMainLooper()).idle();
        // 360px reference / 3 = 120px items; 1000px / 8 = 125px is the closest
        GridLayout columns = (GridLayout) grid.getChildAt(0);
        assertEquals(8, columns.getColumnCount());
        // attached again, it counts from the declared 3 columns, not from the 8 it applied
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(grid, new ViewGroup.LayoutParams(1000, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, columns.getColumnCount());
    }

    @Test
    public void customCheckboxPreferenceTitleWraps() {
        // Called with no view to reuse, getView builds a fresh preference row for the given
        // parent.
        View view = new CustomCheckboxPreference(activity).getView(null, new FrameLayout(activity));
        // The title is expected to wrap onto several lines instead of being cut to one.
        assertFalse(((TextView) view.findViewById(android.R.id.title)).isSingleLine());
    }

    @Test
    public void glideConfigurationDecodesArgb8888() throws Exception {
        // decodeFormat is a private field of Glide, read by reflection from the instance that
        // Glide.get builds with the app's configuration.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(activity)));
    }

    @Test
    public void googlePlayActionFallsBackToWebLink() {
        Application app = RuntimeEnvironment.getApplication();
        String web = "http://play.google.com/store/apps/details?id=com.mivavan.app478937";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        // Only the web URL resolves, to a made-up browser activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With checkActivities on, starting an intent that no activity resolves throws instead of
        // being recorded, so the one started activity must be the web link.
        shadowOf(app).checkActivities(true);
        new GooglePlayAction().runIntent(app);
        assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
    }
}
