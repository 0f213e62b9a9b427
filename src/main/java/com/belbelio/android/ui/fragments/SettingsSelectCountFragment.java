/*
 * Shows a picker of seven counts, 1 to 7, for messages, contacts or recent calls, and returns the
 * count the user taps. onCreateView reads the current count and the type from the arguments,
 * stores the inflater and builds the rows. The type chooses the title and the singular and plural
 * row strings. getRowLayout inflates and styles each row, which is then appended to mDynamicLayout
 * in order. The current count gets a check mark and no click handler. Tapping any other row sets
 * RESULT_OK with that count under "CURRENT_SELECTED_COUNT" and finishes the activity.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbelio.android.R;
import com.belbelio.android.ui.activity.BaseActivity;
import com.belbelio.android.util.StringUtil;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.ZalteriaTextView;

/**
 * This Fragment shows a picker for the number of messages, contacts or recent calls
 *
 */
public class SettingsSelectCountFragment extends BaseFragment
{

     private LinearLayout mDynamicLayout;

     /**
      * Stays empty when there are no arguments, which gives the recent-calls header and strings.
      */
     private String selectedType = "";

     /**
      * The default of 0 matches no row, so no row is checked.
      */
     private int selectedCallCount = 0;

     /**
      * Defaults to the recent-calls strings. populateContactRows replaces them for the message and
      * contact types.
      */
     private int pluralTypeString = R.string.START_SETTINGS_recent_calls_num_calls_plural;
     private int singularTypeString = R.string.START_SETTINGS_recent_calls_num_calls_singular;

     @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
         setHasOptionsMenu(true);
         super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // getRowLayout inflates rows with this field, so it must be set before initLayout runs.
        mLayoutInflater = inflater;
        if (getArguments() != null) 
        {
            selectedCallCount = getArguments().getInt("CURRENT_SELECTED_COUNT");
            // A missing key gives null, and equalsIgnoreCase(null) is false, so that case falls
            // through to the recent-calls branch.
            selectedType = getArguments().getString("SELECTED_TYPE");
        }
        View rootView = inflater.inflate(R.layout.setting_select_count_fragment_layout, null);
        initLayout(rootView);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case android.R.id.home:
            getActivity().finish();
            return true;
        
        default:
                // Items other than home go to the base handler.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
        super.onViewCreated(view, savedInstanceState);
        ((BaseActivity) mActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((BaseActivity) mActivity).getSupportActionBar().setIcon(Utility.getResource().getDrawable(R.drawable.statusbar_icon));
    }

   
    private void initLayout(View rootView) 
    {
        mDynamicLayout = (LinearLayout) rootView.findViewById(R.id.setting_select_count_dynamicLayout);
        populateContactRows();
    }
    
   
    /**
     * A resourceId of 0 keeps the layout's own background, and a false hasLine hides the row's
     * divider.
     */
    private View getRowLayout(String title, int resourceId, boolean hasLine, boolean isSelected) 
    {
        View rowLayout = mLayoutInflater.inflate(R.layout.setting_select_count_row, null);
        if (resourceId != 0) 
        {
            rowLayout.setBackgroundResource(resourceId);
        }
        if (!hasLine) 
        {
            View divider = rowLayout.findViewById(R.id.select_recent_callcount_row_divider);
            divider.setVisibility(View.GONE);
        }
        TextView labelView = (ZalteriaTextView) rowLayout.findViewById(R.id.setting_select_count_row_label);
        labelView.setText(title);

        if (isSelected) 
        {
            labelView.setTextColor(Utility.getResource().getColor(R.color.secondary_dark_text_color));
            ImageView rowImage = (ImageView) rowLayout.findViewById(R.id.setting_select_count_row_imagev);
            rowImage.setImageDrawable(ThemeUtil.convertThemeDrawable(R.drawable.check_mark_wt));
            rowImage.setVisibility(View.VISIBLE);
        } 
        else
        {
            // The tag holds the row's count. Before a row is added, the layout holds one row for
            // each smaller count, so the fourth row sees three children and gets tag 4. This only
            // holds if each row is added right after it is built.
            rowLayout.setTag(mDynamicLayout.getChildCount() + 1);
            rowLayout.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    Intent intent = new Intent();
                    // The tag was stored as a boxed Integer, so it is cast back before being put
                    // in the intent.
                    intent.putExtra("CURRENT_SELECTED_COUNT", (Integer) v.getTag());
                    mActivity.setResult(android.app.Activity.RESULT_OK, intent);
                    mActivity.finish();
                }
            });
        }
        return rowLayout;
    }

    private void populateContactRows() 
    {
        int headerText;
        // Any other type, including empty, gets the recent-calls header. The row strings default
        // to the recent-calls ones when no known type sets them.
        if("TYPE_MESSAGE".equalsIgnoreCase(selectedType))
        {
            pluralTypeString = R.string.START_SETTINGS_messages_num_plural;
            singularTypeString = R.string.START_SETTINGS_messages_num_singular;
            headerText = R.string.START_SETTINGS_messages_selection;
        }
        else if("TYPE_CONTACT".equalsIgnoreCase(selectedType))
        {
            singularTypeString = R.string.START_SETTINGS_contacts_num_singular;
            pluralTypeString = R.string.START_SETTINGS_contacts_num_plural;
            headerText =  R.string.START_SETTINGS_contacts_selection;
            
        }
        else
        {
            if("TYPE_RECENT_CALL".equalsIgnoreCase(selectedType))
            {
                pluralTypeString = R.string.START_SETTINGS_recent_calls_num_calls_plural;
                singularTypeString = R.string.START_SETTINGS_recent_calls_num_calls_singular;
            }
            headerText = R.string.START_SETTINGS_recent_calls_selection;
        }

        ((BaseActivity) getActivity()).setCustomTitle(Utility.getStringResource(headerText));
        // 7 is the max options to display
        for (int i = 0, size = 1; i < 7; i++, size++) 
        {
            // A row is checked when its count equals the current one. For example, a current count
            // of 3 checks the third row.
            boolean isSelected = size == selectedCallCount ? true : false;
            View rowLayout = null;
            // The first row uses the singular string for 1 with a rounded top. The seventh uses
            // the plural string with a rounded bottom and no divider. The rows in between use the
            // plural string on the layout's own background.
            if (i == 0) 
                rowLayout = getRowLayout(StringUtil.formatInt(singularTypeString, size), R.drawable.top_round_white_bg, true, isSelected);
            else if (size == 7) 
                rowLayout = getRowLayout(StringUtil.formatInt(pluralTypeString, size), R.drawable.bottom_round_white_bg, false, isSelected);
            else 
                rowLayout = getRowLayout(StringUtil.formatInt(pluralTypeString, size), 0, true, isSelected);
            // Rows are appended in loop order, which keeps each row's tag equal to its count.
            mDynamicLayout.addView(rowLayout);
        }
    }
}
