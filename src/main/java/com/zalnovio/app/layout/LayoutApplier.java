package com.zalnovio.app.layout;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.data.IAppData;

/**
 * Colours views from the words of their tags. Each "clr_set_role" word takes its colour from the
 * settings: a role ending in "bg" paints the background, one ending in "Brdr" its border, any
 * other the text. "shape_circle" makes that background round, and "round_edges_a_b_c_d" rounds
 * its top-left, top-right, bottom-right and bottom-left corners by that many dp.
 */
public class LayoutApplier
{
    private static final LayoutApplier sInstance = new LayoutApplier();

    public static LayoutApplier getInstance()
    {
        return sInstance;
    }

    /**
     * Applies the tags of the view and of every view below it.
     */
    public void applyColors(View view)
    {
        // Only String tags are read. Words are split on single spaces, so a double space gives an
        // empty word, which matches no rule.
        if (view.getTag() instanceof String)
        {
            applyTag(view, ((String) view.getTag()).split(" "));
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                // A parent is applied before its children.
                applyColors(group.getChildAt(i));
            }
        }
    }

    private void applyTag(View view, String[] words)
    {
        IAppData appData = Injector.getInstance().inject(IAppData.class);
        // Each view gets its own drawable, so views never share a background.
        GradientDrawable background = new GradientDrawable();
        boolean painted = false;
        for (String word : words)
        {
            if (word.startsWith("clr_"))
            {
                // For example, "clr_contTypeA_txt" looks up "contTypeA_txt".
                int color = appData.getColor(word.substring(4));
                // Matching is case-sensitive: a role ending in "Bg" colours the text. On a view
                // that is not a TextView, a text colour is dropped.
                if (word.endsWith("bg"))
                {
                    background.setColor(color);
                    painted = true;
                }
                else if (word.endsWith("Brdr"))
                {
                    // A border is always 1 dp wide.
                    background.setStroke(Utils.UI.convertDpToPx(1), color);
                    painted = true;
                }
                else if (view instanceof TextView)
                {
                    ((TextView) view).setTextColor(color);
                }
            }
            else if (word.equals("shape_circle"))
            {
                background.setShape(GradientDrawable.OVAL);
                painted = true;
            }
            else if (word.startsWith("round_edges_"))
            {
                // The word needs four whole numbers. Fewer throws, and so does anything that is
                // not a number.
                String[] corners = word.substring("round_edges_".length()).split("_");
                float[] radii = new float[8];
                for (int i = 0; i < radii.length; i++)
                {
                    // Each corner takes two radii, x and y. "round_edges_4_4_0_0" gives
                    // [4,4,4,4,0,0,0,0] dp.
                    radii[i] = Utils.UI.convertDpToPx(Integer.parseInt(corners[i / 2]));
                }
                background.setCornerRadii(radii);
                painted = true;
            }
        }
        // A tag with no background words clears the one an earlier tag of the view gave it.
        view.setBackground(painted ? background : null);
    }
}
