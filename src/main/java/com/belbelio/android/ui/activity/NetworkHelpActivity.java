/*
 * Shows a one-item showcase overlay explaining network items, then on dismissal closes itself and
 * opens NetworkSwitchActivity with the same extras. In dual-pane mode the overlay is padded on the
 * right by the frame width passed in.
 */
package com.belbelio.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.belbelio.android.R;
import com.belbelio.android.util.Utility;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class NetworkHelpActivity extends Activity {
	
	private boolean mIsDualPane = false;
	
	private float mFrameWidth = -1;
	
	private Bundle mExtra;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getIntent().getExtras() != null)
		{
			mExtra = getIntent().getExtras();
			mIsDualPane = mExtra.getBoolean("is_dual_pane");
			
			// frame_width is read as an int. Without extras, mFrameWidth stays -1; a missing key
			// yields 0. Either value skips the padding below.
			mFrameWidth = mExtra.getInt("frame_width");
		}
		
		ShowcaseConfig config = new ShowcaseConfig();
	    config.setFadeDuration(400);
	    
	    // The sequence id comes from the current time in milliseconds, so each launch gets a
	    // distinct id.
	    MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "" + System.currentTimeMillis());
	    sequence.setConfig(config);
	    
	    MaterialShowcaseView itemHelpShowcaseView = 
	    		new MaterialShowcaseView.Builder(this, R.layout.view_network_item_help).withRectangleShape(true).setMaskColour(Utility.getColorResource(R.color.walk_through_mask_color)).build();
		
	    if (mIsDualPane && mFrameWidth > 0)
	    {
	    	// Right padding keeps the overlay clear of the other pane.
	    	itemHelpShowcaseView.setPadding(0, 0, (int)mFrameWidth, 0);	    	
	    }
	    
	    sequence.addSequenceItem(itemHelpShowcaseView);

	    sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
	      @Override
	      public void onDismiss(MaterialShowcaseView itemView, int position) {
	        // This screen closes and the switch screen opens with the original extras, so it gets
	        // the same pane data and can come back here through showHelp.
	        finish();
	        
	        Intent intent = new Intent(NetworkHelpActivity.this, NetworkSwitchActivity.class);
	        if (mExtra != null)
	        {
	        	intent.putExtras(mExtra);
	        }
	        startActivity(intent);
	      }
	    });

	    sequence.start();
	}

}
