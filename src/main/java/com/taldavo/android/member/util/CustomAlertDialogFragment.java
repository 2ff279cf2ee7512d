package com.taldavo.android.member.util;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavo.android.member.R;

/**
 * This is a driver class of subclasses. Any client that uses this should call one of 
 * two overloaded public static newInstance methods, FIRST. See both javadocs for more detail.
 */
public class CustomAlertDialogFragment extends AbsAlertDialogFragment {
	
	private static final String PARAMS = "params";
	private static final String ID = "id";
	
	private static final String LOG_TAG = CustomAlertDialogFragment.class.getName();	

	
	/**
	 * This version of the static newInstance should be called when the client has no 
	 * need to differentiate between different dialogs calling back to the listener. If
	 * the client does use the same parent/child fragment connection with different listener
	 * implementations defined, then you should use the onverloaded newInstance method that takes
	 * an id param that distinguishes each instance type, from caller to caller.
	 * 
	 * @param params the set of dialog-builder params, such as message, buttons, etc...
	 * @return the reference to the instance of the alert dialog fragment to display.
	 */
	public static CustomAlertDialogFragment newInstance(CustomAlertDialogBuilderParams params) {
	    // Params travel in the arguments bundle so they survive the fragment being recreated. No
	    // id is stored, so onCreateDialog reads 0 and the listener always receives id 0.
	    CustomAlertDialogFragment fragment = new CustomAlertDialogFragment();
	    Bundle b = new Bundle();
	    b.putParcelable(PARAMS, params);
	    fragment.setArguments(b);
	    return fragment;
	}

	/**
	 * This version of the newInstance should be used when it is likely that a single listener implementation
	 * class may be used by several different alert dialog fragments. This variety of newInstance call
	 * allows a client to send an ID value that differentiates a particular instance's type.
	 * @param id the id of this alert dialog fragment instance.
	 * @param params the set of dialog-builder params, such as message, buttons, etc...
	 * @return the reference to the instance of the alert dialog fragment to display.
	 */
	public static CustomAlertDialogFragment newInstance(int id, CustomAlertDialogBuilderParams params) {
	    // Same as the other factory, but also stores the id that the listener's callbacks receive.
	    CustomAlertDialogFragment fragment = new CustomAlertDialogFragment();
	    Bundle b = new Bundle();
	    b.putInt(ID, id);
	    b.putParcelable(PARAMS, params);
	    fragment.setArguments(b);
	    return fragment;
	}	    
	
	
	/**
	 * Builds the dialog from the arguments bundle. The listener is a plain field, not an argument,
	 * so a fragment recreated by the system has none and its buttons only close the dialog.
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// This is 0 when the fragment was made without an id, which includes every showDialog
		// call.
		int id = getArguments().getInt(ID);
		CustomAlertDialogBuilderParams params = (CustomAlertDialogBuilderParams)getArguments().get(PARAMS);

    	final Dialog dialog = new Dialog(getActivity(), R.style.cust_dialog);        	
    	
    	// Title text wins over the title resource, and with neither the title bar is removed.
    	// requestWindowFeature must run before content is added to the window, so this check comes
    	// first.
    	if(params.getTitleText() == null && params.getTitleResId() == 0) {
    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	}
    	
    	View view = dialog.getLayoutInflater().inflate(R.layout.custom_dialog, null);
    	
    	if(params.getTitleText() != null) {
    		dialog.setTitle(params.getTitleText());
    	} else if (params.getTitleResId() != 0) {
    		dialog.setTitle(params.getTitleResId());
    	}
    	
    	// dialog is not cancelled by a touch outside of it,
    	// the user must push either pos/neg
    	dialog.setCanceledOnTouchOutside(false);
    	// This is the DialogFragment cancel setting (back key). Touches outside never cancel, as
    	// set on the line above.
    	this.setCancelable(params.isCancelable());
    	
    	// The button lookups below search the dialog window, not the inflated view, so they find
    	// views only once this view is in the window.
    	sizeDialogView(dialog, view, params);

    	
    	TextView txtMessage = (TextView)view.findViewById(R.id.dialog_message);
    	// Text takes precedence over the resource id. With neither, the layout's own text stays.
    	if(params.getMessageText() != null) {
    		txtMessage.setText(params.getMessageText());
    	} else if(params.getMessageResId() != 0) {
        	txtMessage.setText(params.getMessageResId());
    	}
    	
    	// With no buttons the whole panel is hidden and only the message shows.
    	if(params.getNumButtons() == 0) {
    		LinearLayout buttonPanel = (LinearLayout)view.findViewById(R.id.buttonPanel);
    		buttonPanel.setVisibility(View.GONE);
    	} else {
    	
	    	if(params.isHasNegativeButton()) {
	    		Button negativeButton;
	    		// A single button always sits in button2, with button1 and button3 hidden. With
	    		// two buttons, below API 11 negative takes button3 and positive button1; from API
	    		// 11 the sides swap. button2 is hidden in the two-button case.
	    		if(params.getNumButtons() == 1) {
		    		negativeButton = (Button)dialog.getWindow().findViewById(R.id.button2);
		    		Button b1 = (Button)dialog.getWindow().findViewById(R.id.button1);
		    		Button b3 = (Button)dialog.getWindow().findViewById(R.id.button3);
		    		b1.setVisibility(View.GONE);
		    		b3.setVisibility(View.GONE);
	    		} else if(Build.VERSION.SDK_INT < 11) {
					negativeButton = (Button) dialog.getWindow().findViewById(R.id.button3);
					Button b2 = (Button) dialog.getWindow().findViewById(R.id.button2);
					b2.setVisibility(View.GONE);
					// The separator is shown only here, when a negative button is part of a
					// two-button layout.
					dialog.getWindow().findViewById(R.id.button_separator).setVisibility(View.VISIBLE);
	    			
	    		} else {
		    		negativeButton = (Button)dialog.getWindow().findViewById(R.id.button1);
					Button b2 = (Button) dialog.getWindow().findViewById(R.id.button2);
					b2.setVisibility(View.GONE);
					dialog.getWindow().findViewById(R.id.button_separator).setVisibility(View.VISIBLE);
	    		}
				negativeButton.setVisibility(View.VISIBLE);
	    		if(params.getNegativeButtonText() != null) {
	    			negativeButton.setText(params.getNegativeButtonText());
	    		} else {
	    			// With no text, the resource id must be valid; setText with 0 throws
	    			// Resources.NotFoundException.
	    			negativeButton.setText(params.getNegativeButtonResId());
	    		}
	    		if(params.getNegativeButtonTextStyleId() != 0) {
	    			negativeButton.setTextAppearance(getActivity(), params.getNegativeButtonTextStyleId());
	    		}
	    		if(getListener() == null) {
		    		negativeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
	    		} else {
		    		negativeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
		    		        // The listener runs before cancel(), so it sees the dialog still open.
		    		        // Negative cancels, which also fires cancel handling, while positive
		    		        // only dismisses.
		    		        getListener().onNegativeClick(id);
		    		        dialog.cancel();
						}
					});
	    		}
	    	}
	        	
	        if(params.isHasPositiveButton()) {
	    		Button positiveButton;
	    		if(params.getNumButtons() == 1) {
		    		positiveButton = (Button)dialog.getWindow().findViewById(R.id.button2);
		    		Button b1 = (Button)dialog.getWindow().findViewById(R.id.button1);
		    		Button b3 = (Button)dialog.getWindow().findViewById(R.id.button3);
		    		b1.setVisibility(View.GONE);
		    		b3.setVisibility(View.GONE);
	    		} else if(Build.VERSION.SDK_INT < 11) {
					positiveButton = (Button) dialog.getWindow().findViewById(R.id.button1);
					Button b2 = (Button) dialog.getWindow().findViewById(R.id.button2);
					b2.setVisibility(View.GONE);
	    			
	    		} else {
		    		positiveButton = (Button)dialog.getWindow().findViewById(R.id.button3);
					Button b2 = (Button) dialog.getWindow().findViewById(R.id.button2);
					b2.setVisibility(View.GONE);
	    		}
				positiveButton.setVisibility(View.VISIBLE);
				
	    		if(params.getPositiveButtonText() != null) {
	    			positiveButton.setText(params.getPositiveButtonText());
	    		} else {
	    			positiveButton.setText(params.getPositiveButtonResId());
	    		}
	    		if(params.getPositiveButtonTextStyleId() != 0) {
	    			positiveButton.setTextAppearance(getActivity(), params.getPositiveButtonTextStyleId());
	    		}
	        	if(getListener() == null) {
	        		positiveButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
	        	} else {
	                positiveButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The listener runs before dismiss(). Dismissing does not report a
							// cancel.
							getListener().onPositiveClick(id);
							dialog.dismiss();
						}
					});
	        	}
	        }
    	}

    	return dialog;
	}
    /* The activity that creates an instance of this dialog fragment may
     * implement this interface in order to receive event callbacks.
     * Each method passes the id of the dialog that was clicked. */
    public interface CustomAlertDialogListener {
        public void onPositiveClick(int id);
        public void onNegativeClick(int id);
    }
        
    // Use this instance of the interface to deliver action events
    private CustomAlertDialogListener listener;
 
	public CustomAlertDialogListener getListener() {
		return listener;
	}

	public void setListener(CustomAlertDialogListener listener) {
		this.listener = listener;
	}

    /**
     * This version of the showDialog static method should be called when a hosting activity only requires one type
     * of dialog that has only one type of listener implementation. Any dialog currently shown under the same
     * tag is removed first.
     * 
     * @param activity hosting activity.
     * @param id the tag of the dialog fragment to display.
     * @param params the set of dialog-builder params, such as message, buttons, etc...
     * @param listener an implementation of the customer listener class to associate with the given type of
     * dialog.
     */
    public static void showDialog(FragmentActivity activity, String id, CustomAlertDialogBuilderParams params, CustomAlertDialogListener listener) {

		// DialogFragment.show() will take care of adding the fragment
		// in a transaction.  We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		// Removing the previous dialog with this tag in the same transaction as the add keeps at
		// most one dialog per tag.
		Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(id);
		if (prev != null) {
			ft.remove(prev);
		}

		// Built without an int id, so callbacks receive 0. The string tag only identifies the
		// fragment.
		CustomAlertDialogFragment dialogFrag = CustomAlertDialogFragment.newInstance(params);
		if(listener != null) {
			dialogFrag.setListener(listener);
		}
		ft.add(dialogFrag, id);
		// Allowing state loss lets this run after the activity saved its state, but the dialog may
		// then not come back after a restore.
		ft.commitAllowingStateLoss();
    }
    
    public static void showDialog(Fragment fragment, String id, CustomAlertDialogBuilderParams params, CustomAlertDialogListener listener) {

		// DialogFragment.show() will take care of adding the fragment
		// in a transaction.  We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentManager fm = fragment.getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag(id);
		if (prev != null) {
			ft.remove(prev);
		}

		CustomAlertDialogFragment dialogFrag = CustomAlertDialogFragment.newInstance(params);
		if(listener != null) {
			dialogFrag.setListener(listener);
		}
		ft.add(dialogFrag, id);
		ft.commitAllowingStateLoss();
    }
    
    /**
     * Show simply text dialog.
     *
     * @param activity hosting activity
     * @param tag tag of Fragment
     * @param message message of Dialog
     */
    public static void showSimpleDialog(FragmentActivity activity, String tag, CharSequence message) {
        showSimpleDialog(activity, tag, message, null);
    }

    /**
     * Show simply text dialog.
     *
     * @param activity hosting activity
     * @param tag tag of Fragment
     * @param message string resource of message
     */
    public static void showSimpleDialog(FragmentActivity activity, String tag, int message) {
        showSimpleDialog(activity, tag, message, null);
    }

    /**
     * Show simply text dialog.
     *
     * @param activity hosting activity
     * @param tag tag of Fragment
     * @param message message of Dialog
     * @param listener dialog listener, if needed
     */
    public static void showSimpleDialog(
            FragmentActivity activity,
            String tag,
            CharSequence message,
            CustomAlertDialogListener listener) {
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        // One-button dialog whose only button reads misc_ok.
        params.buildOneButtonDialog(message, R.string.misc_ok, false);
        showDialog(activity, tag, params, listener);
    }

    /**
     * Show simply text dialog.
     *
     * @param activity hosting activity
     * @param tag tag of Fragment
     * @param message string resource of message
     * @param listener dialog listener, if needed
     */
    public static void showSimpleDialog(
            FragmentActivity activity,
            String tag,
            int message,
            CustomAlertDialogListener listener) {
        CustomAlertDialogBuilderParams params = new CustomAlertDialogBuilderParams();
        params.buildOneButtonDialog(message, R.string.misc_ok, false);
        showDialog(activity, tag, params, listener);
    }
}
