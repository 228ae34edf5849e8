/*
 * Robolectric test that a CenterLayout sizes a child from its layout_widthRatio and
 * layout_heightRatio attributes and places it in the middle of the layout.
 */
package app.brabedor.widgets;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;

import com.sipnetic.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CenterLayoutTest
{
    @Test
    public void weightedChildIsSizedFromThePinnedRatioAttrsAndCentred()
    {
        final CenterLayout layout = new CenterLayout(RuntimeEnvironment.getApplication(), null);
        final View child = new View(layout.getContext());
        // generateLayoutParams reads the ratio attributes from an attribute set, as it would when
        // the child is inflated from XML.
        child.setLayoutParams(layout.generateLayoutParams(Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "wrap_content")
                .addAttribute(android.R.attr.layout_height, "wrap_content")
                .addAttribute(R.attr.layout_widthRatio, "500")
                .addAttribute(R.attr.layout_heightRatio, "250")
                .build()));
        layout.addView(child);
        layout.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        layout.layout(0, 0, 720, 400);
        // The expected sizes match each ratio read as thousandths of the layout's side: 500/1000 ×
        // 720 = 360 and 250/1000 × 400 = 100.
        assertEquals(360, child.getMeasuredWidth());
        assertEquals(100, child.getMeasuredHeight());
        // Centring leaves equal margins on both sides: (720 − 360) / 2 = 180 and (400 − 100) / 2 =
        // 150.
        assertEquals(180, child.getLeft());
        assertEquals(150, child.getTop());
    }
}
