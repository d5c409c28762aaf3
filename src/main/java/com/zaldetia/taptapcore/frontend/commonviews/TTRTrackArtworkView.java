package com.zaldetia.taptapcore.frontend.commonviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TTRTrackArtworkView extends ImageView {

	Bitmap overlay = null;
	boolean m_bRescale = false;
	
	
	public TTRTrackArtworkView(Context context) {
		super(context);
	}

	public TTRTrackArtworkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TTRTrackArtworkView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setImageOverlay(Bitmap oLay) {
		
		// if they're different, we need to rescale
		if (oLay != overlay) m_bRescale = true;
		
		overlay = oLay;
	}
	 
	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas); // let the image draw first
	     
	    
	    if (overlay != null) {
	    	
	    	// only rescale it if we need to
	    	if (m_bRescale == true) {	    	
		    	m_bRescale = false;
		
		    	// expand the bitmap as needed
		    	overlay = Bitmap.createScaledBitmap(overlay, this.getWidth(), this.getHeight(), true);
	    	}
	    	
	    	canvas.drawBitmap(overlay, 0, 0, new Paint());
	    }
	    
	}
	
}
