/*
 * Shows native Android alert dialogs and toasts for Unity and reports button presses back to a
 * named Unity object. Each OpenAlertDialog overload takes the next number from the static counter
 * and returns it at once. The dialog itself is built and shown later, on the UI thread. Clicks and
 * cancellation send a UnitySendMessage carrying that number as text, so the receiving script can
 * tell dialogs apart. Open dialogs stay in dialogMap under their number until dismissed, which
 * lets CloseAllAlertDialog cancel those still showing.
 */
package com.zenbevio.nativedialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class NativeDialog {

	/**
	 * Dialogs currently open, keyed by id; an entry is added just before show() and removed by
	 * that dialog's dismiss listener.
	 */
	private static HashMap<Integer, AlertDialog> dialogMap = new HashMap<Integer, AlertDialog>();

	/**
	 * Last id handed out; it is incremented before use, so the first dialog gets 1, the next 2,
	 * and so on.
	 */
	public static int dialogId = 0;

    /**
     * Three-button form. The id is returned before the dialog exists, because creation is posted
     * to the UI thread; result messages can only arrive after the dialog has been shown.
     */
    public static int OpenAlertDialog(
            final String title,
            final String message,
            final String btnPos,
            final String btnNeg,
            final String btnNtrl,
            final String unityReceiver
    ) {
        dialogId++;

        // Copied into a final local so the listeners report this dialog's number even after
        // dialogId has advanced for later dialogs.
        final int id = dialogId;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {

                DialogInterface.OnClickListener onClickNegative = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UnityPlayer.UnitySendMessage(unityReceiver, "OnNegative", String.valueOf(id));
                    }
                };

                DialogInterface.OnClickListener onClickPositive = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UnityPlayer.UnitySendMessage(unityReceiver, "OnPositive", String.valueOf(id));
                    }
                };

                DialogInterface.OnClickListener onClickNeutral = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UnityPlayer.UnitySendMessage(unityReceiver, "OnNeutral", String.valueOf(id));
                    }
                };

                // A back-press cancel sends OnNegative, the same message as the negative button,
                // so Unity sees a cancelled dialog as a refusal.
                DialogInterface.OnCancelListener onClickCancel = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        UnityPlayer.UnitySendMessage(unityReceiver, "OnNegative", String.valueOf(id));
                    }
                };

                // Runs however the dialog closes, whether by button, back press or
                // CloseAllAlertDialog, so every path removes the map entry.
                DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        if (dialogMap.containsKey(id)) {
                            dialogMap.remove(id);
                        }
                    }
                };

                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(UnityPlayer.currentActivity);

                dlgBuilder.setTitle(title);
                dlgBuilder.setMessage(message);
                dlgBuilder.setNegativeButton(btnNeg, onClickNegative);
                dlgBuilder.setPositiveButton(btnPos, onClickPositive);
                dlgBuilder.setNeutralButton(btnNtrl, onClickNeutral);
                dlgBuilder.setOnCancelListener(onClickCancel);

                AlertDialog dialog = dlgBuilder.create();
                // Taps outside do not close the dialog, so the buttons and back press, each of
                // which sends a message, are the only ways out.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnDismissListener(onDismissListener);

                // Registered before show() so CloseAllAlertDialog can reach the dialog as soon as
                // it is visible.
                dialogMap.put(id, dialog);

                // getButton returns the buttons only after show() has created the dialog's views,
                // so the caps changes below must follow this call.
                dialog.show();

                // Turns off the theme's all-caps styling so button labels appear exactly as passed
                // in.
                Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positive.setAllCaps(false);

                Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negative.setAllCaps(false);

                Button neutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                neutral.setAllCaps(false);
            }
        });

        return id;
    }

    /**
     * Two-button form with the same id, message and cleanup flow as the three-button form, but no
     * neutral button and so no OnNeutral message.
     */
    public static int OpenAlertDialog(
    		final String title,
            final String message,
            final String btnPos,
            final String btnNeg,
            final String unityReceiver
    ) {
    	dialogId++;

    	final int id = dialogId;
    	
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
            			    				
            	DialogInterface.OnClickListener onClickPositive = new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					UnityPlayer.UnitySendMessage(unityReceiver, "OnPositive", String.valueOf(id));
    				}
    			};

    			DialogInterface.OnClickListener onClickNegative = new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					UnityPlayer.UnitySendMessage(unityReceiver, "OnNegative", String.valueOf(id));
    				}
    			};
    			
    			DialogInterface.OnCancelListener onClickCancel = new DialogInterface.OnCancelListener() {
    				public void onCancel(DialogInterface dialog) {
    					UnityPlayer.UnitySendMessage(unityReceiver, "OnNegative", String.valueOf(id));
    				}				
    			};
    			
    			DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
    				public void onDismiss(DialogInterface dialog) {
    					if(dialogMap.containsKey(id)) {
    						dialogMap.remove(id);
    					}
	    			}
    			};
    		    			    		 			    		
        		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(UnityPlayer.currentActivity);
        		        	        		
        	    dlgBuilder.setTitle(title);        	    
        	    dlgBuilder.setMessage(message);                
                dlgBuilder.setPositiveButton(btnPos, onClickPositive);
                dlgBuilder.setNegativeButton(btnNeg, onClickNegative);
                dlgBuilder.setOnCancelListener(onClickCancel);
                  
                AlertDialog dialog = dlgBuilder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnDismissListener(onDismissListener);
                
                dialogMap.put(id, dialog);
                
                dialog.show();

                Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positive.setAllCaps(false);

                Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negative.setAllCaps(false);
            }
        });
        return id;
    }
    
    /**
     * Single-button form; its only button and a back-press cancel both send OnNegative.
     */
    public static int OpenAlertDialog(
    		final String title,
            final String message,
            final String btnNeg,
            final String unityReceiver
    ) {
    	dialogId++;

    	final int id = dialogId;
    	
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
            			    				
            	DialogInterface.OnClickListener onClickNegative = new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					UnityPlayer.UnitySendMessage(unityReceiver, "OnNegative", String.valueOf(id));
    				}
    			};
    			
    			DialogInterface.OnCancelListener onClickCancel = new DialogInterface.OnCancelListener() {
    				public void onCancel(DialogInterface dialog) {
    					UnityPlayer.UnitySendMessage(unityReceiver, "OnNegative", String.valueOf(id));
    				}				
    			};
    			
    			DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
    				public void onDismiss(DialogInterface dialog) {
    					if(dialogMap.containsKey(id)) {
    						dialogMap.remove(id);
    					}
	    			}
    			};
    		    			    		 			    		
        		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(UnityPlayer.currentActivity);
        		        	        		
        	    dlgBuilder.setTitle(title);        	    
        	    dlgBuilder.setMessage(message);                
                dlgBuilder.setNegativeButton(btnNeg, onClickNegative);
                dlgBuilder.setOnCancelListener(onClickCancel);

                AlertDialog dialog = dlgBuilder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnDismissListener(onDismissListener);
                
                dialogMap.put(id, dialog);
                
                dialog.show();

                // Only the negative button exists here, so it is the only one restyled.
                Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negative.setAllCaps(false);
            }
        });
        return id;
    }
    
    /**
     * Shows the message as a long toast on the UI thread; nothing is sent back to Unity.
     */
    public static void ShowToastText(final String message) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_LONG).show();
            }
        });
    }
    
    /**
     * Cancels every dialog still in the map. Each cancel fires that dialog's cancel listener,
     * which sends OnNegative, and then its dismiss listener, which removes the entry.
     */
    public static void CloseAllAlertDialog() {
    	for (final Integer key : dialogMap.keySet()) {
    		AlertDialog dialog = dialogMap.get(key);
    		if(dialog != null) {
    			dialog.cancel();
    		}
    	}    	
    }

}
