/*
 * Checks under Robolectric that the app's resource table agrees with the generated id constants
 * and behaves as the app expects. The first test walks each R class by reflection. It confirms
 * that every constant resolves back to its own name, type and package, and that the id just past
 * each type's largest constant is empty. The other tests look up values, read the manifest's
 * application info, build a plain Activity under each theme, and parse ad attributes through the
 * AdsAttrs styleable. All tests share only the application context and its Resources.
 */
package com.talrara.drdrivingmegabussimulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.Window;
import android.view.WindowManager;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs the resource package that aapt made from src/main under Robolectric, through the five R classes. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private static final Class<?>[] R_CLASSES = {R.class,
        com.talrara.drdrivingmegabussimulator.resources.R.class, com.google.android.gms.gass.R.class,
        com.google.android.gms.plus.R.class, com.unity3d.ads.R.class};

    /**
     * JUnit builds a new instance for each test method, so these fields are read again for every
     * test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    @Test
    public void packageHoldsEveryResourceOfTheRClassesAtItsIdAndNoOther() throws Exception {
        for (Class<?> r : R_CLASSES) {
            for (Class<?> type : r.getClasses()) {
                // Styleable holds int arrays and index constants rather than resource ids, so it
                // can't be resolved; only the AdsAttrs array is compared, and its order fixes what
                // the AdsAttrs_ indexes mean in the attribute test.
                if (type.getSimpleName().equals("styleable")) {
                    assertArrayEquals(new int[] {R.attr.adSize, R.attr.adSizes, R.attr.adUnitId},
                        (int[]) type.getField("AdsAttrs").get(null));
                    continue;
                }
                // Holds the highest id seen for this type; if the type has no fields it stays 0,
                // and id 1 is then checked instead.
                int last = 0;
                for (Field field : type.getFields()) {
                    int id = field.getInt(null);
                    // Entry names may contain dots where field names use underscores, e.g. the
                    // style entry Theme.IAPTheme is the field Theme_IAPTheme, hence the replace.
                    assertEquals(field.getName(), res.getResourceEntryName(id).replace('.', '_'));
                    assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
                    assertEquals(context.getPackageName(), res.getResourcePackageName(id));
                    last = Math.max(last, id);
                }
                // A resource at the id right after the highest constant would have no field in
                // this class, so that id must not resolve.
                assertNoResource(last + 1);
            }
        }
        assertNoResource(0x7f060000);
    }

    private void assertNoResource(int id) {
        // The test fails if getResourceName returns a name instead of throwing.
        assertThrows(Resources.NotFoundException.class, () -> res.getResourceName(id));
    }

    @Test
    public void looksResourcesUpById() {
        assertEquals("Bus Driver", res.getString(com.unity3d.ads.R.string.app_name));
        assertEquals("Google Play services ran into a problem.",
            res.getString(com.google.android.gms.gass.R.string.common_google_play_services_unknown_issue));
        assertEquals("", res.getString(com.google.android.gms.plus.R.string.s6));
        assertEquals(1, res.getInteger(
            com.talrara.drdrivingmegabussimulator.resources.R.integer.google_play_services_version));
        for (int id : new int[] {R.drawable.app_banner, R.drawable.app_icon,
                R.drawable.ic_plusone_small_off_client, R.drawable.ic_plusone_tall_off_client}) {
            // Loaded with a null theme; each drawable is expected to report an intrinsic width of
            // 1.
            Drawable drawable = res.getDrawable(id, null);
            assertEquals(1, drawable.getIntrinsicWidth());
        }
    }

    @Test
    public void manifestGivesTheAppsIdentity() {
        ApplicationInfo info = context.getApplicationInfo();
        // The manifest refers to resources by id, so these fields must equal the R constants;
        // loadLabel then resolves labelRes to the text.
        assertEquals(R.string.app_name, info.labelRes);
        assertEquals(R.drawable.app_icon, info.icon);
        assertEquals(R.drawable.app_banner, info.banner);
        assertEquals(R.style.UnityThemeSelector, info.theme);
        assertEquals("Bus Driver", info.loadLabel(context.getPackageManager()).toString());
    }

    @Test
    public void themesApplyToAWindow() {
        assertWindow(R.style.UnityThemeSelector, true, false);
        assertWindow(R.style.UnityThemeSelector_Translucent, true, true);
        assertWindow(R.style.Theme_IAPTheme, false, false);
    }

    private static void assertWindow(int theme, boolean fullscreen, boolean translucent) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // The theme is set on the not-yet-created activity so that setup, which runs onCreate,
        // builds the window from it.
        controller.get().setTheme(theme);
        Window window = controller.setup().get().getWindow();
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        // Fullscreen is one bit in the flags mask, so it is isolated with a bitwise and.
        assertEquals(fullscreen, (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Translucency is read from the theme the window's context carries; false is the default
        // when the attribute is unset.
        TypedArray style = window.getContext().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
        assertEquals(translucent, style.getBoolean(0, false));
    }

    @Test
    public void adViewAttributesReadThroughAdsAttrs() {
        TypedArray full = adsAttrs("BANNER", "BANNER,LARGE_BANNER", "unit-1");
        assertEquals("BANNER", full.getString(R.styleable.AdsAttrs_adSize));
        assertEquals("BANNER,LARGE_BANNER", full.getString(R.styleable.AdsAttrs_adSizes));
        assertEquals("unit-1", full.getString(R.styleable.AdsAttrs_adUnitId));
        TypedArray partial = adsAttrs("BANNER", null, "unit-1");
        assertFalse(partial.hasValue(R.styleable.AdsAttrs_adSizes));
        assertTrue(partial.hasValue(R.styleable.AdsAttrs_adSize));
    }

    /**
     * A null adSizes leaves that attribute out entirely, so hasValue reports false for it, while
     * adSize and adUnitId are always added.
     */
    private TypedArray adsAttrs(String adSize, String adSizes, String adUnitId) {
        var attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adSize, adSize)
            .addAttribute(R.attr.adUnitId, adUnitId);
        if (adSizes != null) {
            attrs.addAttribute(R.attr.adSizes, adSizes);
        }
        // Values come back in the order of the AdsAttrs array, so the AdsAttrs_ constants index
        // straight into the result.
        return context.obtainStyledAttributes(attrs.build(), R.styleable.AdsAttrs);
    }
}
