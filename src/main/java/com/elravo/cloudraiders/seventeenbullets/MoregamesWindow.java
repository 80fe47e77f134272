/*
 * Shows the MoreGamesController list in a dialog over SDLActivity.mSingleton and starts a fetch as
 * soon as the window is built. One static controller is shared by all windows, and each new window
 * makes itself the delegate, so only the latest window gets callbacks. isVisible is set on
 * construction and cleared when the window closes, is dismissed or launches a game.
 */
package com.elravo.cloudraiders.seventeenbullets;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elravo.cloudraiders.R;
import com.elravo.cloudraiders.SDLActivity;

public class MoregamesWindow implements MoreGamesController.MoreGamesDelegate {
	
	public static boolean isVisible = false;
	
	private Dialog dialog;
    /**
     * Static, so the installed-package records, the list and the icon cache persist from one
     * window to the next.
     */
    private static MoreGamesController mController;
	
	public MoregamesWindow() {
		isVisible = true;
		dialog = new Dialog(SDLActivity.mSingleton, R.style.MoreGamesTheme);
		dialog.setContentView(R.layout.moregames_view);
        Activity activity = SDLActivity.mSingleton;
        if (mController == null)
            mController =  new MoreGamesController(activity);
        // The delegate is set before updateMoreGames so the result reaches this window.
        mController.setDelegate(this);
		
		ListView listview = (ListView)dialog.findViewById(R.id.listview); 
		
		ListAdapter adapter = mController.getAdapter();
		listview.setAdapter(adapter);
        listview.setDivider(null);
        listview.setDividerHeight(0);

        mController.updateMoreGames();
		     
        final Button closeBut = (Button)dialog.findViewById( R.id.but_close );        
		closeBut.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {				
				isVisible = false;
				dialog.cancel();
			}
		});	
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				isVisible = false;
			}
		});
		
	    
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
			}
		});
	    

		dialog.show();
	}

	protected void hideProgress() {
		dialog.findViewById(R.id.progressBar1).setVisibility(View.GONE);
	}

    @Override
    public void OnGameCalled()
    {
        // A tap that launches a game or opens a store page also closes the window.
        if (dialog != null)
        {
            isVisible = false;
            dialog.cancel();
        }
    }

    @Override
    public void onSuccess()
    {
    	hideProgress();
    }

    @Override
    public void onFailure()
    {
    	// The load-failure text appears only when the list is empty, so rows from an earlier
    	// successful load stay visible without it.
    	hideProgress();
    	if ( mController.getAdapter().getCount() == 0 )
    		dialog.findViewById(R.id.textView_failload).setVisibility(View.VISIBLE);
    }
}
