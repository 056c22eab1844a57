/*
 * A circular Fresco image view for a user's profile picture, with a placeholder avatar. setUser
 * stores the User and calls refreshSelf. refreshSelf loads the user's target image URL through a
 * controller built on the previous one, or clears the image when there is no URL. The XML
 * constructor also makes the view open the user's profile page on click. The code-only constructor
 * sets up the same hierarchy but adds no click handling.
 */
package com.sollavan.android.cobo.widget;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.controller.AppFlowController;
import com.sollavan.android.cobo.model.User;
import com.sollavan.android.cobo.util.Util;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class CoboAvatarImageView extends SimpleDraweeView {
    
    private static final String TAG = CoboAvatarImageView.class.getName();
    public User _user;
    int size = 50; //by dp

    public CoboAvatarImageView(Context context) {
        super(context);
        try {
            // Any exception while building the hierarchy is swallowed, which leaves the view with
            // its default hierarchy.
            GenericDraweeHierarchy g = GenericDraweeHierarchyBuilder.newInstance(getResources())
                    .setRoundingParams(RoundingParams.asCircle())
                    .setPlaceholderImage(getResources().getDrawable(R.drawable.com_sollavan_profile_pic_avatar) )
                            .build();
            setHierarchy(g);
        } catch (Exception e) {
        }
    }

    public CoboAvatarImageView( final Context context, AttributeSet attrs ) {
        super(context, attrs);
        GenericDraweeHierarchy g = GenericDraweeHierarchyBuilder.newInstance(getResources())
                .setRoundingParams(RoundingParams.asCircle())
                .setPlaceholderImage(getResources().getDrawable(R.drawable.com_sollavan_profile_pic_avatar) )
                .build();
        setHierarchy(g);
        setBackgroundColor( 0 );
        // The context is cast to Activity on click, so this constructor expects an Activity
        // context.
        this.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View arg0 ) {
                if ( _user != null ){
                    // Navigation happens only while both clickable and long-clickable are set, so
                    // clearing either flag turns it off. Nothing happens until a user has been
                    // set.
                    if ( CoboAvatarImageView.this.isClickable() && CoboAvatarImageView.this.isLongClickable() ){
                        Log.d( "CoboAvatarImageView", "Clicked!! going to profile" );
                        // The loading screen is shown before the profile page is opened.
                        LoadingScreen.getInstance( context ).show( (Activity)context );
                        AppFlowController.openProfilePage( (Activity)context, _user );
                    }
                }
			}
		} );
    }

    public void setUser( User user ){
        this._user = user;
        refreshSelf();
    }
    
    public void setCoBoAsAvata(){
    	// Sets the logo directly, bypassing the user image. A later refreshSelf for a user with an
    	// image URL installs a new controller over it.
    	super.setImageResource(R.drawable.cobo_logo);
    }
    
	public void setSize( int size ){
		this.size = size;
	}
    
	public void refreshSelf(){
		// Does nothing while no user is set, so the current image stays.
		if(_user != null){
			if ( _user.getTargetImageURL() != null ) {
			    int width = (int)( size * Util.getOneDp(getContext()) );
			    int height = (int)( size * Util.getOneDp(getContext()) );
			    ImageRequest request = ImageRequestBuilder
			            .newBuilderWithSource( Uri.parse( _user.getTargetImageURL() ) )
			            .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
			            .setProgressiveRenderingEnabled(true)
			            .build();
			    // Passing the old controller lets Fresco reuse it rather than building a new one
			    // on every refresh.
			    PipelineDraweeController controller = (PipelineDraweeController) ((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder()
				            .setOldController(getController())).setImageRequest(request).build();		
				setController( controller );
			} else {
			    // No URL means the displayed image is cleared.
			    super.setImageURI(null);
			}
		}
	}
}
